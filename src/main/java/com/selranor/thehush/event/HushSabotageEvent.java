package com.selranor.thehush.event;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Cancelable;

/**
 * Cancelable block event for a block the Hush is about to sabotage.
 */
@Cancelable
public class HushSabotageEvent extends BlockEvent {

    /**
     * Adds no fields of its own; level, position and state come from BlockEvent, and cancellation
     * is the only signal back.
     */
    public HushSabotageEvent(ServerLevel level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }
}
