#version 150

uniform vec4 ColorModulator;
uniform vec3 EyeOffset;
uniform mat4 InvProjection;
uniform mat4 InvView;
uniform float PhaseTime;
uniform float AxisX;
uniform int TesseractSky;

out vec4 fragColor;

void main() {
    vec4 color = ColorModulator;
    fragColor = color;
}
