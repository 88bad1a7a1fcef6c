/*
 * Makes a block near the edge of a player's view show as a different block for that player alone,
 * by sending a block update packet only to them while the server's block is left as it is.
 * tickTrigger gates on config, routine score and cooldown, finds a spot with
 * findPeripheralStoneBlock, sends a state from FAKE_STATES and records the block with a countdown.
 * tickActive, run each tick, counts down cooldowns and glitches and resends the server's state
 * when a glitch expires or the player looks straight at it. Both maps are keyed by player UUID.
 */
package com.selranor.thehush.event;

import com.selranor.thehush.config.HushConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public class HushTextureGlitchManager {
    /**
     * Per-call chance before scaling by HushConfig.scareIntensity.
     */
    private static final float TRIGGER_CHANCE = 0.015f;
    private static final int COOLDOWN_TICKS = 500;
    private static final int GLITCH_TICKS = 35;
    private static final double MIN_DIST = 4.0;
    private static final double MAX_DIST = 12.0;
    private static final double PERIPHERAL_MIN = 0.60;
    private static final double PERIPHERAL_MAX = 0.82;

    /**
     * A dot above this counts as looking straight at the block; for a unit look vector that is
     * within about 22 degrees.
     */
    private static final double DIRECT_LOOK_DOT = 0.93;

    /**
     * realState is the server state when the glitch began; only clearPlayer(level, player)
     * restores from it.
     */
    private record GlitchedBlock(BlockPos pos, BlockState realState, int ticksLeft) {}

    private final Map<UUID, java.util.List<GlitchedBlock>> active = new HashMap<>();

    /**
     * Ticks before tickTrigger may fire again; only tickActive counts them down.
     */
    private final Map<UUID, Integer> cooldowns = new HashMap<>();

    private static final BlockState[] FAKE_STATES = {
            Blocks.f_50143_.m_49966_(),
            Blocks.f_220855_.m_49966_(),
            Blocks.f_50723_.m_49966_()
    };

    public void tickActive(ServerLevel level, ServerPlayer player) {
        UUID uuid = player.m_20148_();
        
        // The countdown lives here, so tickActive must run every tick even with no active
        // glitches, or tickTrigger stays blocked.
        int cd = cooldowns.getOrDefault(uuid, 0);
        if (cd > 0) {
            cooldowns.put(uuid, cd - 1);
        }

        java.util.List<GlitchedBlock> current = active.get(uuid);
        if (current == null || current.isEmpty()) return;
        
        java.util.List<GlitchedBlock> next = new java.util.ArrayList<>();
        for (GlitchedBlock g : current) {
            // An entry made with 35 survives 35 calls down to 0 and is restored on the 36th;
            // facing it ends it early.
            if (g.ticksLeft() <= 0 || isLookingDirectlyAt(player, g.pos())) {
                // Sends the live server state, not realState, so block changes made during the
                // glitch show up.
                player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(g.pos(), level.m_8055_(g.pos())));
            } else {
                next.add(new GlitchedBlock(g.pos(), g.realState(), g.ticksLeft() - 1));
            }
        }
        
        // An empty list is removed so the next get returns null and the method exits early.
        if (next.isEmpty()) {
            active.remove(uuid);
        } else {
            active.put(uuid, next);
        }
    }

    public void tickTrigger(ServerLevel level, ServerPlayer player, int routineScore, boolean hushExists) {
        UUID uuid = player.m_20148_();
        int cd = cooldowns.getOrDefault(uuid, 0);

        if (!HushConfig.textureGlitchesEnabled()) return;
        if (!hushExists) return;
        if (routineScore < 50) return;
        if (cd > 0) return;

        double intensity = HushConfig.scareIntensity();
        // At intensity 1 this fires with chance 0.015 per call.
        if (level.f_46441_.m_188501_() > (float) (TRIGGER_CHANCE * intensity)) return;

        BlockPos target = findPeripheralStoneBlock(level, player);
        if (target == null) return;

        BlockState real = level.m_8055_(target);
        BlockState fake = FAKE_STATES[level.f_46441_.m_188503_(FAKE_STATES.length)];

        player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(target, fake));
        active.computeIfAbsent(uuid, k -> new java.util.ArrayList<>()).add(new GlitchedBlock(target, real, GLITCH_TICKS));
        // Cooldown is max(100, 500 / intensity) plus m_188503_(300): intensity 2 gives 250,
        // intensity 10 hits the 100 floor.
        cooldowns.put(uuid, Math.max(100, (int)(COOLDOWN_TICKS / intensity)) + level.f_46441_.m_188503_(300));
    }

    public void clearPlayer(ServerLevel level, ServerPlayer player) {
        UUID uuid = player.m_20148_();
        java.util.List<GlitchedBlock> blocks = active.remove(uuid);
        if (blocks != null) {
            for (GlitchedBlock g : blocks) {
                player.f_8906_.m_9829_(new ClientboundBlockUpdatePacket(g.pos(), g.realState()));
            }
        }
        cooldowns.remove(uuid);
    }

    /**
     * Drops state without sending packets, for callers holding only the UUID.
     */
    public void clearPlayer(UUID uuid) {
        active.remove(uuid);
        cooldowns.remove(uuid);
    }

    private BlockPos findPeripheralStoneBlock(ServerLevel level, ServerPlayer player) {
        Vec3 eye = player.m_146892_();
        Vec3 look = player.m_20154_();
        // Up to 24 random samples; null if none fits, and tickTrigger then skips.
        for (int attempt = 0; attempt < 24; attempt++) {
            double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
            double dist = MIN_DIST + level.f_46441_.m_188500_() * (MAX_DIST - MIN_DIST);
            // A ring 4 to 12 blocks around the eye horizontally, with a vertical offset within 2
            // blocks either way.
            BlockPos candidate = BlockPos.m_274561_(
                    eye.f_82479_ + Math.cos(angle) * dist,
                    eye.f_82480_ + (level.f_46441_.m_188500_() - 0.5) * 4.0,
                    eye.f_82481_ + Math.sin(angle) * dist);

            Vec3 toBlock = Vec3.m_82512_(candidate).m_82546_(eye).m_82541_();
            double dot = look.m_82526_(toBlock);
            // Keeps only directions about 35 to 53 degrees off the look vector, assuming it has
            // unit length: to the side, not ahead or behind.
            if (dot < PERIPHERAL_MIN || dot > PERIPHERAL_MAX) continue;

            BlockState state = level.m_8055_(candidate);
            // Needs one of two block tags plus block light of at most 6.
            if (state.m_204336_(BlockTags.f_13061_) || state.m_204336_(BlockTags.f_13062_)) {
                if (level.m_45517_(LightLayer.BLOCK, candidate) <= 6) {
                    return candidate;
                }
            }
        }
        return null;
    }

    private boolean isLookingDirectlyAt(ServerPlayer player, BlockPos pos) {
        Vec3 eye = player.m_146892_();
        Vec3 toBlock = Vec3.m_82512_(pos).m_82546_(eye).m_82541_();
        return player.m_20154_().m_82526_(toBlock) > DIRECT_LOOK_DOT;
    }
}
