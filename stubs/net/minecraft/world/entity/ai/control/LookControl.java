// Stand-in for the host (Minecraft): turns a mob's head toward what it looks at.
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

public class LookControl {
    private final Mob mob;
    private double wantedX, wantedY, wantedZ;
    private float yMaxRot, xMaxRot;
    private int lookAtCooldown;

    public LookControl(Mob mob) {
        this.mob = mob;
    }

    /**
     * The turn limits are fixed at 10 and 40 here; Minecraft takes them from the mob's head
     * rotation speed and maximum head pitch.
     */
    public void m_24946_(double x, double y, double z) {
        this.m_24950_(x, y, z, 10.0F, 40.0F);
    }

    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        this.wantedX = x;
        this.wantedY = y;
        this.wantedZ = z;
        this.yMaxRot = yMax;
        this.xMaxRot = xMax;
        this.lookAtCooldown = 2;
    }

    public void m_24960_(Entity entity, float yMax, float xMax) {
        this.m_24950_(entity.m_20185_(), entity.m_20188_(), entity.m_20189_(), yMax, xMax);
    }

    public void m_8128_() {
        // Once the cooldown ends, nothing more happens here; Minecraft then eases the head back
        // toward the body.
        if (this.lookAtCooldown <= 0) return;
        this.lookAtCooldown--;
        double dx = this.wantedX - this.mob.m_20185_();
        double dy = this.wantedY - this.mob.m_20188_();
        double dz = this.wantedZ - this.mob.m_20189_();
        float yRot = (float) (Mth.m_14136_(dz, dx) * (180.0D / Math.PI)) - 90.0F;
        float xRot = (float) -(Mth.m_14136_(dy, Math.sqrt(dx * dx + dz * dz)) * (180.0D / Math.PI));
        float head = this.mob.m_6080_();
        this.mob.m_5616_(head + Mth.m_14036_(Mth.m_14177_(yRot - head), -this.yMaxRot, this.yMaxRot));
        float pitch = this.mob.m_146909_();
        this.mob.m_146926_(pitch + Mth.m_14036_(Mth.m_14177_(xRot - pitch), -this.xMaxRot, this.xMaxRot));
    }
}
