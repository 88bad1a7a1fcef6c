/*
 * Checks what the client draws and plays by ticking the test server and reading MC.calls, a list
 * of strings recording render, fog, GUI, particle and sound calls. framesOf clears that list,
 * ticks, and returns a copy; mostFillVertices and thickFog then scan the copies. restore resets a
 * client flag, the current screen, sanity and attention after each test, so the next one starts
 * calm.
 */
package com.selranor.thehush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selranor.thehush.entity.DoppelgangerEntity;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.system.HushFakeUiManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class ClientTest {
    private static final Minecraft MC = Minecraft.m_91087_();

    @AfterEach
    void restore() {
        MC.f_91066_.f_92063_ = false;
        MC.m_91152_(null);
        HushTestServer.run("/hushdebug sanity 100");
        HushTestServer.run("/hushdebug attention 0");
        HushTestServer.tick(1);
    }

    /**
     * The list is cleared first, so the copy holds only the calls made during these ticks.
     */
    private static List<String> framesOf(int ticks) {
        MC.calls.clear();
        HushTestServer.tick(ticks);
        // The copy is taken while holding the list's lock, so the caller gets a fixed snapshot.
        synchronized (MC.calls) {
            return new ArrayList<>(MC.calls);
        }
    }

    /**
     * Returns the largest vertex count among position-colour quad draws, or 0 when there are none;
     * for example, "draw QUADS position_color 24 vertices" gives 24. A bigger value means a larger
     * filled overlay.
     */
    private static int mostFillVertices(List<String> calls) {
        Pattern fill = Pattern.compile("draw QUADS position_color (\\d+) vertices");
        int most = 0;
        for (String c : calls) {
            Matcher m = fill.matcher(c);
            if (m.matches()) most = Math.max(most, Integer.parseInt(m.group(1)));
        }
        return most;
    }

    private static boolean thickFog(String call) {
        // Any far-fog value other than the calm 192.0 counts as thick fog.
        return call.startsWith("fog far ") && !call.equals("fog far 192.0");
    }

    @Test
    void lowSanityShowsMeterVignetteFogAndHeartbeat() throws InterruptedException {
        List<String> calm = framesOf(2);
        assertTrue(calm.stream().anyMatch(c -> c.startsWith("gui blit thehush:textures/gui/sanity_meter.png")), calm.toString());
        // The calm frames set the baseline: the meter is drawn and the fog sits at 192.0.
        assertTrue(calm.contains("fog far 192.0"), calm.toString());

        assertEquals(1, HushTestServer.run("/hushdebug sanity 10"));
        List<String> frightened = framesOf(60);
        // the fog breathes with the wall clock, down to nothing for about 0.7 s of each 10.5 s
        for (int i = 0; i < 30 && frightened.stream().noneMatch(ClientTest::thickFog); i++) {
            // Up to 30 extra single-tick frames with 50 ms sleeps give about 1.5 s more wall time,
            // on top of the 60 ticks already collected.
            Thread.sleep(50);
            frightened.addAll(framesOf(1));
        }
        // the beat keeps the client's own countdown, which the server's 20-tick updates can restart
        for (int i = 0; i < 60 && frightened.stream().noneMatch(c -> c.startsWith("sound play thehush:hush_heartbeat")); i++) {
            // Up to 60 more single ticks are allowed for the heartbeat sound.
            frightened.addAll(framesOf(1));
        }
        assertTrue(frightened.stream().anyMatch(c -> c.startsWith("gui blit thehush:textures/gui/sanity_meter.png")));
        // The vignette shows up as a larger quad fill than anything drawn in the calm frames.
        assertTrue(mostFillVertices(frightened) > mostFillVertices(calm), "vignette");
        assertTrue(frightened.stream().anyMatch(ClientTest::thickFog), "fog");
        assertTrue(frightened.stream().anyMatch(c -> c.startsWith("sound play thehush:hush_heartbeat")), "heartbeat");
    }

    @Test
    void theFakeTerminalsTextIsDrawnOverItsBackdrop() {
        // The finally block ticks 30, matching the 30 passed here, so the screen has ended before
        // the next test.
        HushFakeUiManager.sendMetaScreen(HushTestServer.player(), (byte) 0, 30);
        try {
            List<String> frame = framesOf(1);
            // If the text is never drawn, orElseThrow fails the test.
            int text = frame.indexOf(frame.stream().filter(c -> c.startsWith("gui text Connection Lost")).findFirst().orElseThrow());
            // Between the text draw and the depth-mask reset there must be no quad fill, so
            // nothing is painted over the text; a missing depth-mask entry makes subList throw.
            List<String> after = frame.subList(text, frame.indexOf("render depthMask true"));
            assertEquals(0, mostFillVertices(after), frame.toString());
        } finally {
            HushTestServer.tick(30);
        }
    }

    @Test
    void tooltipsHoldTheItemsAndTheModsLines() {
        List<Component> lines = MC.tooltip(new ItemStack(ModBlocks.HUSH_WARD_CANDLE.get()));
        assertTrue(lines.size() >= 3, lines.toString());
        assertEquals("Ward Candle", lines.get(0).getString());
        // Lines after the name must be translated, so none may start with the raw block.thehush.
        // key prefix.
        assertTrue(lines.stream().skip(1).noneMatch(l -> l.getString().startsWith("block.thehush.")), "untranslated line");
        List<Component> tape = MC.tooltip(new ItemStack(ModItems.CASSETTE_1.get()));
        assertTrue(tape.stream().anyMatch(l -> l.getString().equals("Play it in a cassette player.")), tape.toString());
    }

    @Test
    void theHushTheDoppelgangerAndTheFourBlockEntitiesAreRenderedNearThePlayer() {
        HushTestServer.calm();
        ServerPlayer p = HushTestServer.player();
        List<BlockPos> placed = new ArrayList<>();
        try {
            for (var block : List.of(ModBlocks.CASSETTE_PLAYER, ModBlocks.HUSH_WARD_CANDLE, ModBlocks.HUSH_SHADOW_TRIPWIRE, ModBlocks.SILENCE_ALTAR)) {
                // Blocks go at x offsets −3, −5, −7 and −9 and z −3 from the player: near enough
                // to render and never on the same cell.
                BlockPos at = p.m_20183_().m_7918_(-3 - 2 * placed.size(), 0, -3);
                HushTestServer.level().m_46597_(at, block.get().m_49966_());
                placed.add(at);
            }
            assertEquals(1, HushTestServer.run("/hushdebug spawn 8"));
            assertEquals(1, HushTestServer.run("/hushdebug paranoia doppelganger"));
            HushEntity hush = HushEntity.getActiveHushes().stream().filter(h -> h.m_6084_() && !h.isIllusion()).findFirst().orElseThrow();
            Entity doppel = HushTestServer.level().hostEntities().stream().filter(e -> e instanceof DoppelgangerEntity)
                    .max(Comparator.comparingInt(Entity::m_19879_)).orElseThrow();
            List<String> frame = framesOf(1);
            // The Hush must go through the geo renderer with a thehush model, and the doppelganger
            // through the ordinary entity renderer.
            for (String drawn : List.of("render geo entity " + hush.m_19879_() + " model thehush:", "render entity " + doppel.m_19879_() + " ")) {
                assertTrue(frame.stream().anyMatch(c -> c.startsWith(drawn)), drawn + " not in " + frame);
            }
            for (String be : List.of("CassettePlayer", "HushWardCandle", "HushShadowTripwire", "HushSilenceAltar")) {
                assertTrue(frame.stream().anyMatch(c -> c.startsWith("render geo block " + be + "BlockEntity model ")), be);
            }
        } finally {
            // Removes every placed block and every doppelganger, including ones from earlier runs,
            // before calming the world again.
            for (BlockPos at : placed) HushTestServer.level().m_46597_(at, Blocks.f_50016_.m_49966_());
            for (Entity e : HushTestServer.level().hostEntities()) if (e instanceof DoppelgangerEntity) e.m_146870_();
            HushTestServer.calm();
        }
    }
}
