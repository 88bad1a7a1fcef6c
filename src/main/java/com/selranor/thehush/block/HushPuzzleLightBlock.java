package com.selranor.thehush.block;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.system.HushAbductionManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Puzzle light block used inside abduction rooms.
 * <p>
 * Outside a puzzle a click simply toggles {@code LIT}. Inside a room, the nodes must be
 * clicked in an order derived from the room origin; a wrong click resets all nodes to OFF.
 */
public class HushPuzzleLightBlock extends Block {

    /**
     * LIT is the only state property; it is registered in m_7926_ and defaults to false in the
     * constructor, so new nodes start unlit.
     */
    public static final BooleanProperty LIT = BlockStateProperties.f_61443_;

    private static final int PUZZLE_SCAN_RADIUS = 4;

    private static final int OWNER_MATCH_RADIUS = 8;

    /** {@link Player#getPersistentData()} key for the next expected click index (1-based). */
    private static final String NEXT_INDEX_TAG = "HushPuzzleNext";

    /** Puzzle node positions relative to the room origin. */
    public static final BlockPos[] NODE_OFFSETS = HushAbductionManager.PUZZLE_NODE_OFFSETS;

    public HushPuzzleLightBlock(BlockBehaviour.Properties properties) {
        super(properties);
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(LIT, false));
    }

    @Override
    protected void m_7926_(StateDefinition.@NotNull Builder<Block, BlockState> builder) {
        builder.m_61104_(LIT);
    }

    @Override
    public @NotNull InteractionResult m_6227_(
            @NotNull BlockState state,
            @NotNull Level level,
            @NotNull BlockPos pos,
            @NotNull Player player,
            @NotNull InteractionHand hand,
            @NotNull BlockHitResult hit) {

        // When f_46443_ is set, report SUCCESS and change nothing. Block state, persistent data
        // and effects change only on the ServerLevel path below.
        if (level.f_46443_) return InteractionResult.SUCCESS;
        // A level or player of any other type is consumed with no change.
        if (!(level instanceof ServerLevel serverLevel)) return InteractionResult.CONSUME;
        if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.CONSUME;

        // Resolve the origin of the room this click belongs to.
        BlockPos origin = currentRoomOrigin(serverPlayer, serverLevel, pos);

        // Disabled via config, or no room found — fall back to free toggle.
        if (!HushConfig.escapeMinigameEnabled() || origin == null) {
            toggleLight(serverLevel, pos, state);

            return InteractionResult.CONSUME;
        }

        // Only count clicks near the room origin (squared distance 64, i.e. 8 blocks) as puzzle clicks
        if (Vec3.m_82512_(origin).m_82557_(Vec3.m_82512_(pos)) > 64.0) {
            toggleLight(serverLevel, pos, state);

            return InteractionResult.CONSUME;
        }

        handlePuzzleClick(serverLevel, serverPlayer, pos, origin);

        return InteractionResult.CONSUME;
    }

    /**
     * A stored room array with at least three ints wins even if pos lies inside a different room.
     * Only a shorter array falls back to the block lookup. A null result makes the caller
     * free-toggle.
     */
    @Nullable
    private BlockPos currentRoomOrigin(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // 1) Prefer the player's recorded room position.
        int[] data = player.getPersistentData().m_128465_("HushAbductionRoom");

        if (data.length >= 3)
            return new BlockPos(data[0], data[1], data[2]);

        return HushAbductionManager.findRoomOriginAt(level, pos);
    }

    /**
     * Flips LIT starting from the state passed in, so callers holding an older state re-read it
     * first. Turning on plays pitch 1.4 plus particles. Turning off plays pitch 0.8 with no
     * particles.
     */
    private void toggleLight(ServerLevel level, BlockPos pos, BlockState state) {
        boolean newLit = !state.m_61143_(LIT);
        level.m_7731_(pos, state.m_61124_(LIT, newLit), 3);
        level.m_5594_(null, pos, newLit ? SoundEvents.f_11736_ : SoundEvents.f_11738_,
                SoundSource.BLOCKS, 0.25f, newLit ? 1.4f : 0.8f);
        if (newLit) {
            level.m_8767_(ParticleTypes.f_123810_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.6, pos.m_123343_() + 0.5,
                    6, 0.15, 0.15, 0.15, 0.01);
        }
    }

    /**
     * Handle a node click while the puzzle is enabled and a room origin is known.
     * Enforces the click order derived from the room origin.
     */
    private void handlePuzzleClick(ServerLevel level, ServerPlayer player, BlockPos pos, BlockPos origin) {
        // Index of this node in the offset list
        int offsetIndex = indexOfOffset(pos.m_121996_(origin));
        // The clicked position is taken relative to origin, so it matches NODE_OFFSETS only when
        // origin is this node's own room.
        if (offsetIndex < 0) {
            // Player clicked something that isn't a puzzle node — free toggle.
            toggleLight(level, pos, level.m_8055_(pos));
            return;
        }

        // 1-based position in the required click order.
        int requiredIndex = requiredClickIndex(origin, offsetIndex);

        // Expected next click (defaults to 1 = start of puzzle).
        int expected = player.getPersistentData().m_128441_(NEXT_INDEX_TAG)
                ? player.getPersistentData().m_128451_(NEXT_INDEX_TAG) : 1;

        // Any mismatch resets the run. This includes re-clicking a node already lit in this run,
        // because its index is now below expected.
        if (requiredIndex == expected) {
            // CORRECT ORDER — light this node and advance.
            // Pitch rises with each step.
            level.m_7731_(pos, level.m_8055_(pos).m_61124_(LIT, true), 3);
            // Pitch climbs per step. For expected 1, 2, 3 this sound plays at 1.35, 1.5, 1.65 and
            // the next one at 1.1, 1.4, 1.7.
            level.m_5594_(null, pos, SoundEvents.f_11736_,
                    SoundSource.BLOCKS, 0.5f, 1.2f + expected * 0.15f);
            level.m_5594_(null, pos, SoundEvents.f_144243_,
                    SoundSource.BLOCKS, 0.8f, 0.8f + expected * 0.3f);
            level.m_8767_(ParticleTypes.f_123810_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.6, pos.m_123343_() + 0.5,
                    12, 0.15, 0.15, 0.15, 0.02);
            level.m_8767_(ParticleTypes.f_123745_,
                    pos.m_123341_() + 0.5, pos.m_123342_() + 0.6, pos.m_123343_() + 0.5,
                    8, 0.1, 0.1, 0.1, 0.01);

            // Draw a particle tether from the previously lit node.
            spawnTetherParticles(level, origin, expected);

            // Reaching the node count ends the run. The tag is removed so the next attempt starts
            // from the default of 1.
            if (expected >= NODE_OFFSETS.length) {
                // All nodes lit — escape!
                player.getPersistentData().m_128473_(NEXT_INDEX_TAG);
                new HushAbductionManager().completeEscape(level, player, origin);
            } else {
                // Stored values only grow by one from 1, so expected stays within 1 to the node
                // count.
                player.getPersistentData().m_128405_(NEXT_INDEX_TAG, expected + 1);
            }
        } else {
            // Wrong order — reset all nodes.
            resetPuzzle(level, player, origin);
        }
    }

    /**
     * Needs step 2 or more, because the tether starts at the node required one click earlier. It
     * rebuilds the same seeded permutation as requiredClickIndex, so the line joins the two nodes
     * just lit in order.
     */
    private void spawnTetherParticles(ServerLevel level, BlockPos origin, int step) {
        if (step <= 1) return;
        // Tether between the nodes required at click step-1 and click step.
        List<Integer> order = getShuffledOrder(origin.m_121878_());
        int prevOffsetIdx = order.get(step - 2);
        int currOffsetIdx = order.get(step - 1);

        BlockPos p1 = origin.m_121955_(NODE_OFFSETS[prevOffsetIdx]);
        BlockPos p2 = origin.m_121955_(NODE_OFFSETS[currOffsetIdx]);

        Vec3 v1 = Vec3.m_82512_(p1), v2 = Vec3.m_82512_(p2);
        // Twelve intervals give thirteen sample points: t = 0, 1/12, …, 1, which includes both
        // node centres.
        int points = 12;

        for (int i = 0; i <= points; i++) {
            double t = (double) i / points;
            double x = v1.f_82479_ + (v2.f_82479_ - v1.f_82479_) * t;
            double y = v1.f_82480_ + (v2.f_82480_ - v1.f_82480_) * t;
            double z = v1.f_82481_ + (v2.f_82481_ - v1.f_82481_) * t;
            level.m_8767_(ParticleTypes.f_123810_, x, y, z, 1, 0.02, 0.02, 0.02, 0.005);
            level.m_8767_(ParticleTypes.f_123745_, x, y, z, 1, 0.01, 0.01, 0.01, 0.005);
        }
    }

    private void resetPuzzle(ServerLevel level, ServerPlayer player, BlockPos origin) {
        // Writing 1 and removing the tag both mean the run starts over.
        player.getPersistentData().m_128405_(NEXT_INDEX_TAG, 1);

        for (BlockPos offset : NODE_OFFSETS) {
            BlockPos nodePos = origin.m_7918_(offset.m_123341_(), offset.m_123342_(), offset.m_123343_());
            BlockState nodeState = level.m_8055_(nodePos);
            // Only lit blocks of this type are changed. Other blocks at a node offset are left
            // alone, and unlit nodes cause no block update.
            if (nodeState.m_60734_() instanceof HushPuzzleLightBlock && nodeState.m_61143_(LIT))
                level.m_7731_(nodePos, nodeState.m_61124_(LIT, false), 3);
        }

        // Reset sound and particles are centred one block above origin.
        BlockPos center = origin.m_7918_(0, 1, 0);
        level.m_5594_(null, center, SoundEvents.f_12377_.m_203334_(), SoundSource.BLOCKS, 1.0f, 0.6f);

        level.m_8767_(ParticleTypes.f_123755_,
                center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5,
                24, 0.5, 0.5, 0.5, 0.04);

        level.m_8767_(ParticleTypes.f_123746_,
                center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5,
                12, 0.4, 0.4, 0.4, 0.03);

        level.m_8767_(ParticleTypes.f_123765_,
                center.m_123341_() + 0.5, center.m_123342_() + 0.5, center.m_123343_() + 0.5,
                16, 0.4, 0.4, 0.4, 0.02);

        // Durations are in ticks: 40 and 60 ticks, which is 2 s and 3 s at 20 ticks per second.
        player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 40, 0, false, false, true));
        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 60, 0, false, false, true));
    }

    /**
     * Matches on BlockPos value equality. Returns -1 when the offset is not a node.
     */
    private int indexOfOffset(BlockPos offset) {
        for (int i = 0; i < NODE_OFFSETS.length; i++)
            if (NODE_OFFSETS[i].equals(offset)) return i;

        return -1;
    }

    /** Deterministic 3-permutation derived from the seed (the packed room origin). */
    private List<Integer> getShuffledOrder(long seed) {
        // The permutation covers indexes 0 to 2 only.
        List<Integer> order = new ArrayList<>(List.of(0, 1, 2));
        RandomSource random = RandomSource.m_216335_(seed);

        // Fisher–Yates with explicit RandomSource — same seed → same permutation forever.
        for (int i = order.size(); i > 1; i--) {
            // swapIdx lies in [0, i). Since i takes the values 3 and then 2, each seed consumes
            // exactly two draws.
            int swapIdx = random.m_188503_(i);
            int temp = order.get(i - 1);
            order.set(i - 1, order.get(swapIdx));
            order.set(swapIdx, temp);
        }

        return order;
    }

    /** 1-based position of {@code offsetIndex} in the click order generated from {@code origin}'s seed. */
    private int requiredClickIndex(BlockPos origin, int offsetIndex) {
        // An offsetIndex that the permutation lacks gives indexOf -1, hence 0. That never equals
        // expected, which starts at 1.
        return getShuffledOrder(origin.m_121878_()).indexOf(offsetIndex) + 1;
    }
}
