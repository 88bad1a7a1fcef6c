/*
 * Registers the mod's thirteen items through one deferred register: a cursed page, a codex, four
 * further items and seven cassette tracks. Each supplier builds its item class with an
 * Item.Properties chain that passes 1 to m_41487_ and sets a Rarity. The cassettes also take a
 * track index, a length, a sound supplier from ModSounds and a translation key.
 * createRandomCursedPage is the one helper, turning the registered page into a stack with a random
 * variant. Nothing here exists until register attaches ITEMS to an event bus and registration has
 * run.
 */
package com.selranor.thehush.init;

import com.selranor.thehush.item.BoneTabletItem;
import com.selranor.thehush.item.CassetteItem;
import com.selranor.thehush.item.CodexItem;
import com.selranor.thehush.item.CrackedCompassItem;
import com.selranor.thehush.item.CursedPageItem;
import com.selranor.thehush.item.PocketWatchItem;
import com.selranor.thehush.item.SpiritLensItem;

import net.minecraft.util.RandomSource;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Rarity;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModItems {

    /**
     * Must stay above every item field, because static fields initialize in textual order and each
     * later field calls register on it.
     */
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "thehush");

    /**
     * UNCOMMON like the cassettes, while the codex, watch, compass, tablet and lens are RARE.
     */
    public static final RegistryObject<Item> CURSED_PAGE =
            ITEMS.register("cursed_page", () ->
                    new CursedPageItem(
                            new Item.Properties()
                                    .m_41487_(1)
                                    .m_41497_(Rarity.UNCOMMON)));

    /**
     * Reads CURSED_PAGE.get(), so calling it before item registration has completed fails;
     * choosing the variant is left to CursedPageItem.withRandomVariant with the caller's random
     * source.
     */
    public static ItemStack createRandomCursedPage(RandomSource random) {
        return CursedPageItem.withRandomVariant(
                new ItemStack(CURSED_PAGE.get()), random);
    }

    public static final RegistryObject<Item> EXPLORERS_CODEX =
            ITEMS.register("explorers_codex", () ->
                    new CodexItem(
                            new Item.Properties()
                                    .m_41487_(1)
                                    .m_41497_(Rarity.RARE)));
    /**
     * Each cassette keeps four things in step: the registry suffix, the number argument, the
     * ModSounds entry and the translation key suffix. The sound is passed as a method reference,
     * so it is read when needed rather than when the item is built. The length is written as whole
     * units times 20 plus a remainder, so 63 * 20 gives 1260. The number argument is the track
     * index, one less than the suffix, as the played-cassette masks count from bit 0.
     */
    public static final RegistryObject<Item> CASSETTE_1 =
            ITEMS.register("cassette_1", () ->
                    new CassetteItem(
                            new Item.Properties()
                                    .m_41487_(1)
                                    .m_41497_(Rarity.UNCOMMON),
                            0,
                            63 * 20,
                            ModSounds.CASSETTE_1::get,
                            "item.thehush.cassette_1.track"));

    /**
     * Track index 1; the length 32 * 20 + 6 works out to 646.
     */
    public static final RegistryObject<Item> CASSETTE_2 =
            ITEMS.register("cassette_2", () ->
                    new CassetteItem(
                            new Item.Properties()
                                    .m_41487_(1)
                                    .m_41497_(Rarity.UNCOMMON),
                            1,
                            32 * 20 + 6,
                            ModSounds.CASSETTE_2::get,
                            "item.thehush.cassette_2.track"));

    /**
     * Index 2, length 63 * 20 + 11 = 1271, which has the same whole part as cassette_1 but adds a
     * remainder, so these two lengths differ.
     */
    public static final RegistryObject<Item> CASSETTE_3 =
            ITEMS.register("cassette_3", () ->
                    new CassetteItem(
                            new Item.Properties()
                                    .m_41487_(1)
                                    .m_41497_(Rarity.UNCOMMON),
                            2,
                            63 * 20 + 11,
                            ModSounds.CASSETTE_3::get,
                            "item.thehush.cassette_3.track"));

    /**
     * Index 3, length 60 * 20 + 19 = 1219.
     */
    public static final RegistryObject<Item> CASSETTE_4 =
            ITEMS.register("cassette_4", () ->
                    new CassetteItem(
                            new Item.Properties()
                                    .m_41487_(1)
                                    .m_41497_(Rarity.UNCOMMON),
                            3,
                            60 * 20 + 19,
                            ModSounds.CASSETTE_4::get,
                            "item.thehush.cassette_4.track"));

    /**
     * Index 4, length 78 * 20 + 9 = 1569.
     */
    public static final RegistryObject<Item> CASSETTE_5 =
            ITEMS.register("cassette_5", () ->
                    new CassetteItem(
                            new Item.Properties()
                                    .m_41487_(1)
                                    .m_41497_(Rarity.UNCOMMON),
                            4,
                            78 * 20 + 9,
                            ModSounds.CASSETTE_5::get,
                            "item.thehush.cassette_5.track"));

    /**
     * Index 5, length 83 * 20 + 14 = 1674, the longest of the seven.
     */
    public static final RegistryObject<Item> CASSETTE_6 =
            ITEMS.register("cassette_6", () ->
                    new CassetteItem(
                            new Item.Properties()
                                    .m_41487_(1)
                                    .m_41497_(Rarity.UNCOMMON),
                            5,
                            83 * 20 + 14,
                            ModSounds.CASSETTE_6::get,
                            "item.thehush.cassette_6.track"));

    /**
     * Index 6 is the highest index used, and 16 * 20 = 320 makes this the shortest of the seven
     * lengths.
     */
    public static final RegistryObject<Item> CASSETTE_7 =
            ITEMS.register("cassette_7", () ->
                    new CassetteItem(
                            new Item.Properties()
                                    .m_41487_(1)
                                    .m_41497_(Rarity.UNCOMMON),
                            6,
                            16 * 20,
                            ModSounds.CASSETTE_7::get,
                            "item.thehush.cassette_7.track"));
    /**
     * Declared after the cassettes yet listed before them in the creative tab, since tab order
     * follows ModCreativeTab and not this file.
     */
    public static final RegistryObject<Item> POCKET_WATCH =
            ITEMS.register("pocket_watch", () ->
                    new PocketWatchItem(new Item.Properties()
                            .m_41487_(1)
                            .m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> CRACKED_COMPASS =
            ITEMS.register("cracked_compass", () ->
                    new CrackedCompassItem(new Item.Properties()
                            .m_41487_(1).m_41497_(Rarity.RARE)));
    public static final RegistryObject<Item> BONE_TABLET =
            ITEMS.register("bone_tablet", () ->
                    new BoneTabletItem(new Item.Properties()
                            .m_41487_(1).m_41497_(Rarity.RARE)));
    /**
     * The only item whose properties chain adds a third call, m_41503_ with 5.
     */
    public static final RegistryObject<Item> SPIRIT_LENS =
            ITEMS.register("spirit_lens", () ->
                    new SpiritLensItem(new Item.Properties()
                            .m_41487_(1)
                            .m_41497_(Rarity.RARE)
                            .m_41503_(5)));

    /**
     * Attaches ITEMS to the bus; until this call and the registration event that follows, every
     * get() on the fields above fails, including the one inside createRandomCursedPage.
     */
    public static void register(IEventBus bus) {
        ITEMS.register(bus);
    }
}
