// Stand-in for the host (Forge tags): the forge: block tags the mod tests; their members come with the tag keys.
package net.minecraftforge.common;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.Block;

public final class Tags {
    private Tags() {
    }

    public static final class Blocks {
        public static final TagKey<Block> GLASS = forge("glass");
        public static final TagKey<Block> GLASS_PANES = forge("glass_panes");
        public static final TagKey<Block> ORES = forge("ores");

        private Blocks() {
        }

        private static TagKey<Block> forge(String path) {
            return BlockTags.create(new ResourceLocation("forge", path));
        }
    }
}
