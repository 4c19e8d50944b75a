#version 300 es
// Fullscreen pass: the quad's clip-space corners come in at attribute 0; v_uv is the texture
// coordinate of the simulation grid (0..1 across the target).
layout(location = 0) in vec2 a_position;
out vec2 v_uv;

void main() {
    v_uv = a_position * 0.5 + 0.5;
    gl_Position = vec4(a_position, 0.0, 1.0);
}
