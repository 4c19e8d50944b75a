#version 300 es
// Particle splat pass: draws every particle as a point into the deposit-sized transient target.
// Brightness fades in after a respawn and out before the end of the lifetime; the point size
// follows the deposit resolution, so both profiles paint the same share of the screen.
layout(location = 0) in vec4 a_position_velocity; // xy position (0..1), zw velocity (uv/s)
layout(location = 1) in vec4 a_material;          // x brightness, y age (s), z respawns, w lifetime (s)

uniform vec2 u_deposit_resolution;

out float v_intensity;
out vec3 v_tint;

void main() {
    float life = clamp(a_material.y / a_material.w, 0.0, 1.0);
    float fade = smoothstep(0.0, 0.08, life) * (1.0 - smoothstep(0.85, 1.0, life));
    v_intensity = a_material.x * fade * 0.05;
    float speed = clamp(length(a_position_velocity.zw) * 12.0, 0.0, 1.0);
    v_tint = mix(vec3(0.55, 0.95, 0.80), vec3(0.50, 0.75, 1.00), speed);
    gl_PointSize = max(1.0, (1.0 + 2.0 * a_material.x) * u_deposit_resolution.y / 360.0);
    gl_Position = vec4(a_position_velocity.xy * 2.0 - 1.0, 0.0, 1.0);
}
