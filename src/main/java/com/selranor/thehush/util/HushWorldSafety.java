/*
 * Guards the mod's direct block changes. Each public mutator runs its checks in a fixed order
 * (loaded position, then the state tests, then the protected set, then claim protection) and only
 * then calls the level's m_7731_ or m_46953_, returning false at the first failed check. The can*
 * predicates differ only in which state tests they apply. The update* methods also require the new
 * state to keep the current Block. Nothing is cached, so every call reads the world again.
 */
package com.selranor.thehush.util;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.event.HushSabotageEvent;

import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;

/**
 * Central safety layer for direct Hush world mutations.
 *
 * <p>Checks loaded bounds, fluids, block entities, unbreakable blocks, a fixed
 * set of protected blocks and claim protection before a block is changed.
 */
public final class HushWorldSafety {
    /**
     * Membership is tested on the Block taken from m_60734_, so every state of a listed block
     * counts as protected whatever its properties. Set.of makes the set immutable and throws when
     * the class loads if an entry is duplicated.
     */
    private static final Set<Block> PROTECTED_BLOCKS = Set.of(
            Blocks.f_50752_,
            Blocks.f_50375_,
            Blocks.f_50272_,
            Blocks.f_50448_,
            Blocks.f_50447_,
            Blocks.f_50677_,
            Blocks.f_50454_,
            Blocks.f_50678_,
            Blocks.f_50257_,
            Blocks.f_50258_,
            Blocks.f_50142_,
            Blocks.f_220863_,
            Blocks.f_50085_
    );

    private HushWorldSafety() {
    }

    /**
     * Reads the state itself and passes only if all four state tests hold. An unloaded position
     * returns false before any read. No claim check happens here.
     */
    public static boolean canReplaceForIllusion(Level level, BlockPos pos) {
        if (!isLoadedWorldBlock(level, pos)) {
            return false;
        }

        BlockState state = level.m_8055_(pos);
        return state.m_60819_().m_76178_()
                && !isProtected(state)
                && !state.m_155947_()
                && state.m_60800_(level, pos) >= 0.0F;
    }

    /**
     * Judges the state the caller passes rather than one read from the level. Adds a test that
     * m_60795_ is false on top of the tests canReplaceForIllusion uses.
     */
    public static boolean canBreakBlock(Level level, BlockPos pos, BlockState state) {
        if (!isLoadedWorldBlock(level, pos)) {
            return false;
        }

        return !state.m_60795_()
                && state.m_60819_().m_76178_()
                && !isProtected(state)
                && !state.m_155947_()
                && state.m_60800_(level, pos) >= 0.0F;
    }

    /**
     * The last test is looser than in the other predicates: a negative m_60800_ value still passes
     * when m_60795_ or m_247087_ holds.
     */
    public static boolean canReplaceForRoom(ServerLevel level, BlockPos pos) {
        if (!isLoadedWorldBlock(level, pos)) {
            return false;
        }

        BlockState state = level.m_8055_(pos);
        return state.m_60819_().m_76178_()
                && !isProtected(state)
                && !state.m_155947_()
                && (state.m_60795_() || state.m_247087_() || state.m_60800_(level, pos) >= 0.0F);
    }

    /**
     * Runs the claim check alone, skipping the loaded, state and protected-set tests. It may post
     * a HushSabotageEvent.
     */
    public static boolean isBlockProtected(ServerLevel level, BlockPos pos) {
        return isClaimProtected(level, pos);
    }

    public static boolean setBlockIfSafe(ServerLevel level, BlockPos pos, BlockState newState, int flags) {
        if (!canReplaceForRoom(level, pos)) {
            return false;
        }
        
        // The claim check comes after the other tests, so the event is posted only for positions
        // that already passed them.
        if (isClaimProtected(level, pos)) {
            return false;
        }

        return level.m_7731_(pos, newState, flags);
    }

    public static boolean updateBlockStateIfSafe(ServerLevel level, BlockPos pos, BlockState newState, int flags) {
        if (!isLoadedWorldBlock(level, pos)) {
            return false;
        }

        BlockState current = level.m_8055_(pos);
        // Only property changes are allowed. A request that swaps in a different Block returns
        // false.
        if (current.m_60734_() != newState.m_60734_()) {
            return false;
        }

        if (isProtected(current)) {
            return false;
        }

        if (isClaimProtected(level, pos)) {
            return false;
        }

        return level.m_7731_(pos, newState, flags);
    }

    /**
     * The first loop validates every entry before the second writes any, so one failing position
     * leaves the world untouched. An empty map returns false.
     */
    public static boolean updateBlockStatesIfSafe(ServerLevel level, Map<BlockPos, BlockState> updates, int flags) {
        if (updates.isEmpty()) {
            return false;
        }

        for (Map.Entry<BlockPos, BlockState> entry : updates.entrySet()) {
            BlockPos pos = entry.getKey();
            if (!isLoadedWorldBlock(level, pos)) {
                return false;
            }

            BlockState current = level.m_8055_(pos);
            if (current.m_60734_() != entry.getValue().m_60734_()) {
                return false;
            }

            if (isProtected(current)) {
                return false;
            }

            if (isClaimProtected(level, pos)) {
                return false;
            }
        }

        // Every entry is written even if an earlier write returns false. Writes returning true,
        // false and true give false.
        boolean changed = true;
        for (Map.Entry<BlockPos, BlockState> entry : updates.entrySet()) {
            changed &= level.m_7731_(entry.getKey(), entry.getValue(), flags);
        }

        return changed;
    }

    /**
     * When HushConfig turns claim protection off, this returns false without posting an event.
     * Otherwise a cancelled event skips HushClaimGuard entirely.
     */
    private static boolean isClaimProtected(ServerLevel level, BlockPos pos) {
        if (!HushConfig.claimProtectionEnabled()) {
            return false;
        }
        HushSabotageEvent event = new HushSabotageEvent(level, pos, level.m_8055_(pos));
        if (MinecraftForge.EVENT_BUS.post(event)) {
            return true; // Event was cancelled by a listener
        }
        
        // Not cancelled: fall back to the internal claim check
        return HushClaimGuard.isClaimed(level, pos);
    }

    /**
     * These checks use the state passed in. The write goes through updateBlockStateIfSafe, which
     * rereads the level, requires the same Block there and runs the claim check. A state where the
     * f_51227_ tests fail returns false with no write.
     */
    public static boolean extinguishCampfireIfSafe(ServerLevel level, BlockPos pos, BlockState state) {
        if (!isLoadedWorldBlock(level, pos)) {
            return false;
        }
        if (isProtected(state)) {
            return false;
        }
        if (!(state.m_60734_() instanceof CampfireBlock)) {
            return false;
        }
        if (state.m_61138_(CampfireBlock.f_51227_) && state.m_61143_(CampfireBlock.f_51227_)) {
            return updateBlockStateIfSafe(level, pos, state.m_61124_(CampfireBlock.f_51227_, Boolean.valueOf(false)), 3);
        }
        return false;
    }

    /**
     * Reads the state at pos for canBreakBlock, then runs the claim check, then calls m_46953_
     * with drop and the possibly null breaker.
     */
    public static boolean breakBlockIfSafe(ServerLevel level, BlockPos pos, boolean drop, @Nullable Entity breaker) {
        BlockState state = level.m_8055_(pos);
        if (!canBreakBlock(level, pos, state)) {
            return false;
        }
        if (isClaimProtected(level, pos)) {
            return false;
        }
        return level.m_46953_(pos, drop, breaker);
    }

    public static boolean isProtected(BlockState state) {
        return PROTECTED_BLOCKS.contains(state.m_60734_());
    }

    /**
     * Both calls must return true. Every public method except isBlockProtected, isProtected and
     * trySetValue passes through this check.
     */
    private static boolean isLoadedWorldBlock(Level level, BlockPos pos) {
        return level.m_46739_(pos) && level.m_46749_(pos);
    }

    /**
     * Returns the input unchanged, possibly null, when state or property is null or m_61138_ is
     * false. The bound V extends T ties value to the property's type.
     */
    public static <T extends Comparable<T>, V extends T> BlockState trySetValue(BlockState state, Property<T> property, V value) {
        if (state == null || property == null || !state.m_61138_(property)) {
            return state;
        }

        return state.m_61124_(property, value);
    }
}
