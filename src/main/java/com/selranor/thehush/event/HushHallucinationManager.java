/*
 * Shows per-player fake blocks and illusory HushEntity silhouettes, and puts each fake back once
 * it expires or the player comes near. performHallucination picks a target block, sends that
 * player a substitute state through HushPlayerCues and records it with a lifetime.
 * tickHallucinations then counts each record down and restores the real block when it ends.
 * spawnSilhouetteHallucination falls back to performHallucination when no dark spot is found.
 * performHallucination in turn falls back to HushBaseSabotageManager.flickerRememberedLight when
 * hallucinations are off or no target exists. The only state is the map from player UUID to active
 * records, which the clear and retain methods prune.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushLightSabotage;
import com.selranor.thehush.init.ModEntities;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushPlayerCues;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class HushHallucinationManager {

    /**
     * Holds a list only while it has records; tickHallucinations removes emptied lists, so a
     * missing key means nothing is being shown to that player.
     */
    private final Map<UUID, List<Hallucination>> hallucinations = new HashMap<>();

    /**
     * ticks is the remaining lifetime, lowered by one on each tickHallucinations call; pos is the
     * block whose client view has been replaced.
     */
    public static final class Hallucination {
        public final BlockPos pos;
        public int ticks;

        public Hallucination(BlockPos pos, int ticks) {
            this.pos = pos;
            this.ticks = ticks;
        }
    }

    // ── Tick ───────────────────────────────────────────────────────────────────

    public void tickHallucinations(ServerLevel level, ServerPlayer player) {
        // Players for whom m_7500_ or m_5833_ holds are not merely skipped: all their fakes are
        // restored and their tracking is dropped.
        if (player.m_7500_() || player.m_5833_()) {
            clearPlayer(level, player);
            return;
        }

        List<Hallucination> active = hallucinations.get(player.m_20148_());
        if (active == null) return;

        Iterator<Hallucination> iterator = active.iterator();
        while (iterator.hasNext()) {
            Hallucination hallucination = iterator.next();
            hallucination.ticks--;

            // Squared distance to the block center; under 25, meaning within five blocks, the fake
            // is restored in this same call.
            double distSq = player.m_20275_(
                    hallucination.pos.m_123341_() + 0.5,
                    hallucination.pos.m_123342_() + 0.5,
                    hallucination.pos.m_123343_() + 0.5);

            // A dot product above 0.95 (about 18 degrees) grants wrong_wall. It compares the
            // m_20252_ vector with the direction from the m_20188_ height to the block center.
            // This is checked on every call, including the one that removes the record.
            Vec3 viewVec = player.m_20252_(1.0F).m_82541_();
            Vec3 toBlock = new Vec3(
                    hallucination.pos.m_123341_() + 0.5 - player.m_20185_(),
                    hallucination.pos.m_123342_() + 0.5 - player.m_20188_(),
                    hallucination.pos.m_123343_() + 0.5 - player.m_20189_()).m_82541_();

            if (viewVec.m_82526_(toBlock) > 0.95) {
                HushAdvancements.grant(player, "wrong_wall");
            }

            // With a lifetime of 60, the record is restored on the 60th call unless the player
            // comes within five blocks sooner.
            if (hallucination.ticks <= 0 || distSq < 25.0) {
                HushPlayerCues.restoreRealBlock(level, player, hallucination.pos);
                iterator.remove();
            }
        }

        if (active.isEmpty()) {
            hallucinations.remove(player.m_20148_());
        }
    }

    // ── Spawn ──────────────────────────────────────────────────────────────────

    public void performHallucination(ServerLevel level, ServerPlayer player,
            HushAudioDirector audioDirector,
            HushBaseSabotageManager sabotageManager) {
        if (player.m_7500_() || player.m_5833_()) return;

        // Disabled hallucinations are not a no-op: the sabotage manager's light flicker runs
        // instead.
        if (!HushConfig.hallucinationsEnabled()) {
            sabotageManager.flickerRememberedLight(level, player, audioDirector);
            return;
        }

        BlockPos target = findHallucinationPos(level, player);
        if (target == null) {
            sabotageManager.flickerRememberedLight(level, player, audioDirector);
            return;
        }

        BlockState realState = level.m_8055_(target);
        BlockState fakeState = fakeHallucinationState(level, target, realState);
        // Only the client view is targeted here; nothing in this method sets a block in the level.
        HushPlayerCues.sendFakeBlock(player, target, fakeState);
        // Lifetime is 55 plus nextInt(55), so 55 to 109 calls. A player may hold several records,
        // even for the same position.
        hallucinations
                .computeIfAbsent(player.m_20148_(), ignored -> new ArrayList<>())
                .add(new Hallucination(target, 55 + level.f_46441_.m_188503_(55)));
        HushPlayerCues.playLocalSound(player, ModSounds.HUSH_VANISH.get(), SoundSource.HOSTILE,
                target.m_123341_() + 0.5, target.m_123342_() + 0.5, target.m_123343_() + 0.5,
                0.11F, 1.80F, level.f_46441_);
    }

    public void spawnSilhouetteHallucination(ServerLevel level, ServerPlayer player,
            HushAudioDirector audioDirector,
            HushBaseSabotageManager sabotageManager) {
        if (player.m_7500_() || player.m_5833_()) return;

        BlockPos spawnPos = findSilhouetteSpawnPos(level, player);
        // With no position found, this falls back to a block hallucination. If entity creation
        // returns null, nothing is shown at all.
        if (spawnPos != null) {
            HushEntity silhouette = ModEntities.THE_HUSH.get().m_20615_(level);
            if (silhouette != null) {
                silhouette.m_7678_(spawnPos.m_123341_() + 0.5, spawnPos.m_123342_(), spawnPos.m_123343_() + 0.5,
                        level.f_46441_.m_188501_() * 360.0F, 0.0F);
                // Passes 70 plus nextInt(50), so 70 to 119, to configureIllusion; yaw is random
                // over 360 degrees.
                silhouette.configureIllusion(70 + level.f_46441_.m_188503_(50));
                silhouette.applyConfigAttributes();
                level.m_7967_(silhouette);
                level.m_8767_(ParticleTypes.f_123762_,
                        spawnPos.m_123341_() + 0.5, spawnPos.m_123342_() + 1.0, spawnPos.m_123343_() + 0.5,
                        15, 0.25, 0.5, 0.25, 0.01);
            }
        } else {
            performHallucination(level, player, audioDirector, sabotageManager);
        }
    }

    /**
     * Samples 24 points 10 to 20 blocks out horizontally and keeps the best-scoring one rather
     * than the first valid one; returns null if none pass.
     */
    private BlockPos findSilhouetteSpawnPos(ServerLevel level, ServerPlayer player) {
        BlockPos playerPos  = player.m_20183_();
        Vec3 playerLook     = player.m_20154_().m_82541_();
        BlockPos bestPos    = null;
        double bestScore    = Double.NEGATIVE_INFINITY;

        for (int i = 0; i < 24; i++) {
            double angle    = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double dist     = 10.0 + level.f_46441_.m_188500_() * 10.0;
            double x        = player.m_20185_() + Math.cos(angle) * dist;
            double z        = player.m_20189_() + Math.sin(angle) * dist;
            int y           = playerPos.m_123342_();

            BlockPos candidate = BlockPos.m_274561_(x, y, z);
            // Searches seven heights, -3 to +3 from the player's block level, for the first spot
            // meeting three conditions. The block below must have a shape that fails m_83281_, and
            // both the spot and the one above must pass m_46859_. If none match, candidate keeps
            // the player's level and is checked again below.
            for (int yOff = -3; yOff <= 3; yOff++) {
                BlockPos test = candidate.m_6630_(yOff);
                if (!level.m_8055_(test.m_7495_()).m_60812_(level, test.m_7495_()).m_83281_()
                        && level.m_46859_(test)
                        && level.m_46859_(test.m_7494_())) {
                    candidate = test;
                    break;
                }
            }

            // Rechecked because the loop above may have ended without a match.
            if (level.m_8055_(candidate.m_7495_()).m_60812_(level, candidate.m_7495_()).m_83281_()) continue;
            if (!level.m_46859_(candidate)) continue;

            int blockLight  = level.m_45517_(LightLayer.BLOCK, candidate);
            // Only spots with block light of 3 or less are used.
            if (blockLight > 3) continue;

            Vec3 toCandidate  = Vec3.m_82512_(candidate).m_82546_(player.m_146892_());
            double distance   = toCandidate.m_82553_();
            // Measured from the eye position to the block center, so the height difference counts
            // too.
            if (distance < 8.0 || distance > 22.0) continue;

            double dot        = playerLook.m_82526_(toCandidate.m_82541_());
            // Rejects points within about 45 degrees of m_20154_ or of its reverse (absolute dot
            // above 0.70), keeping the figure off to the side.
            if (Math.abs(dot) > 0.70) continue;

            // Darker and nearer wins. Block light 0 at distance 12 scores 15 + 16 = 31; block
            // light 3 at distance 9 scores 0 + 22 = 22.
            double score = (3 - blockLight) * 5.0 + (20.0 - distance) * 2.0;
            if (score > bestScore) {
                bestScore = score;
                bestPos   = candidate.m_7949_();
            }
        }

        return bestPos;
    }

    /**
     * A cue light in the 9x5x9 box around the player wins at once, taking the first in the box's
     * iteration order. The random search runs only when there is none.
     */
    private BlockPos findHallucinationPos(ServerLevel level, ServerPlayer player) {
        BlockPos center = player.m_20183_();
        for (BlockPos pos : BlockPos.m_121940_(
                center.m_7918_(-4, -2, -4), center.m_7918_(4, 2, 4))) {
            BlockState state = level.m_8055_(pos);
            if (isCueLight(state)) return pos.m_7949_();
        }

        Vec3 look   = player.m_20154_().m_82541_();
        BlockPos best = null;
        double bestScore = Double.NEGATIVE_INFINITY;

        // Takes 36 samples 3 to 10 blocks out and -2 to +2 in height; only isHallucinationSurface
        // blocks qualify. Each is scored by how directly it lies along m_20154_, minus a small
        // penalty for m_123331_ to the player's block. Example: dot 1.0 at 25 scores 12 - 1 = 11;
        // dot 0.5 at 9 scores 6 - 0.36 = 5.64.
        for (int i = 0; i < 36; i++) {
            double angle    = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double distance = 3.0 + level.f_46441_.m_188500_() * 7.0;
            BlockPos candidate = BlockPos.m_274561_(
                    player.m_20185_() + Math.cos(angle) * distance,
                    player.m_20186_() + level.f_46441_.m_188503_(5) - 2.0,
                    player.m_20189_() + Math.sin(angle) * distance);
            BlockState state  = level.m_8055_(candidate);
            if (!isHallucinationSurface(state)) continue;

            Vec3 toCandidate = Vec3.m_82512_(candidate)
                    .m_82546_(player.m_146892_()).m_82541_();
            double dot   = look.m_82526_(toCandidate);
            double score = dot * 12.0 - candidate.m_123331_(center) * 0.04;
            if (score > bestScore) {
                bestScore = score;
                best      = candidate.m_7949_();
            }
        }

        return best;
    }

    private boolean isHallucinationSurface(BlockState state) {
        return state.m_60713_(Blocks.f_50069_) || state.m_60713_(Blocks.f_152550_) || state.m_60713_(Blocks.f_152496_)
                || state.m_60713_(Blocks.f_152551_) || state.m_60713_(Blocks.f_50730_)
                || state.m_60713_(Blocks.f_50134_) || state.m_60713_(Blocks.f_50259_);
    }

    /**
     * Checks run in order and the first match wins; cue lights become f_50016_'s default state.
     * Surface blocks no earlier branch matches, such as f_50069_ and f_152496_, get f_152474_
     * below y 0 and f_50089_ otherwise.
     */
    private BlockState fakeHallucinationState(ServerLevel level, BlockPos pos, BlockState realState) {
        if (isCueLight(realState)) return Blocks.f_50016_.m_49966_();
        if (realState.m_60713_(Blocks.f_152550_) || realState.m_60713_(Blocks.f_152551_)) return Blocks.f_152474_.m_49966_();
        if (realState.m_60713_(Blocks.f_50730_)) return Blocks.f_50706_.m_49966_();
        // Coin flip between two substitutes, so repeated hallucinations on the same block can
        // differ.
        if (realState.m_60713_(Blocks.f_50134_)) return level.f_46441_.m_188499_()
                ? Blocks.f_49998_.m_49966_()
                : Blocks.f_50331_.m_49966_();
        if (realState.m_60713_(Blocks.f_50259_)) return Blocks.f_50080_.m_49966_();
        return pos.m_123342_() < 0 ? Blocks.f_152474_.m_49966_() : Blocks.f_50089_.m_49966_();
    }

    private boolean isCueLight(BlockState state) {
        return HushLightSabotage.isCueLight(state);
    }

    // ── Player lifecycle ───────────────────────────────────────────────────────

    public void clearPlayer(ServerLevel level, ServerPlayer player) {
        // Removes tracking first, then restores every recorded block for this player; unlike
        // clearPlayer(UUID), this overload needs the level and a live player.
        List<Hallucination> active = hallucinations.remove(player.m_20148_());
        if (active == null) return;
        for (Hallucination hallucination : active) {
            HushPlayerCues.restoreRealBlock(level, player, hallucination.pos);
        }
    }

    /**
     * Drops records without restoring any block, so fakes already sent are not put back by this
     * class.
     */
    public void clearPlayer(UUID uuid) {
        hallucinations.remove(uuid);
    }

    /**
     * Like clearPlayer(UUID), discards records of players not in onlinePlayers without restoring
     * their blocks.
     */
    public void retainPlayers(Set<UUID> onlinePlayers) {
        hallucinations.keySet().retainAll(onlinePlayers);
    }
}
