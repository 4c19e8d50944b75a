#version 300 es
// Pressure pass: one Jacobi iteration of the Poisson equation (laplacian p = divergence) on the
// grid, reading the previous pressure estimate.
precision highp float;

uniform sampler2D u_pressure;
uniform sampler2D u_divergence;
uniform vec2 u_texel;

in vec2 v_uv;
out vec4 o_pressure;

void main() {
    float left = texture(u_pressure, v_uv - vec2(u_texel.x, 0.0)).r;
    float right = texture(u_pressure, v_uv + vec2(u_texel.x, 0.0)).r;
    float bottom = texture(u_pressure, v_uv - vec2(0.0, u_texel.y)).r;
    float top = texture(u_pressure, v_uv + vec2(0.0, u_texel.y)).r;
    float divergence = texture(u_divergence, v_uv).r;
    o_pressure = vec4((left + right + bottom + top - divergence) * 0.25, 0.0, 0.0, 1.0);
}
