/*
 * Chooses and applies tells for the blocks in TARGET_BLOCKS. rollTellSeed packs a random set of
 * tell flags and a rotation index into one byte, and the apply methods later read that byte back
 * to change a BlockState. Bits 0–2 hold the tell flags and bits 3–4 hold the rotation, so
 * encodeSeed and both decode methods must keep the same shifts and masks.
 */
package com.selranor.thehush.entity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.AnvilBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class HushMorphTells {

    private HushMorphTells() {}

    public static final List<Block> TARGET_BLOCKS = List.of(
        Blocks.f_50087_, Blocks.f_50325_, Blocks.f_50618_,
        Blocks.f_50094_, Blocks.f_50620_, Blocks.f_50619_,
        Blocks.f_50091_, Blocks.f_50322_, Blocks.f_50078_
    );

    /**
     * Each tell is a separate bit, so several can be OR-ed into one mask, and all three fit in the
     * bits kept by TELL_MASK.
     */
    public static final int TELL_NONE = 0;
    public static final int TELL_FACING = 1;
    public static final int TELL_SOUND = 2;
    public static final int TELL_ANVIL_DAMAGE = 4;

    private static final int ROTATION_SHIFT = 3;
    private static final int TELL_MASK = 0b111;
    private static final int ROTATION_MASK = 0b11;

    public static final float LOW_SANITY_THRESHOLD = 30.0F;

    public static boolean isTargetBlock(BlockState state) {
        return TARGET_BLOCKS.contains(state.m_60734_());
    }

    /**
     * Bits beyond each mask are dropped, so rotation 5 is stored as 1. Example: tells FACING|SOUND
     * (3) with rotation 2 give 3 | (2 << 3) = 19.
     */
    public static byte encodeSeed(int tellMask, int rotationIndex) {
        return (byte) ((tellMask & TELL_MASK) | ((rotationIndex & ROTATION_MASK) << ROTATION_SHIFT));
    }

    public static int decodeTellMask(byte seed) {
        return seed & TELL_MASK;
    }

    /**
     * Reverses encodeSeed, so for seed 19 this gives (19 >> 3) & 3 = 2, always a value from 0 to 3
     * that indexes HORIZONTAL.
     */
    public static int decodeRotationIndex(byte seed) {
        return (seed >> ROTATION_SHIFT) & ROTATION_MASK;
    }

    public static boolean hasTell(byte seed, int tellBit) {
        return (decodeTellMask(seed) & tellBit) != 0;
    }

    public static boolean supportsFacingTell(Block block) {
        return block == Blocks.f_50087_
            || block == Blocks.f_50325_
            || block == Blocks.f_50618_
            || block == Blocks.f_50094_
            || block == Blocks.f_50620_
            || block == Blocks.f_50619_
            || block == Blocks.f_50322_;
    }

    public static boolean supportsAnvilDamageTell(Block block) {
        return block == Blocks.f_50322_;
    }

    /**
     * The rotation is drawn before the sanity check, so every call uses this draw even when no
     * tells are chosen. The pool always holds SOUND, plus FACING and ANVIL_DAMAGE where the block
     * supports them; a pool of one gives exactly one tell, and larger pools give one or two.
     */
    public static byte rollTellSeed(Block block, float sanity, RandomSource random) {
        int rotationIndex = random.m_188503_(4);

        if (sanity < LOW_SANITY_THRESHOLD) {
            return encodeSeed(TELL_NONE, rotationIndex);
        }

        List<Integer> pool = new ArrayList<>();
        if (supportsFacingTell(block)) {
            pool.add(TELL_FACING);
        }
        pool.add(TELL_SOUND);
        if (supportsAnvilDamageTell(block)) {
            pool.add(TELL_ANVIL_DAMAGE);
        }

        int count = pool.size() == 1 ? 1 : 1 + random.m_188503_(2);
        int mask = 0;
        for (int i = 0; i < count; i++) {
            int idx = random.m_188503_(pool.size());
            // Removing the picked entry stops a second draw from repeating the first, so two picks
            // always set two different bits.
            mask |= pool.remove(idx);
        }

        return encodeSeed(mask, rotationIndex);
    }

    private static final Direction[] HORIZONTAL = {
        Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST
    };

    /**
     * The seed's rotation picks one of four directions. Of the two properties, the first one the
     * state has is set to that direction, and a state with neither comes back unchanged.
     */
    public static BlockState applyFacingTell(BlockState state, byte seed) {
        Direction rotated = HORIZONTAL[decodeRotationIndex(seed)];

        if (state.m_61138_(BlockStateProperties.f_61374_)) {
            return state.m_61124_(BlockStateProperties.f_61374_, rotated);
        }
        if (state.m_61138_(BlockStateProperties.f_61372_)) {
            return state.m_61124_(BlockStateProperties.f_61372_, rotated);
        }
        return state;
    }

    public static BlockState applyAnvilDamageTell(BlockState state) {
        if (state.m_60734_() instanceof AnvilBlock) {
            return AnvilBlock.m_48824_(state);
        }
        return state;
    }
}
