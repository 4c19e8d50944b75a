#version 300 es
// Scene pass: composites onto the screen a dark base, the carrier mist and the deposited paint
// (both slightly blurred at their own texel size, paint tone-mapped by its coverage), with a
// gentle vignette that follows the surface's aspect ratio.
precision highp float;

uniform sampler2D u_carrier;
uniform sampler2D u_deposit;
uniform vec2 u_surface_resolution;
uniform vec2 u_carrier_texel;
uniform vec2 u_deposit_texel;

out vec4 o_color;

vec4 soft(sampler2D source, vec2 uv, vec2 texel) {
    return 0.5 * texture(source, uv) + 0.125 * (texture(source, uv + vec2(texel.x, 0.0))
        + texture(source, uv - vec2(texel.x, 0.0))
        + texture(source, uv + vec2(0.0, texel.y))
        + texture(source, uv - vec2(0.0, texel.y)));
}

void main() {
    vec2 uv = gl_FragCoord.xy / u_surface_resolution;
    vec4 carrier = soft(u_carrier, uv, u_carrier_texel);
    vec4 deposit = soft(u_deposit, uv, u_deposit_texel);

    vec3 color = vec3(0.063, 0.063, 0.094);
    float mist = clamp(carrier.a, 0.0, 1.0);
    color = mix(color, carrier.rgb / max(carrier.a, 0.001), mist * 0.6);
    float cover = 1.0 - exp(-1.5 * deposit.a);
    color = mix(color, deposit.rgb / max(deposit.a, 0.001), cover * 0.45);

    vec2 centered = (uv - 0.5) * vec2(u_surface_resolution.x / u_surface_resolution.y, 1.0);
    color *= 1.0 - 0.12 * dot(centered, centered);
    o_color = vec4(color, 1.0);
}
