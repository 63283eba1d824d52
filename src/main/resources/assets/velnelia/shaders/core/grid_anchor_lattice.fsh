#version 150

uniform vec4 ColorModulator;
uniform float Age;

in vec2 texCoord0;

out vec4 fragColor;

void main() {
    vec4 color = ColorModulator;
    fragColor = color;
}
