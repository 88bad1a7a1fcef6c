/*
 * Gives a landmark block one horizontal FACING property. The default state points north, and
 * placement sets the facing from the placement context. Every constructor argument goes to the
 * parent unchanged.
 */
package com.selranor.thehush.block;

import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

import org.jetbrains.annotations.NotNull;

/**
 * Landmark block that faces one horizontal direction. Nest generation sets FACING directly; a
 * placed block faces the player who placed it.
 */
public class HushRotatableLandmarkBlock extends HushLandmarkBlock {

    /**
     * Reuses HorizontalDirectionalBlock's property object, so FACING allows only horizontal
     * values.
     */
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.f_54117_;

    public HushRotatableLandmarkBlock(BlockBehaviour.Properties properties,
                                      String loreKeyPrefix,
                                      int loreLineCount,
                                      Supplier<ParticleOptions> ambientParticleSupplier) {
        super(properties, loreKeyPrefix, loreLineCount, ambientParticleSupplier);
        // Runs after super, once m_7926_ has put FACING into the state definition. Any state taken
        // from the default faces NORTH.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH));
    }

    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        // There is no super call, so FACING is the only property this override adds.
        builder.m_61104_(FACING);
    }

    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext ctx) {
        // Starts from the default state and changes only FACING, using m_122424_ on the context's
        // m_8125_ value.
        return this.m_49966_().m_61124_(FACING, ctx.m_8125_().m_122424_());
    }
}
