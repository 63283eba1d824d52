#version 150

uniform vec4 ColorModulator;
uniform vec3 MaskTint;
uniform float ArenaTime;
uniform vec2 ArenaSize;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = ColorModulator;
    fragColor = color;
}
