#version 150

uniform vec4 ColorModulator;
uniform float ArenaTime;
uniform float Blindness;
uniform float ThreadCount;
uniform vec3 EyeOffset;
uniform mat4 CameraToClip;
uniform mat4 ClipToCamera;
uniform vec4 AttackData;
uniform vec4 AttackSizes;
uniform vec2 MarkA;
uniform vec2 MarkB;
uniform vec2 MarkC;
uniform vec2 MarkD;
uniform vec2 MarkE;

out vec4 fragColor;

void main() {
    vec4 color = ColorModulator;
    fragColor = color;
}
