/*
 * A cancelable Forge block event naming a position and block state in a server level; it adds
 * nothing beyond what BlockEvent holds.
 */
package com.selranor.thehush.api.events;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.Cancelable;

@Cancelable
public class HushSabotageEvent extends BlockEvent {
    public HushSabotageEvent(ServerLevel level, BlockPos pos, BlockState state) {
        super(level, pos, state);
    }
}
