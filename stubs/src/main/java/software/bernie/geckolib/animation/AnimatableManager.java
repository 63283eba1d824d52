/*
 * Stand-in for GeckoLib's AnimatableManager, holding only what the mod calls.
 */
package software.bernie.geckolib.animation;

import java.util.LinkedHashMap;
import java.util.Map;
import software.bernie.geckolib.animatable.GeoAnimatable;

/** The controllers the animatable registered, by name. */
public class AnimatableManager {
    private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(controllers));
    }

    public Map<String, AnimationController<?>> getAnimationControllers() {
        return controllers;
    }

    /** Runs every controller's state handler for this frame. */
    public void tickControllers(float partialTick, boolean isMoving) {
        controllers.values().forEach(controller -> controller.process(partialTick, isMoving));
    }

    public static final class ControllerRegistrar {
        private final Map<String, AnimationController<?>> controllers;

        ControllerRegistrar(Map<String, AnimationController<?>> controllers) {
            this.controllers = controllers;
        }

        public ControllerRegistrar add(AnimationController<?> controller) {
            controllers.put(controller.getName(), controller);
            return this;
        }
    }
}
