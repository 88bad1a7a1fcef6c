package com.selranor.thehush.entity.ai;

import com.selranor.thehush.entity.HushEntity;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;

/**
 * Move control for Hush.
 *
 * Only jumps when the node is above step height, and suppresses small hops
 * while hunting, enraged or stalking so pathing doesn't draw player attention.
 */
public class HushMoveControl extends MoveControl {

    /**
     * On the ground while hunting, enraged or stalking, jumps with dy at or below this height are
     * skipped. If step height is 0.6 or more, nothing is ever skipped.
     */
    private static final double MIN_JUMP_DELTA_Y = 0.6; // ignore trivial y changes

    public HushMoveControl(HushEntity hush) {
        super(hush);
    }

    @Override
    public void m_8126_() {
        // Only MOVE_TO is overridden. Other operations use the base behaviour.
        if (this.f_24981_ == MoveControl.Operation.MOVE_TO) {
            // Switches to WAIT first so each move target is acted on once until a new one is set.
            this.f_24981_ = MoveControl.Operation.WAIT;
            double dx = this.f_24975_ - this.f_24974_.m_20185_();
            double dz = this.f_24977_ - this.f_24974_.m_20189_();
            double dy = this.f_24976_ - this.f_24974_.m_20186_();
            double distSqr = dx * dx + dy * dy + dz * dz;

            // Below this squared distance the target counts as reached and forward speed is
            // zeroed.
            if (distSqr < 2.500000277905201E-7D) {
                this.f_24974_.m_21564_(0.0F);
                return;
            }

            float yRot = (float)(Mth.m_14136_(dz, dx) * (180D / Math.PI)) - 90.0F;
            // Turning is capped at 10 degrees per tick.
            this.f_24974_.m_146922_(this.m_24991_(this.f_24974_.m_146908_(), yRot, 10.0F));
            this.f_24974_.m_7910_((float)(this.f_24978_ * this.f_24974_.m_21133_(Attributes.f_22279_)));

            // Jump only for vertical deltas above step height (stairs/obstacles).
            // During hunt pathing we suppress small hops to keep movement smooth and predictable.
            boolean shouldJump = dy > this.f_24974_.m_274421_()
                && dx * dx + dz * dz < Math.max(1.0F, this.f_24974_.m_20205_());

            if (shouldJump) {
                if (this.f_24974_ instanceof HushEntity hush) {
                    HushEntity.HushState state = hush.getHushState();
                    boolean hunting = state == HushEntity.HushState.HUNTING
                        || state == HushEntity.HushState.ENRAGED
                        || state == HushEntity.HushState.STALKING;
                    // A jump is skipped only when all three hold: state in the hunting set, dy at
                    // most 0.6, and on the ground.
                    if (!hunting || !(dy <= MIN_JUMP_DELTA_Y) || !this.f_24974_.m_20096_()) {
                        this.f_24974_.m_21569_().m_24901_();
                    }
                } else {
                    this.f_24974_.m_21569_().m_24901_();
                }
            }
        } else {
            super.m_8126_();
        }
    }
}
