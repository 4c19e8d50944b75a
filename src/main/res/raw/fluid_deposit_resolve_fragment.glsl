#version 300 es
// Deposit pass: the painted history is carried along by the (locally averaged) velocity, fades
// over a few seconds, and takes this step's splats on top.
precision highp float;

uniform sampler2D u_transient;
uniform sampler2D u_history;
uniform sampler2D u_velocity;
uniform vec2 u_velocity_texel;
uniform float u_delta_time;

in vec2 v_uv;
out vec4 o_deposit;

void main() {
    vec2 velocity = 0.25 * (texture(u_velocity, v_uv + vec2(u_velocity_texel.x, 0.0)).xy
        + texture(u_velocity, v_uv - vec2(u_velocity_texel.x, 0.0)).xy
        + texture(u_velocity, v_uv + vec2(0.0, u_velocity_texel.y)).xy
        + texture(u_velocity, v_uv - vec2(0.0, u_velocity_texel.y)).xy);
    vec4 history = texture(u_history, v_uv - u_delta_time * velocity);
    vec4 splats = texture(u_transient, v_uv);
    o_deposit = min(history * exp(-1.2 * u_delta_time) + splats, vec4(8.0));
}
