/*
 * A half-height cassette player block whose contents live in CassettePlayerBlockEntity. Its state
 * carries a horizontal facing and a has_cassette flag. On use, the flag decides between ejecting
 * and inserting. The server does the inventory work through the block entity, while the client
 * only stops local playback through HushClientHooks. The block also gives a comparator signal from
 * the current track, shows note and smoke-like particles while playing, and ticks only on the
 * server.
 */
package com.selranor.thehush.block;

import com.selranor.thehush.block.entity.CassettePlayerBlockEntity;
import com.selranor.thehush.init.ModBlockEntities;
import com.selranor.thehush.item.CassetteItem;
import com.selranor.thehush.util.HushClientHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CassettePlayerBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    /**
     * This class only reads the flag. Its default state and placement state leave it false, and
     * nothing here sets it true.
     */
    public static final BooleanProperty HAS_CASSETTE = BooleanProperty.m_61465_("has_cassette");

    /**
     * Measured in sixteenths of a block, this covers the full footprint and stands half a block
     * tall.
     */
    private static final net.minecraft.world.phys.shapes.VoxelShape SHAPE =
            Block.m_49796_(0, 0, 0, 16, 8, 16);

    public CassettePlayerBlock(BlockBehaviour.Properties props) {
        super(props);
        // Default state faces north and holds no cassette.
        this.m_49959_(
                ((BlockState)((BlockState)this.f_49792_.m_61090_())
                        .m_61124_(FACING, Direction.NORTH))
                        .m_61124_(HAS_CASSETTE, false)
        );
    }

    /**
     * Strength 1.0. PushReaction.DESTROY makes pistons break the block instead of moving it, which
     * leaves the block-entity contents to the removal path in m_6810_.
     */
    public CassettePlayerBlock() {
        this(Properties.m_284310_()
                .m_60978_(1.0F)
                .m_60918_(SoundType.f_56736_)
                .m_60955_()
                .m_278166_(PushReaction.DESTROY)
        );
    }


    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        // Both properties must be declared here, or the with-calls in the constructor and in
        // placement have no property to set.
        builder.m_61104_(new Property[]{FACING, HAS_CASSETTE});
    }


    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext ctx) {
        // Placement turns the context's horizontal direction around so the front faces the placer;
        // HAS_CASSETTE keeps its default of false.
        return this.m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }


    @Override
    public @NotNull VoxelShape m_5940_(@NotNull BlockState state, @NotNull BlockGetter level,
                                       @NotNull BlockPos pos, @NotNull CollisionContext ctx) {
        // The box is centred and square, so one shape serves every facing.
        return SHAPE;
    }


    @Override
    public @NotNull RenderShape m_7514_(@NotNull BlockState state) {
        // Without this override, BaseEntityBlock renders nothing, so the model would be invisible.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }


    @Override
    public @NotNull BlockState m_6843_(@NotNull BlockState state, @NotNull Rotation rot) {
        return (BlockState)state.m_61124_(FACING, rot.m_55954_((Direction)state.m_61143_(FACING)));
    }

    @Override
    public @NotNull BlockState m_6943_(@NotNull BlockState state, @NotNull Mirror mirror) {
        return state.m_60717_(mirror.m_54846_((Direction)state.m_61143_(FACING)));
    }

    @Override
    public boolean m_7278_(@NotNull BlockState state) {
        // Turns on the comparator output computed below.
        return true;
    }

    @Override
    public int m_6782_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos) {
        // An empty player, or a missing block entity, gives 0. A loaded player gives the track
        // index plus one, never less than 1. Index 0 gives 1, index 4 gives 5, and index -1 still
        // gives 1.
        if (level.m_7702_(pos) instanceof CassettePlayerBlockEntity be && be.hasCassette()) {
            return Math.max(1, be.getTrackIndexForDisplay() + 1);
        } else {
            return 0;
        }
    }

    @Override
    public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                          @NotNull RandomSource random) {
        // Runs on the client. Both the state flag and the block entity's playing status must hold.
        if ((Boolean)state.m_61143_(HAS_CASSETTE)
                && level.m_7702_(pos) instanceof CassettePlayerBlockEntity be
                && be.isPlaying()) {

            // About one call in three emits a note within 0.25 of the centre, 0.55 to 0.70 above
            // the base. noteHue is k/24 for k from 0 to 23 and goes in the first speed slot.
            if (random.m_188503_(3) == 0) {
                double x = pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 0.5;
                double y = pos.m_123342_() + 0.55 + random.m_188500_() * 0.15;
                double z = pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 0.5;
                double noteHue = random.m_188503_(24) / 24.0;
                level.m_7106_(ParticleTypes.f_123758_, x, y, z, noteHue, 0.0, 0.0);
            }

            // About one call in six emits a second particle at the top of the shape, within 0.15
            // of the centre, drifting up at 0.01.
            if (random.m_188503_(6) == 0) {
                double x = pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5) * 0.3;
                double y = pos.m_123342_() + 0.5;
                double z = pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5) * 0.3;
                level.m_7106_(ParticleTypes.f_123762_, x, y, z, 0.0, 0.01, 0.0);
            }
        }
    }


    @Override
    public @NotNull InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level,
                                              @NotNull BlockPos pos, @NotNull Player player,
                                              @NotNull InteractionHand hand,
                                              @NotNull BlockHitResult hit) {
        // Without its block entity, the block leaves the click to other handlers.
        if (!(level.m_7702_(pos) instanceof CassettePlayerBlockEntity be)) {
            return InteractionResult.PASS;
        }

        // Ejecting takes priority, so a cassette held while one is loaded is not inserted. The
        // server hands the cassette back, and the client stops its own sound at once.
        if ((Boolean)state.m_61143_(HAS_CASSETTE)) {
            if (!level.f_46443_) {
                be.ejectCassette(player);
            } else {
                HushClientHooks.stopCassettePlayback(pos);
            }
            return InteractionResult.SUCCESS;
        }

        ItemStack held = player.m_21120_(hand);
        if (held.m_41720_() instanceof CassetteItem) {
            if (!level.f_46443_) {
                // Splitting one item off takes it from the held stack, and this happens only on
                // the server. The client returns SUCCESS without changing anything, so the stack
                // is not reduced twice.
                be.insertCassette(held.m_41620_(1), player);
            }
            return InteractionResult.SUCCESS;
        }

        return InteractionResult.PASS;
    }


    @Override
    public void m_6810_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                        @NotNull BlockState newState, boolean moved) {
        // Only a change to a different block counts as removal. Toggling HAS_CASSETTE or facing
        // keeps the same block, so it skips ejection and the super call that would discard the
        // block entity.
        if (!state.m_60713_(newState.m_60734_())) {
            if (level.m_7702_(pos) instanceof CassettePlayerBlockEntity be) {
                if (!level.f_46443_) {
                    // The server drops everything the block entity holds, while the client stops
                    // playback for this position.
                    be.ejectAll();
                } else {
                    HushClientHooks.stopCassettePlayback(pos);
                }
            }
            super.m_6810_(state, level, pos, newState, moved);
        }
    }

    @Override
    public @Nullable BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new CassettePlayerBlockEntity(pos, state);
    }

    @Override
    public @Nullable <T extends BlockEntity> BlockEntityTicker<T> m_142354_(
            @NotNull Level level, @NotNull BlockState state, @NotNull BlockEntityType<T> type) {
        // Clients get no ticker. On the server, the helper returns a ticker only when the
        // requested type matches the cassette player's type.
        return level.f_46443_ ? null
                : m_152132_(type,
                ModBlockEntities.CASSETTE_PLAYER.get(),
                (tickLevel, tickPos, tickState, blockEntity) ->
                        CassettePlayerBlockEntity.serverTick(tickLevel, tickPos, tickState,
                                (CassettePlayerBlockEntity) blockEntity)
        );
    }

}
