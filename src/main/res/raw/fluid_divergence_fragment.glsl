#version 300 es
// Divergence pass: central differences of the velocity in grid cells per second (velocity is
// stored in uv units, one cell is u_texel wide), written to .r.
precision highp float;

uniform sampler2D u_velocity;
uniform vec2 u_texel;

in vec2 v_uv;
out vec4 o_divergence;

void main() {
    float left = texture(u_velocity, v_uv - vec2(u_texel.x, 0.0)).x;
    float right = texture(u_velocity, v_uv + vec2(u_texel.x, 0.0)).x;
    float bottom = texture(u_velocity, v_uv - vec2(0.0, u_texel.y)).y;
    float top = texture(u_velocity, v_uv + vec2(0.0, u_texel.y)).y;
    float divergence = 0.5 * ((right - left) / u_texel.x + (top - bottom) / u_texel.y);
    o_divergence = vec4(divergence, 0.0, 0.0, 1.0);
}
