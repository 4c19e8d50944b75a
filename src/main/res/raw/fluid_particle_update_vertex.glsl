#version 300 es
// Particle update pass (transform feedback, rasterizer discarded): moves each particle with the
// velocity field plus a slow per-particle drift, ages it, and respawns it on the plume curve once
// its lifetime is over or it leaves the unit square. The three outputs are captured interleaved
// in the order of the three inputs, so the written record has the layout it was read with.
layout(location = 0) in vec4 a_position_velocity; // xy position (0..1), zw velocity (uv/s)
layout(location = 1) in vec4 a_material;          // x brightness, y age (s), z respawns, w lifetime (s)
layout(location = 2) in vec4 a_identity;          // x phase (0..1)

uniform sampler2D u_velocity;
uniform vec2 u_velocity_texel;
uniform float u_delta_time;
uniform vec4 u_motion;

out vec4 v_position_velocity;
out vec4 v_material;
out vec4 v_identity;

vec2 plume(float t) {
    float s = 1.0 - t;
    return s * s * s * vec2(0.02, 0.70) + 3.0 * s * s * t * vec2(0.22, 0.86)
        + 3.0 * s * t * t * vec2(0.58, 0.26) + t * t * t * vec2(0.98, 0.58);
}

vec2 flowAt(vec2 p) {
    return textureLod(u_velocity, p, 0.0).xy;
}

void main() {
    vec2 position = a_position_velocity.xy;
    vec2 flow = flowAt(position);
    // Curl of the flow around the particle turns its path a little, so neighbours fan out.
    float curl = (flowAt(position + vec2(u_velocity_texel.x, 0.0)).y
            - flowAt(position - vec2(u_velocity_texel.x, 0.0)).y)
        - (flowAt(position + vec2(0.0, u_velocity_texel.y)).x
            - flowAt(position - vec2(0.0, u_velocity_texel.y)).x);
    float phase = a_identity.x * 6.2831853;
    vec2 heading = vec2(cos(phase), sin(phase));
    // The drift direction turns with the 13 s motion angle.
    vec2 drift = 0.01 * vec2(u_motion.y * heading.x - u_motion.x * heading.y,
                             u_motion.x * heading.x + u_motion.y * heading.y);
    vec2 target = flow + drift + 2.0 * curl * vec2(-flow.y, flow.x);
    vec2 velocity = mix(a_position_velocity.zw, target, 1.0 - exp(-4.0 * u_delta_time));
    position += velocity * u_delta_time;

    float age = a_material.y + u_delta_time;
    float respawns = a_material.z;
    bool outside = any(lessThan(position, vec2(0.0))) || any(greaterThan(position, vec2(1.0)));
    if (age > a_material.w || outside) {
        // A low-discrepancy step per respawn spreads the new places evenly along the curve.
        respawns += 1.0;
        float t = fract(a_identity.x * 0.7548777 + respawns * 0.5698403);
        float across = (fract(a_identity.x * 13.7 + respawns * 0.37) - 0.5) * 0.16;
        position = clamp(plume(t) + vec2(0.0, across), 0.0, 1.0);
        velocity = vec2(0.0);
        age = 0.0;
    }

    v_position_velocity = vec4(position, velocity);
    v_material = vec4(a_material.x, age, respawns, a_material.w);
    v_identity = a_identity;
    gl_Position = vec4(position * 2.0 - 1.0, 0.0, 1.0);
    gl_PointSize = 1.0;
}
