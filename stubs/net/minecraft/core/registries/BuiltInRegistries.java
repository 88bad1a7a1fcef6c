// Stand-in for the host (BuiltInRegistries): the block registry; vanilla and mod blocks are registered into it.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.level.block.Block;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}

    public static final Registry<Block> f_256975_ = new Registry<>(Registries.f_256747_);
}
