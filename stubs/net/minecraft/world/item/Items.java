// Stand-in for the host (Minecraft): the vanilla items the mod names, registered under the minecraft namespace; ids are the field names except where the mod's comments name the item.
package net.minecraft.world.item;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.registries.ForgeRegistries;

public class Items {
    /**
     * Each entry is a plain Item rather than Minecraft's own subclass for shields, written books
     * and the like, so only the shared Item behavior applies.
     */
    public static final Item f_41852_ = item("air", new Item.Properties());
    public static final Item f_42740_ = item("shield", new Item.Properties().m_41503_(336));
    public static final Item f_42436_ = item("golden_apple", new Item.Properties().m_41497_(Rarity.RARE).edible());
    public static final Item f_42437_ = item("enchanted_golden_apple", new Item.Properties().m_41497_(Rarity.EPIC).edible());
    public static final Item f_42615_ = item("written_book", new Item.Properties().m_41487_(16));
    public static final Item f_42787_ = item("f_42787_", new Item.Properties().edible());
    public static final Item f_42455_ = item("f_42455_", new Item.Properties().edible());
    public static final Item f_42400_ = item("f_42400_", new Item.Properties().edible());
    public static final Item f_42699_ = item("f_42699_", new Item.Properties().edible());
    public static final Item f_42734_ = item("f_42734_", new Item.Properties().edible());
    public static final Item f_42718_ = item("f_42718_", new Item.Properties().edible());
    public static final Item f_42583_ = item("f_42583_", new Item.Properties().edible());
    public static final Item f_42591_ = item("f_42591_", new Item.Properties().edible());
    public static final Item f_42675_ = item("f_42675_", new Item.Properties().edible());
    public static final Item f_151056_ = item("f_151056_", new Item.Properties());
    public static final Item f_220224_ = item("f_220224_", new Item.Properties());
    public static final Item f_42000_ = item("f_42000_", new Item.Properties());
    public static final Item f_42049_ = item("f_42049_", new Item.Properties());
    public static final Item f_42053_ = item("f_42053_", new Item.Properties());
    public static final Item f_42329_ = item("f_42329_", new Item.Properties());
    public static final Item f_42385_ = item("f_42385_", new Item.Properties());
    public static final Item f_42398_ = item("f_42398_", new Item.Properties());
    public static final Item f_42406_ = item("bread", new Item.Properties().edible());
    public static final Item f_42409_ = item("f_42409_", new Item.Properties());
    public static final Item f_42410_ = item("f_42410_", new Item.Properties());
    public static final Item f_42411_ = item("f_42411_", new Item.Properties());
    public static final Item f_42412_ = item("f_42412_", new Item.Properties());
    public static final Item f_42413_ = item("f_42413_", new Item.Properties());
    public static final Item f_42414_ = item("f_42414_", new Item.Properties());
    public static final Item f_42415_ = item("f_42415_", new Item.Properties());
    public static final Item f_42416_ = item("f_42416_", new Item.Properties());
    public static final Item f_42417_ = item("f_42417_", new Item.Properties());
    public static final Item f_42418_ = item("f_42418_", new Item.Properties());
    public static final Item f_42451_ = item("f_42451_", new Item.Properties());
    public static final Item f_42463_ = item("f_42463_", new Item.Properties());
    public static final Item f_42500_ = item("f_42500_", new Item.Properties());
    public static final Item f_42516_ = item("f_42516_", new Item.Properties());
    public static final Item f_42517_ = item("f_42517_", new Item.Properties());
    public static final Item f_42524_ = item("f_42524_", new Item.Properties());
    public static final Item f_42525_ = item("f_42525_", new Item.Properties());
    public static final Item f_42594_ = item("f_42594_", new Item.Properties());
    public static final Item f_42616_ = item("f_42616_", new Item.Properties());
    public static final Item f_42683_ = item("f_42683_", new Item.Properties());
    public static final Item f_42717_ = item("f_42717_", new Item.Properties());
    public static final Item f_42778_ = item("f_42778_", new Item.Properties());
    public static final Item f_42779_ = item("f_42779_", new Item.Properties());

    private static Item item(String path, Item.Properties properties) {
        Item item = new Item(properties);
        item.fallbackId = "minecraft:" + path;
        ForgeRegistries.ITEMS.register(new ResourceLocation("minecraft", path), item);
        return item;
    }
}
