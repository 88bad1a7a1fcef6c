/*
 * Exercises the mod's blocks on the test server at one fixed spot far from the origin: ward
 * candles and the ward registry, the cassette player, the shadow tripwire, the illusion block and
 * the shadow epigraph. Each test places a block at AT, calls the block's use handler directly
 * through use() instead of simulating a click, and then checks block state, registry answers, chat
 * lines or the recorded client calls. goThere and comeBack bracket every test, so leftover Hushes,
 * held items, sanity and the block at AT do not leak between tests.
 */
package com.selranor.thehush;

import static com.selranor.thehush.HushTestServer.*;
import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.block.CassettePlayerBlock;
import com.selranor.thehush.block.HushWardCandleBlock;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.system.HushWardRegistry;
import com.selranor.thehush.util.HushAdvancements;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerSleepInBedEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class BlocksTest {
    /**
     * x = 6500 keeps the placed blocks and their wards well away from the origin, where comeBack
     * returns the player and the other test classes work.
     */
    private static final BlockPos AT = new BlockPos(6500, 64, 0);

    @BeforeAll
    static void settle() {
        while (server().m_129921_() < 200) tick(1);
    }

    @BeforeEach
    void goThere() {
        run("/hushdebug despawn all");
        // The player stands one block off AT along z: beside the block but not inside its cell.
        player().m_6021_(6500.5, 64, 1.5);
    }

    @AfterEach
    void comeBack() {
        level().m_46597_(AT, Blocks.f_50016_.m_49966_());
        player().m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
        run("/hushdebug despawn all");
        run("/hushdebug sanity 100");
        player().m_6021_(0.5, 64, 0.5);
        tick(6);
    }

    private static void place(Block block) {
        level().m_46597_(AT, block.m_49966_());
    }

    private static void use(Item held) {
        // A null item means an empty hand, which the illusion, epigraph and eject steps rely on.
        player().m_21008_(InteractionHand.MAIN_HAND, held == null ? ItemStack.f_41583_ : new ItemStack(held));
        BlockState state = level().m_8055_(AT);
        // Invokes the block's use method with a hit on the top face at the block centre, so the
        // interaction code runs without any reach or aim check on the player.
        state.m_60734_().m_6227_(state, level(), AT, player(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(AT), Direction.UP, AT, false));
    }

    private static boolean warded(int dx) {
        // Asks the registry about the point dx blocks from AT along x; for example, warded(2) true
        // and warded(3) false means the ward reaches exactly 2 blocks.
        return HushWardRegistry.isInsideWard(level(), AT.m_7918_(dx, 0, 0));
    }

    @Test
    void aWardCandleLitWithFlintAndSteelLetsThePlayerSleep() {
        place(ModBlocks.HUSH_WARD_CANDLE.get());
        use(Items.f_42409_);
        assertTrue(level().m_8055_(AT).m_61143_(HushWardCandleBlock.LIT));
        assertTrue(warded(1));
        Minecraft.m_91087_().calls.clear();
        // Waits up to 400 ticks for the flame particle call on the client and stops as soon as it
        // shows up, so a fast client does not make the test slow.
        for (int t = 0; t < 400 && !Minecraft.m_91087_().calls.contains("particle minecraft:f_123745_"); t++) tick(1);
        assertTrue(Minecraft.m_91087_().calls.contains("particle minecraft:f_123745_"), "no flame seen on the client");
        // The bed position is one block from AT, inside the candle's ward.
        PlayerSleepInBedEvent sleep = new PlayerSleepInBedEvent(player(), Optional.of(AT.m_122012_()));
        MinecraftForge.EVENT_BUS.post(sleep);
        // A null result status means nothing vetoed the sleep, so the ward let the player rest.
        assertNull(sleep.getResultStatus());
        assertEquals("The ward candle lets you rest.", lastTold());
        level().m_46597_(AT, Blocks.f_50016_.m_49966_());
        // The ward must vanish as soon as the block is removed, with no tick in between.
        assertFalse(warded(1), "the ward outlived its candle");
    }

    @Test
    void theWardRadiusFollowsTheFlameAndABrokenCandleKeepsItsBurntTime() {
        place(ModBlocks.HUSH_WARD_CANDLE.get());
        use(Items.f_42409_);
        // The first flame reaches 2 blocks but not 3; each later item changes the flame, and the
        // radius follows it as the assertion messages state.
        assertTrue(warded(2));
        assertFalse(warded(3));
        use(Items.f_42053_);
        assertTrue(warded(3), "soul fire widens the ward");
        use(Items.f_42451_);
        assertFalse(warded(2), "beacon fuel narrows the ward");
        level().m_46597_(AT, Blocks.f_50016_.m_49966_());

        place(ModBlocks.HUSH_WARD_CANDLE.get());
        use(Items.f_42409_);
        // Burns for 40 ticks, then breaks the candle through the block's player-destroy hook
        // before replacing and relighting it.
        tick(40);
        BlockState lit = level().m_8055_(AT);
        lit.m_60734_().m_5707_(level(), AT, lit, player());
        level().m_46597_(AT, Blocks.f_50016_.m_49966_());
        place(ModBlocks.HUSH_WARD_CANDLE.get());
        use(Items.f_42409_);
        // With a 24000-tick lifetime, at most 23960 = 24000 − 40 remaining shows the 40 burnt
        // ticks carried over to the relit candle.
        assertTrue(HushWardRegistry.getRemainingTicks(level(), AT, 24000) <= 23960,
                "the relit candle keeps its burnt time: " + HushWardRegistry.getRemainingTicks(level(), AT, 24000));
    }

    @Test
    void aWardBrokenAfterTheRadiusShrankNoLongerProtects() throws IOException {
        // The test edits the common config file on disk and ticks once so the change is read; the
        // finally block writes the original text back.
        Path common = runDir().resolve("config/thehush-common.toml");
        String config = Files.readString(common);
        BlockPos other = AT.m_7918_(0, 0, 48);
        try {
            Files.writeString(common, config.replaceFirst("wardRadius = 2", "wardRadius = 5"));
            tick(1);
            // A second lit candle, 48 blocks away along z and set straight into the world, stays
            // in place while AT's candle is lit, the radius is changed and the candle is removed.
            level().m_46597_(other, ModBlocks.HUSH_WARD_CANDLE.get().m_49966_().m_61124_(HushWardCandleBlock.LIT, true));
            place(ModBlocks.HUSH_WARD_CANDLE.get());
            use(Items.f_42409_);
            // The candle was lit at radius 5 and the radius is now cut to 1, so removing it has to
            // clear a ward whose radius no longer matches the config.
            Files.writeString(common, config.replaceFirst("wardRadius = 2", "wardRadius = 1"));
            tick(1);
            assertTrue(warded(1));
            level().m_46597_(AT, Blocks.f_50016_.m_49966_());
            assertFalse(warded(1), "the ward outlived its candle");
        } finally {
            level().m_46597_(other, Blocks.f_50016_.m_49966_());
            Files.writeString(common, config);
            tick(1);
        }
    }

    @Test
    void aFlameSwitchRestartsTheCountdownWithTheNewFlamesLifetime() throws IOException {
        Path common = runDir().resolve("config/thehush-common.toml");
        String config = Files.readString(common);
        try {
            // Worked numbers: with a 1200-tick lifetime the first flame burns 1000 ticks, leaving
            // 200. If the switch kept that countdown, the ward would be gone by the 250-tick
            // check. A restart with 360 ticks keeps it at 250 and ends it before 400.
            Files.writeString(common, config.replaceFirst("wardLifetimeTicks = 24000", "wardLifetimeTicks = 1200"));
            tick(1);
            place(ModBlocks.HUSH_WARD_CANDLE.get());
            use(Items.f_42409_);
            tick(1000);
            use(Items.f_42053_);
            tick(250);
            assertTrue(warded(1), "the soul fire went out before its 360 ticks");
            tick(150);
            assertFalse(warded(1), "the soul fire outlived its 360 ticks");
        } finally {
            Files.writeString(common, config);
            tick(1);
        }
    }

    @Test
    void allSevenCassettesPlayAndEject() {
        ServerPlayer p = player();
        // The played-cassettes mask is saved and cleared so the run starts from zero; the finally
        // block puts the saved value back.
        int before = p.getPersistentData().m_128451_("thehush:played_cassettes");
        p.getPersistentData().m_128473_("thehush:played_cassettes");
        place(ModBlocks.CASSETTE_PLAYER.get());
        List<Item> tapes = List.of(ModItems.CASSETTE_1.get(), ModItems.CASSETTE_2.get(), ModItems.CASSETTE_3.get(),
                ModItems.CASSETTE_4.get(), ModItems.CASSETTE_5.get(), ModItems.CASSETTE_6.get(), ModItems.CASSETTE_7.get());
        try {
            for (Item tape : tapes) {
                Minecraft.m_91087_().calls.clear();
                use(tape);
                assertTrue(level().m_8055_(AT).m_61143_(CassettePlayerBlock.HAS_CASSETTE));
                // Sixty ticks are allowed for the cassette sound to reach the client before
                // checking.
                tick(60);
                assertTrue(Minecraft.m_91087_().calls.stream().anyMatch(c -> c.startsWith("sound play thehush:cassette")),
                        "nothing played for " + tape);
                // An empty-hand use ejects the tape, and 40 ticks are allowed before the state is
                // checked.
                use(null);
                tick(40);
                assertFalse(level().m_8055_(AT).m_61143_(CassettePlayerBlock.HAS_CASSETTE), "not ejected");
            }
            // 0x7F sets the seven low bits, one per cassette, so all seven tapes must have been
            // recorded.
            assertEquals(0x7F, player().getPersistentData().m_128451_("thehush:played_cassettes"));
            tick(6);
            assertTrue(HushAdvancements.isGranted(player(), "cassette_archivist"));
        } finally {
            player().getPersistentData().m_128405_("thehush:played_cassettes", before);
            AdvancementTest.revoke("cassette_archivist");
            AdvancementTest.revoke("voices_of_the_past");
            // Removes the pocket watch and the first cassette from the inventory so later item
            // counts start clean.
            AdvancementTest.take(ModItems.POCKET_WATCH.get());
            AdvancementTest.take(ModItems.CASSETTE_1.get());
        }
    }

    @Test
    void steppingIntoAShadowTripwireAlertsANearbyHushOnce() {
        place(ModBlocks.HUSH_SHADOW_TRIPWIRE.get());
        assertEquals(1, run("/hushdebug spawn 8"));
        // Takes the first live Hush that is not an illusion, and its attention is then set to 0 so
        // any rise comes from the tripwire.
        HushEntity hush = HushEntity.getActiveHushes().stream().filter(h -> h.m_6084_() && !h.isIllusion()).findFirst().orElseThrow();
        hush.setAttentionLevel(0);
        // z = 0.5 puts the player inside AT's cell, where the tripwire is.
        player().m_6021_(6500.5, 64, 0.5);
        tick(1);
        int heard = hush.getAttentionLevel();
        assertTrue(heard > 0, "the Hush heard nothing");
        tick(1);
        // A second tick while still standing in the tripwire must not raise attention again, so
        // the alert fires once.
        assertEquals(heard, hush.getAttentionLevel());
    }

    @Test
    void anIllusionBlockDissolvesWhenTouched() {
        place(ModBlocks.ILLUSION_BLOCK.get());
        use(null);
        // The touched illusion must be gone at once, before any tick.
        assertTrue(level().m_8055_(AT).m_60795_());
        tick(6);
        assertTrue(HushAdvancements.isGranted(player(), "false_vein"));
        AdvancementTest.revoke("false_vein");
        AdvancementTest.revoke("first_encounter");
    }

    @Test
    void aShadowEpigraphIsReadableOnlyToTheShaken() {
        place(ModBlocks.SHADOW_EPIGRAPH.get());
        use(null);
        // comeBack leaves sanity at 100, so at this point the player only gets the faint line.
        assertEquals("Faint scratches, too worn to read.", lastTold());
        run("/hushdebug sanity 30");
        use(null);
        // At sanity 30 the epigraph must give one of these five lines.
        assertTrue(List.of("The walls remember your name.", "It was here before the stone.", "Do not look back when it is quiet.",
                "Light is a promise it does not keep.", "Every tunnel leads to it.").contains(lastTold()), lastTold());
    }
}
