// Stand-in for the host (Minecraft): turns a mob toward its wanted position and sets its walking speed; jumps for a step up.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

public class MoveControl {
    public enum Operation { WAIT, MOVE_TO, STRAFE, JUMPING }

    protected final Mob f_24974_;
    protected double f_24975_;
    protected double f_24976_;
    protected double f_24977_;
    protected double f_24978_;
    protected Operation f_24981_ = Operation.WAIT;

    public MoveControl(Mob mob) {
        this.f_24974_ = mob;
    }


    public void m_6849_(double x, double y, double z, double speed) {
        this.f_24975_ = x;
        this.f_24976_ = y;
        this.f_24977_ = z;
        this.f_24978_ = speed;
        if (this.f_24981_ != Operation.JUMPING) this.f_24981_ = Operation.MOVE_TO;
    }

    public void m_8126_() {
        if (this.f_24981_ == Operation.MOVE_TO) {
            this.f_24981_ = Operation.WAIT;
            double dx = this.f_24975_ - this.f_24974_.m_20185_();
            double dy = this.f_24976_ - this.f_24974_.m_20186_();
            double dz = this.f_24977_ - this.f_24974_.m_20189_();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7D) {
                this.f_24974_.m_21564_(0.0F);
                return;
            }
            float yRot = (float) (Mth.m_14136_(dz, dx) * (180.0D / Math.PI)) - 90.0F;
            this.f_24974_.m_146922_(this.m_24991_(this.f_24974_.m_146908_(), yRot, 90.0F));
            this.f_24974_.m_7910_((float) (this.f_24978_ * this.f_24974_.m_21133_(Attributes.f_22279_)));
            this.f_24974_.m_21564_(1.0F);
            // Only the height test triggers a jump here; Minecraft also jumps when the block at
            // the mob's feet has a collision shape above it, unless that block is a door or fence.
            if (dy > this.f_24974_.m_274421_() && dx * dx + dz * dz < Math.max(1.0F, this.f_24974_.m_20205_())) {
                this.f_24974_.m_21569_().m_24901_();
                this.f_24981_ = Operation.JUMPING;
            }
        } else if (this.f_24981_ == Operation.JUMPING) {
            this.f_24974_.m_7910_((float) (this.f_24978_ * this.f_24974_.m_21133_(Attributes.f_22279_)));
            if (this.f_24974_.m_20096_()) this.f_24981_ = Operation.WAIT;
        } else {
            this.f_24974_.m_21564_(0.0F);
        }
    }

    /** Turns from one angle toward another by at most maxTurn degrees. */
    protected float m_24991_(float from, float to, float maxTurn) {
        float delta = Mth.m_14036_(Mth.m_14177_(to - from), -maxTurn, maxTurn);
        return from + delta;
    }
}
