#version 300 es
// Projection pass: subtracts the pressure gradient from the velocity so the flow is free of
// divergence. The gradient is in grid cells and converted back to uv units with u_texel.
precision highp float;

uniform sampler2D u_velocity;
uniform sampler2D u_pressure;
uniform vec2 u_texel;

in vec2 v_uv;
out vec4 o_velocity;

void main() {
    float left = texture(u_pressure, v_uv - vec2(u_texel.x, 0.0)).r;
    float right = texture(u_pressure, v_uv + vec2(u_texel.x, 0.0)).r;
    float bottom = texture(u_pressure, v_uv - vec2(0.0, u_texel.y)).r;
    float top = texture(u_pressure, v_uv + vec2(0.0, u_texel.y)).r;
    vec2 velocity = texture(u_velocity, v_uv).xy - 0.5 * vec2(right - left, top - bottom) * u_texel;
    o_velocity = vec4(velocity, 0.0, 1.0);
}
