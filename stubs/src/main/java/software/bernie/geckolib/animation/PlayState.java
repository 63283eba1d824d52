/*
 * Stand-in for GeckoLib's PlayState, holding only what the mod calls.
 */
package software.bernie.geckolib.animation;

public enum PlayState {
    CONTINUE, STOP
}
