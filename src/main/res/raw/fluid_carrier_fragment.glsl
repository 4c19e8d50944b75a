#version 300 es
// Carrier pass: the soft coloured mist the particles ride in (premultiplied rgb, density in .a).
// It is advected by the velocity, slightly diffused, and relaxes toward the plume's source
// pattern; with u_reset = 1 it is the source pattern alone (the seeding of both targets).
precision highp float;

uniform sampler2D u_carrier;
uniform sampler2D u_velocity;
uniform vec2 u_texel;
uniform float u_delta_time;
uniform vec4 u_motion;
uniform float u_reset;

in vec2 v_uv;
out vec4 o_carrier;

vec2 plume(float t) {
    float s = 1.0 - t;
    return s * s * s * vec2(0.02, 0.70) + 3.0 * s * s * t * vec2(0.22, 0.86)
        + 3.0 * s * t * t * vec2(0.58, 0.26) + t * t * t * vec2(0.98, 0.58);
}

vec4 source(vec2 uv) {
    float t = clamp((uv.x - 0.02) / 0.96, 0.0, 1.0);
    vec2 center = plume(t) + vec2(0.0, 0.035 * u_motion.x + 0.012 * u_motion.z);
    float width = 0.11 - 0.04 * t + 0.015 * u_motion.y;
    float offset = (uv.y - center.y) / width;
    float amount = 0.85 * exp(-0.5 * offset * offset);
    vec3 color = mix(vec3(0.10, 0.34, 0.31), vec3(0.13, 0.22, 0.42), t);
    return vec4(color * amount, amount);
}

void main() {
    vec2 velocity = texture(u_velocity, v_uv).xy;
    vec2 from = v_uv - u_delta_time * velocity;
    vec4 advected = texture(u_carrier, from);
    vec4 around = 0.25 * (texture(u_carrier, from + vec2(u_texel.x, 0.0))
        + texture(u_carrier, from - vec2(u_texel.x, 0.0))
        + texture(u_carrier, from + vec2(0.0, u_texel.y))
        + texture(u_carrier, from - vec2(0.0, u_texel.y)));
    vec4 carried = mix(advected, around, 0.15);
    vec4 target = source(v_uv);
    vec4 next = mix(carried, target, 1.0 - exp(-0.35 * u_delta_time));
    o_carrier = mix(next, target, u_reset);
}
