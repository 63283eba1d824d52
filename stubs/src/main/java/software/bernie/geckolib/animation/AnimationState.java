/*
 * Stand-in for GeckoLib's AnimationState, holding only what the mod calls.
 */
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** What a controller's handler (or the model's custom animations, with no controller) sees for one frame. */
public class AnimationState<T extends GeoAnimatable> {
    private final T animatable;
    private final AnimationController<T> controller;
    private final float partialTick;
    private final boolean isMoving;

    public AnimationState(T animatable, AnimationController<T> controller, float partialTick, boolean isMoving) {
        this.animatable = animatable;
        this.controller = controller;
        this.partialTick = partialTick;
        this.isMoving = isMoving;
    }

    public T getAnimatable() { return animatable; }
    public AnimationController<T> getController() { return controller; }
    public float getPartialTick() { return partialTick; }
    public boolean isMoving() { return isMoving; }

    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
