#version 300 es
// Velocity pass: self-advects the velocity field (uv units per second, in .xy) and adds the
// plume's forcing: a push along the plume's centre curve that sways with u_motion, and a swirl
// along the carrier's density contours.
precision highp float;

uniform sampler2D u_velocity;
uniform sampler2D u_carrier;
uniform vec2 u_texel;
uniform float u_delta_time;
uniform vec4 u_motion;

in vec2 v_uv;
out vec4 o_velocity;

// The plume's cubic Bezier (the particles' seeding curve) and its derivative.
vec2 plume(float t) {
    float s = 1.0 - t;
    return s * s * s * vec2(0.02, 0.70) + 3.0 * s * s * t * vec2(0.22, 0.86)
        + 3.0 * s * t * t * vec2(0.58, 0.26) + t * t * t * vec2(0.98, 0.58);
}

vec2 plumeTangent(float t) {
    float s = 1.0 - t;
    return 3.0 * s * s * vec2(0.20, 0.16) + 6.0 * s * t * vec2(0.36, -0.60)
        + 3.0 * t * t * vec2(0.40, 0.32);
}

float density(vec2 uv) {
    return texture(u_carrier, uv).a;
}

void main() {
    vec2 velocity = texture(u_velocity, v_uv).xy;
    vec2 advected = texture(u_velocity, v_uv - u_delta_time * velocity).xy;

    float t = clamp((v_uv.x - 0.02) / 0.96, 0.0, 1.0);
    vec2 center = plume(t) + vec2(0.0, 0.035 * u_motion.x + 0.012 * u_motion.z);
    float offset = (v_uv.y - center.y) / 0.07;
    float band = exp(-0.5 * offset * offset);
    vec2 force = normalize(plumeTangent(t)) * (0.07 + 0.02 * u_motion.y) * band;
    force.y += 0.02 * u_motion.w * band;

    vec2 gradient = vec2(
        density(v_uv + vec2(u_texel.x, 0.0)) - density(v_uv - vec2(u_texel.x, 0.0)),
        density(v_uv + vec2(0.0, u_texel.y)) - density(v_uv - vec2(0.0, u_texel.y))) * 0.5 / u_texel;
    force += 0.0015 * vec2(-gradient.y, gradient.x);

    vec2 next = (advected + u_delta_time * force) * exp(-1.2 * u_delta_time);
    o_velocity = vec4(next, 0.0, 1.0);
}
