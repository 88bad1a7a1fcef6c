/*
 * Checks that mod state survives a stop and restart of the example server, running each start in a
 * child JVM on the same temporary run folder. A test calls start once per phase: start launches
 * this class's main with the folder and a phase name, waits for it, and parses the "seen key
 * value" lines it prints into a map. main performs the actions of its phase, prints what it
 * observes, stops the server and exits with status 0. The later phase reads what the earlier one
 * left in the folder, and the test compares the two maps.
 */
package com.selranor.thehush;

import static org.junit.jupiter.api.Assertions.*;

import com.selranor.thehush.block.HushSilenceAltarBlock;
import com.selranor.thehush.block.HushWardCandleBlock;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.system.HushSanityManager;
import com.selranor.thehush.system.HushWardRegistry;
import com.selranor.thehush.system.ritual.HushRitualInstance;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.worldgen.HushNestSavedData;

import host.HushExample;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A user stops the example and starts it again on the same run folder: each start is its own JVM, as it would be. */
class RestartTest {
    /**
     * Fixed positions let a later start find the candle, altar and sign with no state of its own.
     */
    private static final BlockPos CANDLE = new BlockPos(40, 64, 0);
    private static final BlockPos ALTAR = new BlockPos(0, 64, 6);
    private static final BlockPos SIGN = new BlockPos(3, 64, 0);

    @Test
    void aLitCandleANestAndARunningRitualAreThereAfterARestartWithTheGifts(@TempDir Path run) throws Exception {
        Map<String, String> first = start(run, "first");
        // main prints 0 when no ritual instance exists at the altar, so anything else means the
        // pocket watch started one.
        assertNotEquals("0", first.get("remaining"), "no ritual began");
        // The nest value ends in true only when the block at offset (0, -1, -2) from the first
        // recorded nest is the block type main checks for.
        assertTrue(first.get("nest").endsWith(" true"), "no nest: " + first);
        Map<String, String> second = start(run, "second");
        assertEquals("true", second.get("lit"), "the lit candle is gone");
        assertEquals("true", second.get("warded"), "the ward registry forgot the candle");
        assertEquals(first.get("nest"), second.get("nest"), "the nest's chest is gone");
        assertEquals("true", second.get("altar"), "the altar is gone");
        // Neither start ticks between these readings: the first prints time after its last tick,
        // the second right after starting.
        assertEquals(first.get("time"), second.get("time"), "the clock began again");
        assertEquals(first.get("remaining"), second.get("remaining"), "the ritual is gone");
        // The second start runs 41 ticks between reading remaining and later, so a smaller later
        // value shows the restored ritual still counting down.
        assertTrue(Integer.parseInt(second.get("later")) < Integer.parseInt(second.get("remaining")), "the ritual stopped");
        // "1 1" means one codex and one lens in total, so the second login added neither.
        assertEquals("1 1", second.get("gifts"), "codex and lens, once");
        // 40 is the sanity set at the end of the first start, after its time and remaining were
        // printed.
        assertEquals("40.0", second.get("sanity"));
    }

    @Test
    void aHushThatStalkedThePlayerIsThereAfterARestartAsItWasSaved(@TempDir Path run) throws Exception {
        Map<String, String> first = start(run, "hush");
        assertTrue(first.get("hush").contains("StalkTarget="), "no stalk target: " + first);
        Map<String, String> second = start(run, "hush again");
        assertEquals("1", second.get("locate"));
        // The whole printed line must match: id, position and the tag the Hush would save. If
        // several Hushes are in range, only the last printed one is compared, because repeated
        // keys overwrite each other in the map.
        assertEquals(first.get("hush"), second.get("hush"));
    }

    @Test
    void aSignScribbledJustBeforeTheStopHasItsOwnTextAfterARestart(@TempDir Path run) throws Exception {
        assertEquals("true", start(run, "sign").get("scribbled"));
        assertEquals("home", start(run, "sign again").get("sign"));
    }

    private static Map<String, String> start(Path run, String part) throws Exception {
        File log = run.resolve(part + ".log").toFile();
        // Uses the same java binary and class path as the test JVM, with this class as the main
        // class; output and errors go together into one log file per phase.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), RestartTest.class.getName(), run.toString(), part)
                .redirectErrorStream(true).redirectOutput(log).start();
        // A child still running after 60 s is killed. The next waitFor then returns its exit
        // status, and the log text becomes the failure message.
        if (!p.waitFor(60, TimeUnit.SECONDS)) p.destroyForcibly();
        String out = Files.readString(log.toPath());
        assertEquals(0, p.waitFor(), out);
        Map<String, String> seen = new HashMap<>();
        // The key is the second word and the value is everything after the space that follows it,
        // so "seen time 1234" stores "1234" under time. A line with no space after the key makes
        // indexOf return -1, and the whole line becomes the value.
        for (String line : out.split("\n")) if (line.startsWith("seen ")) seen.put(line.split(" ")[1], line.substring(line.indexOf(' ', 5) + 1));
        return seen;
    }

    /** One start of the example on the run folder: what the player does, what is seen, then the stop. */
    public static void main(String[] args) {
        MinecraftServer server = HushExample.start(Path.of(args[0]));
        ServerLevel level = server.m_129783_();
        ServerPlayer player = HushExample.player(server);
        // Both "hush" and "hush again" take this branch; only the first spawns, the second only
        // looks.
        if (args[1].startsWith("hush")) {
            if (args[1].equals("hush")) {
                HushExample.command(server, "/hushdebug spawn 8");
                // Forty ticks pass before the Hush is printed, and the test expects a StalkTarget
                // entry in its saved tag.
                for (int i = 0; i < 40; i++) HushExample.tick(server);
            } else {
                System.out.println("seen locate " + HushExample.command(server, "/hushdebug locate"));
            }
            // Prints each Hush within 64 blocks of the player's bounding box.
            for (HushEntity hush : level.m_6443_(HushEntity.class, player.m_20191_().m_82400_(64), h -> true)) {
                System.out.println("seen hush " + hush.m_20148_() + " " + hush.m_20182_() + " " + hush.m_20240_(new CompoundTag()));
            }
            HushExample.stop(server);
            // Exiting here ends the child with status 0, which start asserts.
            System.exit(0);
        }
        if (args[1].startsWith("sign")) {
            if (args[1].equals("sign")) {
                player.m_6021_(0.5, 64, 0.5);
                level.m_46597_(SIGN, Blocks.f_50095_.m_49966_());
                ((SignBlockEntity) level.m_7702_(SIGN)).m_276956_(sign(level).m_276913_(0, Component.m_237113_("home")), true);
                HushExample.command(server, "/hushdebug sanity 10");
                HushExample.command(server, "/hushdebug memory set routine 60");
                for (int i = 0; i < 400 && sign(level).m_276945_(0, false).getString().equals("home"); i++) HushExample.tick(server);
                System.out.println("seen scribbled " + !sign(level).m_276945_(0, false).getString().equals("home"));
            } else {
                System.out.println("seen sign " + sign(level).m_276945_(0, false).getString());
            }
            HushExample.stop(server);
            System.exit(0);
        }
        if (args[1].equals("first")) {
            player.m_150109_().f_35977_ = 8; // the gifts went to the first slots
            level.m_46597_(CANDLE, ModBlocks.HUSH_WARD_CANDLE.get().m_49966_());
            // Uses the held item on the candle; the second start expects the candle to be lit and
            // registered as a ward.
            use(player, Items.f_42409_, CANDLE);

            // The nest command is run from 60 blocks west and 10 blocks lower, with the player
            // briefly in creative and then back in survival.
            player.f_8941_.m_143473_(GameType.CREATIVE);
            player.m_6021_(-60.5, 54, 0.5);
            HushExample.command(server, "/hushdebug nest legacy");
            player.f_8941_.m_143473_(GameType.SURVIVAL);

            String[] gate = {"first_encounter", "still_listening", "nest_discovered"};
            while (server.m_129921_() < 200) HushExample.tick(server);
            for (String path : gate) HushAdvancements.grant(player, path);
            for (int i = 0; i < 100 && !Arrays.stream(gate).allMatch(g -> HushAdvancements.isGranted(player, g)); i++) HushExample.tick(server);
            // 0b111 sets all three cassette bits, which the altar requires before a relic starts
            // the ritual.
            player.getPersistentData().m_128405_("thehush:played_cassettes", 0b111);
            level.m_46597_(ALTAR, ModBlocks.SILENCE_ALTAR.get().m_49966_());
            player.m_6021_(0.5, 64, 2.5);
            use(player, ModItems.POCKET_WATCH.get(), ALTAR);
            // The ritual runs 41 ticks before remaining and time are printed.
            for (int i = 0; i < 41; i++) HushExample.tick(server);
            System.out.println("seen remaining " + (ritual(level) == null ? 0 : ritual(level).remainingTicks));
            System.out.println("seen time " + level.m_46467_());
            // Set after the printed values, this is the sanity the second start must read back.
            HushExample.command(server, "/hushdebug sanity 40");
        } else {
            System.out.println("seen time " + level.m_46467_());
            System.out.println("seen sanity " + HushSanityManager.getSanityForPlayer(player));
            BlockState candle = level.m_8055_(CANDLE), altar = level.m_8055_(ALTAR);
            System.out.println("seen lit " + (candle.m_60713_(ModBlocks.HUSH_WARD_CANDLE.get()) && candle.m_61143_(HushWardCandleBlock.LIT)));
            // Asks about the block beside the candle, so it tests the restored ward's coverage
            // rather than the candle position alone.
            System.out.println("seen warded " + HushWardRegistry.isInsideWard(level, CANDLE.m_122029_()));
            System.out.println("seen altar " + (altar.m_60713_(ModBlocks.SILENCE_ALTAR.get()) && altar.m_61143_(HushSilenceAltarBlock.ACTIVE)));
            System.out.println("seen remaining " + (ritual(level) == null ? 0 : ritual(level).remainingTicks));
            for (int i = 0; i < 41; i++) HushExample.tick(server);
            System.out.println("seen later " + (ritual(level) == null ? 0 : ritual(level).remainingTicks));
            System.out.println("seen gifts " + count(player, ModItems.EXPLORERS_CODEX.get()) + " " + count(player, ModItems.SPIRIT_LENS.get()));
        }
        // Takes the first nest recorded for this dimension, or the zero position when there is
        // none.
        BlockPos nest = HushNestSavedData.get(level).getNests(level.m_46472_()).stream().findFirst().orElse(BlockPos.f_121853_);
        System.out.println("seen nest " + nest + " " + level.m_8055_(nest.m_7918_(0, -1, -2)).m_60713_(Blocks.f_50087_));
        // Only the hush phases skip this despawn, so only they can carry Hushes into the stopped
        // world.
        HushExample.command(server, "/hushdebug despawn all");
        HushExample.stop(server);
        System.exit(0);
    }

    private static void use(ServerPlayer player, Item held, BlockPos pos) {
        player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(held));
        BlockState state = player.m_284548_().m_8055_(pos);
        // Calls the block's use method directly, with a hit on the top face at the block's center.
        state.m_60734_().m_6227_(state, player.m_284548_(), pos, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
    }

    private static SignText sign(ServerLevel level) {
        return ((SignBlockEntity) level.m_7702_(SIGN)).m_277142_();
    }

    private static HushRitualInstance ritual(ServerLevel level) {
        return HushWorldEvents.getInstance().getRitualManager().getInstance(GlobalPos.m_122643_(level.m_46472_(), ALTAR));
    }

    private static int count(ServerPlayer player, Item item) {
        int n = 0;
        // Counts matching stacks in every slot by their size.
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) if (player.m_150109_().m_8020_(i).m_150930_(item)) n += player.m_150109_().m_8020_(i).m_41613_();
        return n;
    }
}
