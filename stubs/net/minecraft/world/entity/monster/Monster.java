// Stand-in for the host (Minecraft): a hostile mob.
package net.minecraft.world.entity.monster;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobSpawnType;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

public abstract class Monster extends PathfinderMob {
    protected Monster(EntityType<? extends Monster> type, Level level) {
        super(type, level);
    }

    /** Monsters spawn where the light is 7 or less. */
    public static boolean m_219013_(EntityType<? extends Monster> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // Only the light level is tested, whereas the host also refuses peaceful difficulty and
        // adds a random sky-light check.
        return level.m_46803_(pos) <= 7;
    }

    /** Monsters that spawn in any light. */
    public static boolean m_219019_(EntityType<? extends Monster> type, ServerLevelAccessor level, MobSpawnType spawnType, BlockPos pos, RandomSource random) {
        // The host still refuses peaceful difficulty here.
        return true;
    }

    public static AttributeSupplier.Builder m_33035_() {
        return Mob.m_21552_().m_22268_(Attributes.f_22281_, 2.0D);
    }
}
