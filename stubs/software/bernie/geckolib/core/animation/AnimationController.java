// Stand-in for the host (GeckoLib): one named animation channel. It keeps its current and triggered animation, speed and
// stage progress, and calls its handler on each process(); no animation files are read, so a play-once stage lasts
// STAGE_TICKS processed ticks at speed 1, and a hold or loop stage lasts until it is replaced.
package software.bernie.geckolib.core.animation;

import java.util.HashMap;
import java.util.Map;

import software.bernie.geckolib.core.animatable.GeoAnimatable;
import software.bernie.geckolib.core.object.PlayState;

/**
 * The transition length is stored but never applied, so a new animation takes over at once, where
 * GeckoLib blends poses over that many ticks; this controller moves no bones.
 */
public class AnimationController<T extends GeoAnimatable> {
    public static final double STAGE_TICKS = 20.0;

    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationState<A> state);
    }

    private final T animatable;
    private final String name;
    private final AnimationStateHandler<T> handler;
    private final Map<String, RawAnimation> triggerableAnimations = new HashMap<>();
    private int transitionLength;
    private double animationSpeed = 1.0;
    private RawAnimation currentAnimation;
    private RawAnimation triggeredAnimation;
    private int stageIndex;
    private double stageTime;
    private boolean stopped = true;

    public AnimationController(T animatable, String name, int transitionTickTime, AnimationStateHandler<T> handler) {
        this.animatable = animatable;
        this.name = name;
        this.transitionLength = transitionTickTime;
        this.handler = handler;
    }

    public String getName() {
        return name;
    }

    public AnimationController<T> triggerableAnim(String animName, RawAnimation animation) {
        triggerableAnimations.put(animName, animation);
        return this;
    }

    public AnimationController<T> transitionLength(int ticks) {
        this.transitionLength = ticks;
        return this;
    }

    public void setAnimationSpeed(double speed) {
        this.animationSpeed = speed;
    }

    public double getAnimationSpeed() {
        return animationSpeed;
    }

    public boolean tryTriggerAnimation(String animName) {
        RawAnimation animation = triggerableAnimations.get(animName);
        if (animation == null) return false;
        triggeredAnimation = animation;
        restart();
        return true;
    }

    public boolean isPlayingTriggeredAnimation() {
        return triggeredAnimation != null;
    }

    public RawAnimation getCurrentRawAnimation() {
        return triggeredAnimation != null ? triggeredAnimation : currentAnimation;
    }

    public void setAnimation(RawAnimation animation) {
        if (animation == null) {
            stop();
        } else if (triggeredAnimation == null && (stopped || !animation.equals(currentAnimation))) {
            currentAnimation = animation;
            restart();
        }
    }

    public void stop() {
        stopped = true;
        currentAnimation = null;
    }

    /** One animation tick: advances the playing stage, ends a finished triggered animation, then asks the handler. */
    public PlayState process(AnimationState<T> state) {
        state.withController(this);
        RawAnimation playing = getCurrentRawAnimation();
        if (playing != null && !stopped) {
            // Progress counts process() calls times speed, not the animation's real length as in
            // GeckoLib: at speed 2 a play-once stage ends after 10 calls (2 × 10 = STAGE_TICKS).
            stageTime += animationSpeed;
            var stages = playing.getAnimationStages();
            while (stageIndex < stages.size() && stages.get(stageIndex).loopType() == RawAnimation.LoopType.PLAY_ONCE
                    && stageTime >= STAGE_TICKS) {
                stageTime -= STAGE_TICKS;
                stageIndex++;
            }
            if (stageIndex >= stages.size()) {
                if (playing == triggeredAnimation) {
                    triggeredAnimation = null;
                }
                stopped = true;
            }
        }
        PlayState result = handler.handle(state);
        if (result == PlayState.STOP && triggeredAnimation == null) stop();
        return result;
    }

    private void restart() {
        stopped = false;
        stageIndex = 0;
        stageTime = 0;
    }
}
