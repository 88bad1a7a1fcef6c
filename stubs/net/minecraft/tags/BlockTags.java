// Stand-in for the host (BlockTags): the vanilla block tags the mod tests, with their plain members.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;

/**
 * Minecraft's BlockTags only names each tag, and a tag's blocks come from tag files in the data
 * packs; here each key is handed its block ids in code through with().
 */
public final class BlockTags {
    private BlockTags() {}

    public static final TagKey<Block> f_13029_ = vanilla("sand")
            .with("minecraft:sand", "minecraft:red_sand", "minecraft:suspicious_sand");
    /**
     * Minecraft's walls tag holds every wall block, among them the andesite, granite, diorite,
     * sandstone and blackstone walls; only six are listed here.
     */
    public static final TagKey<Block> f_13032_ = vanilla("walls")
            .with("minecraft:cobblestone_wall", "minecraft:mossy_cobblestone_wall", "minecraft:stone_brick_wall",
                    "minecraft:brick_wall", "minecraft:deepslate_brick_wall", "minecraft:cobbled_deepslate_wall");
    public static final TagKey<Block> f_13035_ = vanilla("leaves")
            .with("minecraft:oak_leaves", "minecraft:spruce_leaves", "minecraft:birch_leaves",
                    "minecraft:jungle_leaves", "minecraft:acacia_leaves", "minecraft:dark_oak_leaves",
                    "minecraft:mangrove_leaves", "minecraft:cherry_leaves", "minecraft:azalea_leaves",
                    "minecraft:flowering_azalea_leaves");
    public static final TagKey<Block> f_13036_ = vanilla("trapdoors")
            .with("minecraft:oak_trapdoor", "minecraft:spruce_trapdoor", "minecraft:birch_trapdoor",
                    "minecraft:jungle_trapdoor", "minecraft:acacia_trapdoor", "minecraft:dark_oak_trapdoor",
                    "minecraft:mangrove_trapdoor", "minecraft:cherry_trapdoor", "minecraft:iron_trapdoor");
    public static final TagKey<Block> f_13038_ = vanilla("beds")
            .with("minecraft:white_bed", "minecraft:orange_bed", "minecraft:magenta_bed", "minecraft:light_blue_bed",
                    "minecraft:yellow_bed", "minecraft:lime_bed", "minecraft:pink_bed", "minecraft:gray_bed",
                    "minecraft:light_gray_bed", "minecraft:cyan_bed", "minecraft:purple_bed", "minecraft:blue_bed",
                    "minecraft:brown_bed", "minecraft:green_bed", "minecraft:red_bed", "minecraft:black_bed");
    /**
     * Minecraft's fences take in the crimson and warped fences, which are not listed here; the
     * same goes for the fence gates, trapdoors, planks, wooden slabs and doors below.
     */
    public static final TagKey<Block> f_13039_ = vanilla("fences")
            .with("minecraft:oak_fence", "minecraft:spruce_fence", "minecraft:birch_fence", "minecraft:jungle_fence",
                    "minecraft:acacia_fence", "minecraft:dark_oak_fence", "minecraft:mangrove_fence",
                    "minecraft:cherry_fence", "minecraft:nether_brick_fence");
    public static final TagKey<Block> f_13047_ = vanilla("ice")
            .with("minecraft:ice", "minecraft:packed_ice", "minecraft:blue_ice", "minecraft:frosted_ice");
    public static final TagKey<Block> f_13055_ = vanilla("fence_gates")
            .with("minecraft:oak_fence_gate", "minecraft:spruce_fence_gate", "minecraft:birch_fence_gate",
                    "minecraft:jungle_fence_gate", "minecraft:acacia_fence_gate", "minecraft:dark_oak_fence_gate",
                    "minecraft:mangrove_fence_gate", "minecraft:cherry_fence_gate");
    public static final TagKey<Block> f_13061_ = vanilla("base_stone_overworld")
            .with("minecraft:stone", "minecraft:granite", "minecraft:diorite", "minecraft:andesite", "minecraft:tuff",
                    "minecraft:deepslate");
    public static final TagKey<Block> f_13062_ = vanilla("base_stone_nether")
            .with("minecraft:netherrack", "minecraft:basalt", "minecraft:blackstone");
    public static final TagKey<Block> f_13083_ = vanilla("shulker_boxes")
            .with("minecraft:shulker_box", "minecraft:white_shulker_box", "minecraft:orange_shulker_box",
                    "minecraft:magenta_shulker_box", "minecraft:light_blue_shulker_box",
                    "minecraft:yellow_shulker_box", "minecraft:lime_shulker_box", "minecraft:pink_shulker_box",
                    "minecraft:gray_shulker_box", "minecraft:light_gray_shulker_box", "minecraft:cyan_shulker_box",
                    "minecraft:purple_shulker_box", "minecraft:blue_shulker_box", "minecraft:brown_shulker_box",
                    "minecraft:green_shulker_box", "minecraft:red_shulker_box", "minecraft:black_shulker_box");
    public static final TagKey<Block> f_13087_ = vanilla("campfires")
            .with("minecraft:campfire", "minecraft:soul_campfire");
    public static final TagKey<Block> f_13089_ = vanilla("wool")
            .with("minecraft:white_wool", "minecraft:orange_wool", "minecraft:magenta_wool",
                    "minecraft:light_blue_wool", "minecraft:yellow_wool", "minecraft:lime_wool", "minecraft:pink_wool",
                    "minecraft:gray_wool", "minecraft:light_gray_wool", "minecraft:cyan_wool", "minecraft:purple_wool",
                    "minecraft:blue_wool", "minecraft:brown_wool", "minecraft:green_wool", "minecraft:red_wool",
                    "minecraft:black_wool");
    public static final TagKey<Block> f_13090_ = vanilla("planks")
            .with("minecraft:oak_planks", "minecraft:spruce_planks", "minecraft:birch_planks",
                    "minecraft:jungle_planks", "minecraft:acacia_planks", "minecraft:dark_oak_planks",
                    "minecraft:mangrove_planks", "minecraft:cherry_planks");
    public static final TagKey<Block> f_13098_ = vanilla("wooden_slabs")
            .with("minecraft:oak_slab", "minecraft:spruce_slab", "minecraft:birch_slab", "minecraft:jungle_slab",
                    "minecraft:acacia_slab", "minecraft:dark_oak_slab", "minecraft:mangrove_slab",
                    "minecraft:cherry_slab");
    public static final TagKey<Block> f_13103_ = vanilla("doors")
            .with("minecraft:oak_door", "minecraft:spruce_door", "minecraft:birch_door", "minecraft:jungle_door",
                    "minecraft:acacia_door", "minecraft:dark_oak_door", "minecraft:mangrove_door",
                    "minecraft:cherry_door", "minecraft:iron_door");
    /**
     * Minecraft's logs tag also takes in the crimson and warped stems and hyphae, none of which
     * are listed here.
     */
    public static final TagKey<Block> f_13106_ = vanilla("logs")
            .with("minecraft:oak_log", "minecraft:spruce_log", "minecraft:birch_log", "minecraft:jungle_log",
                    "minecraft:acacia_log", "minecraft:dark_oak_log", "minecraft:mangrove_log", "minecraft:cherry_log",
                    "minecraft:oak_wood", "minecraft:spruce_wood", "minecraft:birch_wood", "minecraft:jungle_wood",
                    "minecraft:acacia_wood", "minecraft:dark_oak_wood", "minecraft:mangrove_wood",
                    "minecraft:cherry_wood", "minecraft:stripped_oak_log", "minecraft:stripped_spruce_log",
                    "minecraft:stripped_birch_log", "minecraft:stripped_jungle_log", "minecraft:stripped_acacia_log",
                    "minecraft:stripped_dark_oak_log", "minecraft:stripped_mangrove_log",
                    "minecraft:stripped_cherry_log");
    public static final TagKey<Block> f_144265_ = vanilla("candles")
            .with("minecraft:candle", "minecraft:white_candle", "minecraft:orange_candle", "minecraft:magenta_candle",
                    "minecraft:light_blue_candle", "minecraft:yellow_candle", "minecraft:lime_candle",
                    "minecraft:pink_candle", "minecraft:gray_candle", "minecraft:light_gray_candle",
                    "minecraft:cyan_candle", "minecraft:purple_candle", "minecraft:blue_candle",
                    "minecraft:brown_candle", "minecraft:green_candle", "minecraft:red_candle",
                    "minecraft:black_candle");
    public static final TagKey<Block> f_144274_ = vanilla("dirt")
            .with("minecraft:dirt", "minecraft:grass_block", "minecraft:podzol", "minecraft:coarse_dirt",
                    "minecraft:mycelium", "minecraft:rooted_dirt", "minecraft:moss_block", "minecraft:mud");
    /**
     * Minecraft builds this tag from the wool and wool carpet tags; here every id is spelled out,
     * so editing the wool list above does not change it.
     */
    public static final TagKey<Block> f_215838_ = vanilla("dampens_vibrations")
            .with("minecraft:white_wool", "minecraft:orange_wool", "minecraft:magenta_wool",
                    "minecraft:light_blue_wool", "minecraft:yellow_wool", "minecraft:lime_wool", "minecraft:pink_wool",
                    "minecraft:gray_wool", "minecraft:light_gray_wool", "minecraft:cyan_wool", "minecraft:purple_wool",
                    "minecraft:blue_wool", "minecraft:brown_wool", "minecraft:green_wool", "minecraft:red_wool",
                    "minecraft:black_wool", "minecraft:white_carpet", "minecraft:orange_carpet",
                    "minecraft:magenta_carpet", "minecraft:light_blue_carpet", "minecraft:yellow_carpet",
                    "minecraft:lime_carpet", "minecraft:pink_carpet", "minecraft:gray_carpet",
                    "minecraft:light_gray_carpet", "minecraft:cyan_carpet", "minecraft:purple_carpet",
                    "minecraft:blue_carpet", "minecraft:brown_carpet", "minecraft:green_carpet",
                    "minecraft:red_carpet", "minecraft:black_carpet");

    // The Forge loader's own block tags (its jar ships them as tag files).
    static {
        // Forge adds create() to BlockTags and ships these forge: tags as files; here they get
        // their members in code when the class loads, and the keys are not kept in fields.
        create(new ResourceLocation("forge", "glass"))
                .with("minecraft:glass", "minecraft:tinted_glass", "minecraft:white_stained_glass",
                        "minecraft:orange_stained_glass", "minecraft:magenta_stained_glass",
                        "minecraft:light_blue_stained_glass", "minecraft:yellow_stained_glass",
                        "minecraft:lime_stained_glass", "minecraft:pink_stained_glass", "minecraft:gray_stained_glass",
                        "minecraft:light_gray_stained_glass", "minecraft:cyan_stained_glass",
                        "minecraft:purple_stained_glass", "minecraft:blue_stained_glass", "minecraft:brown_stained_glass",
                        "minecraft:green_stained_glass", "minecraft:red_stained_glass", "minecraft:black_stained_glass");
        create(new ResourceLocation("forge", "glass_panes"))
                .with("minecraft:glass_pane", "minecraft:white_stained_glass_pane", "minecraft:orange_stained_glass_pane",
                        "minecraft:magenta_stained_glass_pane", "minecraft:light_blue_stained_glass_pane",
                        "minecraft:yellow_stained_glass_pane", "minecraft:lime_stained_glass_pane",
                        "minecraft:pink_stained_glass_pane", "minecraft:gray_stained_glass_pane",
                        "minecraft:light_gray_stained_glass_pane", "minecraft:cyan_stained_glass_pane",
                        "minecraft:purple_stained_glass_pane", "minecraft:blue_stained_glass_pane",
                        "minecraft:brown_stained_glass_pane", "minecraft:green_stained_glass_pane",
                        "minecraft:red_stained_glass_pane", "minecraft:black_stained_glass_pane");
        create(new ResourceLocation("forge", "ores"))
                .with("minecraft:coal_ore", "minecraft:deepslate_coal_ore", "minecraft:iron_ore",
                        "minecraft:deepslate_iron_ore", "minecraft:copper_ore", "minecraft:deepslate_copper_ore",
                        "minecraft:gold_ore", "minecraft:deepslate_gold_ore", "minecraft:redstone_ore",
                        "minecraft:deepslate_redstone_ore", "minecraft:emerald_ore", "minecraft:deepslate_emerald_ore",
                        "minecraft:lapis_ore", "minecraft:deepslate_lapis_ore", "minecraft:diamond_ore",
                        "minecraft:deepslate_diamond_ore", "minecraft:nether_gold_ore", "minecraft:nether_quartz_ore",
                        "minecraft:ancient_debris");
        // As with the vanilla fences above, the crimson and warped fences that Forge's tag takes
        // in are not listed.
        create(new ResourceLocation("forge", "fences"))
                .with("minecraft:oak_fence", "minecraft:spruce_fence", "minecraft:birch_fence", "minecraft:jungle_fence",
                        "minecraft:acacia_fence", "minecraft:dark_oak_fence", "minecraft:mangrove_fence",
                        "minecraft:cherry_fence", "minecraft:nether_brick_fence");
        create(new ResourceLocation("forge", "fence_gates"))
                .with("minecraft:oak_fence_gate", "minecraft:spruce_fence_gate", "minecraft:birch_fence_gate",
                        "minecraft:jungle_fence_gate", "minecraft:acacia_fence_gate", "minecraft:dark_oak_fence_gate",
                        "minecraft:mangrove_fence_gate", "minecraft:cherry_fence_gate");
        create(new ResourceLocation("forge", "chests"))
                .with("minecraft:chest", "minecraft:trapped_chest", "minecraft:ender_chest");
    }

    public static TagKey<Block> create(ResourceLocation id) { return TagKey.m_203882_(Registries.f_256747_, id); }

    private static TagKey<Block> vanilla(String path) { return create(new ResourceLocation("minecraft", path)); }
}
