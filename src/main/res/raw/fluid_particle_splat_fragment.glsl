#version 300 es
// Particle splat pass: a round, soft-edged point of premultiplied paint (coverage in .a),
// summed with additive blending.
precision highp float;

in float v_intensity;
in vec3 v_tint;
out vec4 o_splat;

void main() {
    vec2 d = gl_PointCoord * 2.0 - 1.0;
    float r2 = dot(d, d);
    if (r2 > 1.0) {
        discard;
    }
    float weight = v_intensity * (1.0 - r2);
    o_splat = vec4(v_tint * weight, weight);
}
