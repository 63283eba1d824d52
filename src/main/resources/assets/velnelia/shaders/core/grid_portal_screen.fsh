#version 150

uniform sampler2D Sampler0;
uniform sampler2D Sampler1;
uniform ivec2 ViewportOrigin;
uniform vec2 ViewportScale;
uniform int OpaquePass;

out vec4 fragColor;

void main() {
    ivec2 texel = ivec2((gl_FragCoord.xy - vec2(ViewportOrigin)) * ViewportScale);
    fragColor = texelFetch(Sampler0, texel, 0);
    gl_FragDepth = texelFetch(Sampler1, texel, 0).r;
}
