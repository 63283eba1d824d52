/*
 * Stand-in for GeckoLib's RawAnimation, holding only what the mod calls.
 */
package software.bernie.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** A queue of named animations, each played once, held on its last frame, or looped. */
public final class RawAnimation {
    public enum LoopType { PLAY_ONCE, HOLD_ON_LAST_FRAME, LOOP }

    /**
     * Stages hold only a name and loop type. GeckoLib's stages also carry a tick count, used by
     * wait stages, which this stub cannot build.
     */
    public record Stage(String animationName, LoopType loopType) {
    }

    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {
    }

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) { return then(animationName, LoopType.PLAY_ONCE); }
    public RawAnimation thenPlayAndHold(String animationName) { return then(animationName, LoopType.HOLD_ON_LAST_FRAME); }
    public RawAnimation thenLoop(String animationName) { return then(animationName, LoopType.LOOP); }

    private RawAnimation then(String animationName, LoopType loopType) {
        stages.add(new Stage(animationName, loopType));
        return this;
    }

    public List<Stage> getAnimationStages() {
        return stages;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RawAnimation other && other.stages.equals(stages);
    }

    @Override
    public int hashCode() {
        return stages.hashCode();
    }
}
