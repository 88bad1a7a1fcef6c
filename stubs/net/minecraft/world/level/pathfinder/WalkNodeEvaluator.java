// Stand-in for the host (walking node evaluator): classifies a cell as blocked, door, fluid, fire, walkable (floor below) or open.
package net.minecraft.world.level.pathfinder;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;

public class WalkNodeEvaluator extends NodeEvaluator {

    @Override
    public BlockPathTypes m_8086_(BlockGetter level, int x, int y, int z) {
        BlockPos pos = new BlockPos(x, y, z);
        BlockState state = level.m_8055_(pos);
        BlockPathTypes own = cellType(level, pos, state);
        if (own != BlockPathTypes.OPEN) {
            return own;
        }
        BlockPos below = pos.m_7495_();
        BlockState floor = level.m_8055_(below);
        BlockPathTypes under = cellType(level, below, floor);
        if (under == BlockPathTypes.LAVA || under == BlockPathTypes.DAMAGE_FIRE) {
            return BlockPathTypes.DANGER_FIRE;
        }
        if (under == BlockPathTypes.WATER) {
            return BlockPathTypes.WATER_BORDER;
        }
        return under == BlockPathTypes.BLOCKED || under == BlockPathTypes.DOOR_WOOD_CLOSED
                || under == BlockPathTypes.DOOR_IRON_CLOSED ? BlockPathTypes.WALKABLE : BlockPathTypes.OPEN;
    }

    private static BlockPathTypes cellType(BlockGetter level, BlockPos pos, BlockState state) {
        if (state.m_60795_()) {
            return BlockPathTypes.OPEN;
        }
        if (state.m_60734_() instanceof DoorBlock) {
            // Every closed door is reported as a wooden one; the game gives DOOR_IRON_CLOSED for
            // doors that cannot be opened by hand.
            return state.m_61143_(DoorBlock.f_52727_) ? BlockPathTypes.DOOR_OPEN : BlockPathTypes.DOOR_WOOD_CLOSED;
        }
        if (state.m_60734_() instanceof TrapDoorBlock) {
            return BlockPathTypes.TRAPDOOR;
        }
        if (state.m_60819_().m_205070_(FluidTags.f_13132_)) {
            return BlockPathTypes.LAVA;
        }
        if (state.m_60819_().m_205070_(FluidTags.f_13131_)) {
            return BlockPathTypes.WATER;
        }
        return state.m_60812_(level, pos).m_83281_() ? BlockPathTypes.OPEN : BlockPathTypes.BLOCKED;
    }
}
