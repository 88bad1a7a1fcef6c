package com.selranor.thehush.entity;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * Owns the scripted over-the-top climb / overhang mantle sequence
 * used by {@link HushTickHandler}. A single active path; a collision
 * aborts it unless the endpoint is free and the path is past halfway.
 */
@SuppressWarnings("null")
public class HushMantleHelper {

    private final HushEntity hush;
    private final int totalTicks;

    private Vec3    start;
    private Vec3    mid;
    private Vec3    end;
    private int     remainingTicks;
    private boolean completed;
    private boolean overhangPath;

    public HushMantleHelper(HushEntity hush, int totalTicks) {
        this.hush = hush;
        this.totalTicks = totalTicks;
    }

    /**
     * A plain path has two eased segments. initAroundOverhang uses the three-stage path instead.
     */
    public void init(Vec3 start, Vec3 mid, Vec3 end) {
        this.start = start;
        this.mid = mid;
        this.end = end;
        this.remainingTicks = totalTicks;
        this.completed = false;
        this.overhangPath = false;
    }

    public void initAroundOverhang(Vec3 start, Vec3 outsideHigh, Vec3 end) {
        this.start = start;
        this.mid = outsideHigh;
        this.end = end;
        this.remainingTicks = totalTicks;
        this.completed = false;
        this.overhangPath = true;
    }

    public boolean isActive()       { return remainingTicks > 0; }
    /**
     * This stays true until the first successful step, because remainingTicks only drops after the
     * position is applied.
     */
    public boolean isFirstTick()    { return remainingTicks == totalTicks; }
    public boolean isCompleted()    { return completed; }
    public double  getEndY()        { return end != null ? end.f_82480_ : 0.0; }

    /**
     * Advance one tick. Returns the position moved to, or null if the
     * mantle was aborted.
     *
     * <p>Callers should check {@link #isCompleted()} after a non-null
     * result to distinguish "advanced" from "finished".
     */
    public Vec3 tick(@Nullable Player target) {
        if (start == null || mid == null || end == null) { abort(); return null; }

        // Position is set directly and velocity is held at zero with MANTLE priority. Every exit
        // path passes false to m_20242_ and clears this submission.
        hush.m_20242_(true);
        hush.getVelocityPipeline().submit(Vec3.f_82478_, VelocityPipeline.Priority.MANTLE, this);
        if (target != null) {
            // Keep facing the target while climbing.
            hush.m_21563_().m_24960_(target, 30f, 30f);
        }

        // Elapsed starts at 1, so the first tick already moves. Example: totalTicks 10 gives t =
        // 0.1, 0.2 … 1.0.
        int elapsed = totalTicks - remainingTicks + 1;
        double t = Math.max(0, Math.min(1, (double) elapsed / totalTicks));
        Vec3 pos = overhangPath ? sampleOverhangPath(start, mid, end, t)
                                : samplePath(start, mid, end, t);

        // If the computed point collides, snap to the endpoint when past halfway
        // and the endpoint is free; otherwise abort.
        net.minecraft.world.phys.AABB targetBox = hush.m_20191_()
                .m_82383_(pos.m_82546_(hush.m_20182_()));
        boolean blockCollision = hush.m_9236_().m_186434_(hush, targetBox).iterator().hasNext();

        if (blockCollision) {
            net.minecraft.world.phys.AABB endBox = hush.m_20191_()
                    .m_82383_(end.m_82546_(hush.m_20182_()));
            // Strictly past halfway. At exactly t = 0.5 a collision aborts.
            if (t > 0.5 && !hush.m_9236_().m_186434_(hush, endBox).iterator().hasNext()) {
                // Past halfway with a free endpoint. Snap to the endpoint.
                hush.m_6034_(end.f_82479_, end.f_82480_, end.f_82481_);
                hush.f_19789_ = 0.0F;
                completed = true;
                resetState();
                return end;
            }
            abort();
            return null;
        }

        hush.m_6034_(pos.f_82479_, pos.f_82480_, pos.f_82481_);
        hush.f_19789_ = 0.0F;

        remainingTicks--;
        if (remainingTicks <= 0) {
            // The last tick snaps exactly to end, regardless of sampling error.
            hush.m_6034_(end.f_82479_, end.f_82480_, end.f_82481_);
            Vec3 result = end;
            completed = true;
            resetState();
            return result;
        }

        return pos;
    }

    /**
     * Abort the mantle, leaving the entity in a recoverable state.
     * Call this whenever the scripted path can't be honored.
     */
    public void abort() {
        // This goes through reset(), so completed reads false after an abort.
        hush.m_20242_(false);
        hush.setClimbState(HushEntity.ClimbState.DROPPING);
        reset();
    }

    // =========================================================================
    // Pure static path math
    // =========================================================================

    public static Vec3 samplePath(Vec3 start, Vec3 clearance, Vec3 end, double progress) {
        // Both segments are eased, and progress 0.5 returns clearance exactly.
        double t = Math.max(0.0D, Math.min(1.0D, progress));
        if (t <= 0.5D) {
            return start.m_165921_(clearance, smoothstep(t * 2.0D));
        }
        return clearance.m_165921_(end, smoothstep((t - 0.5D) * 2.0D));
    }

    public static Vec3 sampleOverhangPath(Vec3 start, Vec3 outsideHigh, Vec3 end, double progress) {
        double t = Math.max(0.0D, Math.min(1.0D, progress));
        // outsideLow takes outsideHigh's X/Z at start height. The first quarter moves out, the
        // second rises, and the second half moves to end.
        Vec3 outsideLow = new Vec3(outsideHigh.f_82479_, start.f_82480_, outsideHigh.f_82481_);
        if (t <= 0.25D) {
            return start.m_165921_(outsideLow, smoothstep(t * 4.0D));
        }
        if (t <= 0.5D) {
            return outsideLow.m_165921_(outsideHigh, smoothstep((t - 0.25D) * 4.0D));
        }
        return outsideHigh.m_165921_(end, smoothstep((t - 0.5D) * 2.0D));
    }

    private static double smoothstep(double value) {
        // Computes 3v² − 2v³. It maps 0, 0.5 and 1 to themselves, with zero slope at both ends so
        // each segment starts and stops gently.
        return value * value * (3.0D - 2.0D * value);
    }

    /**
     * Leaves completed untouched so callers can still read it after a finish. reset() also clears
     * it.
     */
    private void resetState() {
        start = null;
        mid = null;
        end = null;
        remainingTicks = 0;
        overhangPath = false;
        hush.m_20242_(false);
        hush.getVelocityPipeline().clear(this);
    }

    public void reset() {
        resetState();
        completed = false;
    }
}
