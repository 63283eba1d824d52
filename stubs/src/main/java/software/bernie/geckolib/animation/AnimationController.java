/*
 * Stand-in for GeckoLib's AnimationController, holding only what the mod calls.
 */
package software.bernie.geckolib.animation;

import software.bernie.geckolib.animatable.GeoAnimatable;

/** A named animation channel: each frame its handler picks the animation (or stops it). */
public class AnimationController<T extends GeoAnimatable> {
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    private final T animatable;
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> handler;
    private RawAnimation currentAnimation;

    public AnimationController(T animatable, String name, int transitionTicks, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.handler = handler;
    }

    public String getName() { return name; }
    public int getTransitionTicks() { return transitionTicks; }
    public RawAnimation getCurrentRawAnimation() { return currentAnimation; }

    public void setAnimation(RawAnimation animation) {
        this.currentAnimation = animation;
    }

    /**
     * Only the handler runs here, unlike GeckoLib, which eases between animations over
     * transitionTicks ticks. In this stub transitionTicks is stored but never used for blending.
     */
    PlayState process(float partialTick, boolean isMoving) {
        PlayState result = handler.handle(new AnimationState<>(animatable, this, partialTick, isMoving));
        if (result == PlayState.STOP) currentAnimation = null;
        return result;
    }
}
