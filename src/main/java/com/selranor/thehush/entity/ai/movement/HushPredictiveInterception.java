/*
 * Picks an ambush spot near the player's predicted position. It scans a box around that point for
 * a floor with collision and two free cells above it. The standing cell must also be dark and
 * hidden from the target, and the spot nearest the entity wins.
 */
package com.selranor.thehush.entity.ai.movement;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.ai.memory.HushBlackboard;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

public class HushPredictiveInterception {
    @Nullable
    public static BlockPos findInterceptSpot(HushEntity entity, Player target, HushBlackboard blackboard) {
        if (target == null || entity == null) return null;
        Level level = entity.m_9236_();
        Vec3 predictedPos = blackboard.getPredictedPlayerPos();

        // The scanned box runs from -5 to +4 on X and Z and from -2 to +2 on Y around the
        // predicted block, 500 positions in all.
        BlockPos center = BlockPos.m_274446_(predictedPos);
        BlockPos bestSpot = null;
        double minDistance = Double.MAX_VALUE;

        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-5, -2, -5),
                center.m_7918_(4, 2, 4)
        )) {
            if (!level.m_46749_(pos)) continue;

            double distToEntitySq = entity.m_20275_(pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            // Distances stay squared throughout; the floor cell's distance is a cheap prefilter
            // before the standing cell above it is measured.
            if (distToEntitySq < minDistance) {
                if (!level.m_8055_(pos).m_60812_(level, pos).m_83281_() &&
                    level.m_46859_(pos.m_7494_()) && level.m_46859_(pos.m_6630_(2))) {

                    BlockPos candidate = pos.m_7494_();
                    double distToEntity = entity.m_20275_(candidate.m_123341_(), candidate.m_123342_(), candidate.m_123343_());

                    if (distToEntity < minDistance) {
                        int light = level.m_46803_(candidate);
                        if (light <= 7) {
                            if (entity.isSpotHiddenFrom(target, candidate)) {
                                minDistance = distToEntity;
                                bestSpot = candidate.m_7949_();
                            }
                        }
                    }
                }
            }
        }
        // Null when no position qualifies.
        return bestSpot;
    }
}
