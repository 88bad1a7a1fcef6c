/*
 * Runs a per-player cycle driven by two calls. tickTrigger picks a peripheral block and sends the
 * player alone a block update with a fake state, then records it in active. It acts only when
 * config allows, a hush exists, the routine score is 50 or more, the cooldown is zero and a random
 * chance passes. tickActive counts down the cooldown and each glitch, and sends the level's real
 * state back when a glitch expires or is looked at directly. Only packets are sent; the level's
 * blocks are never changed. The two clearPlayer overloads and retainPlayers prune the per-player
 * maps.
 */
package com.selranor.thehush.system;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.util.HushAdvancements;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Swaps one dark stone block in the player's peripheral vision with a fake client-side
 * block for a short time, then restores it (early if the player looks straight at it).
 */
public class HushTextureGlitchManager implements HushManager {

    /**
     * Base chance per trigger call, scaled by scare intensity: 1.5% at intensity 1, 3% at
     * intensity 2.
     */
    private static final float TRIGGER_CHANCE = 0.015f;
    private static final int COOLDOWN_TICKS = 500;
    /**
     * Number of ticks a glitch lasts while the player is not looking straight at it.
     */
    private static final int GLITCH_TICKS = 35;
    private static final double MIN_DIST = 4.0;
    private static final double MAX_DIST = 12.0;
    /**
     * Bounds on the cosine between the look vector and the direction to the block: 0.82 down to
     * 0.60 is roughly 35 to 53 degrees off centre.
     */
    private static final double PERIPHERAL_MIN = 0.60;
    private static final double PERIPHERAL_MAX = 0.82;
    /**
     * A cosine above 0.93, about 21.6 degrees off centre, counts as a direct look.
     */
    private static final double DIRECT_LOOK_DOT = 0.93;

    private static class GlitchedBlock {
        final BlockPos pos;
        final BlockState realState;
        int ticksLeft;

        GlitchedBlock(BlockPos pos, BlockState realState, int ticksLeft) {
            this.pos = pos;
            this.realState = realState;
            this.ticksLeft = ticksLeft;
        }
    }

    /**
     * Glitches in progress per player; an entry is removed once its list empties.
     */
    private final Map<UUID, List<GlitchedBlock>> active = new HashMap<>();
    /**
     * Ticks until the next glitch may trigger. tickActive decrements it and tickTrigger only reads
     * it.
     */
    private final Map<UUID, Integer> cooldowns = new HashMap<>();

    /**
     * Three fixed default states; one is picked at random for each glitch.
     */
    private static final BlockState[] FAKE_STATES = {
        Blocks.f_50143_.m_49966_(),
        Blocks.f_220855_.m_49966_(),
        Blocks.f_50723_.m_49966_(),
    };

    public void tickActive(ServerLevel level, ServerPlayer player) {
        UUID uuid = player.m_20148_();

        // tickTrigger never decrements this, so the cooldown only runs down while tickActive keeps
        // being called.
        int cd = cooldowns.getOrDefault(uuid, 0);
        if (cd > 0) cooldowns.put(uuid, cd - 1);

        List<GlitchedBlock> current = active.get(uuid);
        if (current == null || current.isEmpty()) {
            return;
        }

        // A direct look sends the real state without decrementing ticksLeft. The entry therefore
        // stays, and the restore is resent each tick while the block is looked at. Looking away
        // later resumes the countdown but does not resend the fake.
        for (GlitchedBlock g : current) {
            if (g.ticksLeft > 0 && !isLookingDirectlyAt(player, g.pos)) {
                g.ticksLeft--;
                // Still running: keep the fake block; once expired, restore the real one below.
                if (g.ticksLeft > 0) continue;
            }
            // The restore sends the level's current state at that position, not the stored
            // realState, so any change since the swap is what the client sees.
            player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(g.pos, level.m_8055_(g.pos)));
        }
        current.removeIf(g -> g.ticksLeft <= 0);
        if (current.isEmpty()) active.remove(uuid);
    }

    public void tickTrigger(ServerLevel level, ServerPlayer player, int routineScore, boolean hushExists) {
        UUID uuid = player.m_20148_();
        int cd = cooldowns.getOrDefault(uuid, 0);

        if (!HushConfig.textureGlitchesEnabled()) return;
        if (!hushExists) return;
        if (routineScore < 50) return;
        if (cd > 0) return;

        double intensity = HushConfig.scareIntensity();
        // Returns early unless the random draw falls at or below the scaled chance.
        if (level.f_46441_.m_188501_() > (float) (TRIGGER_CHANCE * intensity)) {
            return;
        }

        BlockPos target = findPeripheralStoneBlock(level, player);
        if (target == null || !level.m_46749_(target)) return;

        BlockState real = level.m_8055_(target);
        BlockState fake = FAKE_STATES[level.f_46441_.m_188503_(FAKE_STATES.length)];

        player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(target, fake));
        active.computeIfAbsent(uuid, k -> new ArrayList<>()).add(new GlitchedBlock(target, real, GLITCH_TICKS));
        // The cooldown is 500 divided by intensity, floored at 100, plus a random add-on below
        // 300. Intensity 1 gives 500 to 799 ticks; intensity 10 gives 100 to 399.
        cooldowns.put(uuid, Math.max(100, (int) (COOLDOWN_TICKS / intensity)) + level.f_46441_.m_188503_(300));
        if (!player.getPersistentData().m_128471_("thehush:granted_texture_glitch")) {
            player.getPersistentData().m_128379_("thehush:granted_texture_glitch", true);
            HushAdvancements.grant(player, "texture_glitch");
        }
    }

    /**
     * Unlike the UUID overload, this one sends the current real state for each pending glitch
     * before dropping tracking.
     */
    public void clearPlayer(ServerLevel level, ServerPlayer player) {
        UUID uuid = player.m_20148_();
        List<GlitchedBlock> blocks = active.remove(uuid);
        if (blocks != null) {
            for (GlitchedBlock g : blocks) {
                player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(g.pos, level.m_8055_(g.pos)));
            }
        }
        cooldowns.remove(uuid);
    }

    @Override
    public void clearPlayer(UUID uuid) {
        active.remove(uuid);
        cooldowns.remove(uuid);
    }

    @Override
    public void retainPlayers(Set<UUID> onlinePlayers) {
        active.keySet().retainAll(onlinePlayers);
        cooldowns.keySet().retainAll(onlinePlayers);
    }

    private BlockPos findPeripheralStoneBlock(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();

        // Tries up to 24 random samples: a horizontal offset of 4 to 12 in a random direction plus
        // a vertical offset of up to 2 either way. Returns null if no sample qualifies.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2;
            double dist = MIN_DIST + level.f_46441_.m_188500_() * (MAX_DIST - MIN_DIST);

            double vx = Math.cos(angle) * dist;
            double vy = (level.f_46441_.m_188500_() - 0.5) * 4.0;
            double vz = Math.sin(angle) * dist;

            BlockPos candidate = BlockPos.m_274561_(eye.f_82479_ + vx, eye.f_82480_ + vy, eye.f_82481_ + vz);
            // The direction to the block centre is normalized so that its dot product with the
            // look vector compares angles.
            Vec3 toBlock = Vec3.m_82512_(candidate).m_82546_(eye).m_82541_();
            double dot = look.m_82526_(toBlock);

            if (dot < PERIPHERAL_MIN || dot > PERIPHERAL_MAX) continue;

            BlockState state = level.m_8055_(candidate);
            // A candidate must carry one of the two block tags and have block light of 6 or less.
            if (!state.m_204336_(BlockTags.f_13061_) && !state.m_204336_(BlockTags.f_13062_)) continue;
            if (level.m_45517_(LightLayer.BLOCK, candidate) > 6) continue;

            Vec3 target = Vec3.m_82512_(candidate);
            BlockHitResult hit = level.m_45547_(new ClipContext(eye, target, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // A ray from the eye must hit the candidate itself or hit nothing; if it hits another
            // block first, the candidate is hidden and skipped.
            if (hit.m_6662_() == HitResult.Type.BLOCK && !hit.m_82425_().equals(candidate)) continue;

            return candidate;
        }
        return null;
    }

    private boolean isLookingDirectlyAt(ServerPlayer player, BlockPos pos) {
        Vec3 eye = player.m_146892_();
        Vec3 toBlock = Vec3.m_82512_(pos).m_82546_(eye).m_82541_();
        return player.m_20154_().m_82526_(toBlock) > DIRECT_LOOK_DOT;
    }
}
