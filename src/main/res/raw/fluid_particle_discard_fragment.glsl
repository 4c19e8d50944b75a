#version 300 es
// Fragment stage of the particle update pass. That pass runs with rasterizer discard, so only
// its captured vertices matter and no fragment is ever kept.
precision highp float;

void main() {
    discard;
}
