/*
 * Encodes each network message with its static encode, decodes the bytes with its static decode,
 * and compares every instance field of the original and the copy through reflection. samples holds
 * one instance of each of 17 message classes, and the test adds the branches where an optional
 * field is left out. Fields come from getDeclaredFields, so a field added to a message is compared
 * without changing the test, though inherited fields are not compared.
 */
package com.selranor.thehush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selranor.thehush.network.CassetteSoundPacket;
import com.selranor.thehush.network.HushAcousticVacuumPacket;
import com.selranor.thehush.network.HushCameraShakePacket;
import com.selranor.thehush.network.HushClientStatusPacket;
import com.selranor.thehush.network.HushFakeChatPacket;
import com.selranor.thehush.network.HushFakeMessagePacket;
import com.selranor.thehush.network.HushFakePlayerPacket;
import com.selranor.thehush.network.HushMetaScreenPacket;
import com.selranor.thehush.network.HushOpenPagePacket;
import com.selranor.thehush.network.HushParanoiaPacket;
import com.selranor.thehush.network.HushRitualSoundPacket;
import com.selranor.thehush.network.HushRitualStatePacket;
import com.selranor.thehush.network.HushSkillCheckPacket;
import com.selranor.thehush.network.HushSkillCheckResultPacket;
import com.selranor.thehush.network.HushSpiritLensFlashPacket;
import com.selranor.thehush.network.HushTinnitusPacket;
import com.selranor.thehush.network.HushVoiceImpulsePacket;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

import org.junit.jupiter.api.Test;

class PacketRoundTripTest {

    /** One message of each of the 17 kinds, every field set to a distinct non-default value. */
    static List<Object> samples() {
        // The position uses negative y and z, so a sign lost in encoding would show up as a
        // mismatch.
        BlockPos pos = new BlockPos(2100, -7, -2300);
        return List.of(
                new HushParanoiaPacket(63, 27, 41.5f, (byte) 3),
                new HushFakePlayerPacket(UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e"), "Herobrine_2"),
                new HushOpenPagePacket(7, 0x2A5, false),
                new HushFakeMessagePacket("You left the door open.", 140),
                new CassetteSoundPacket(pos, CassetteSoundPacket.Action.START_TRACK, new ResourceLocation("thehush", "cassette_track_3")),
                new HushAcousticVacuumPacket(95),
                new HushRitualStatePacket(1, 3, 1234, pos, new int[]{40, 0, 100, 7}, 66, 2),
                new HushRitualSoundPacket(pos, HushRitualSoundPacket.Action.STOP_AMBIENT, 4),
                new HushMetaScreenPacket((byte) 5, 77),
                new HushSpiritLensFlashPacket(),
                new HushFakeChatPacket("Steve", "behind you"),
                new HushCameraShakePacket(33),
                new HushClientStatusPacket(true, false, true, false, false, true, true),
                new HushSkillCheckPacket(901, (byte) 2, 9_876_543_210L, (short) 45, (byte) 30, (byte) 20, (byte) 6, -123456),
                new HushSkillCheckResultPacket(901, 88_001),
                new HushTinnitusPacket(160),
                new HushVoiceImpulsePacket(0.675f));
    }

    @Test
    void everyMessageDecodesToTheFieldsItWasEncodedWith() throws Exception {
        // Copied into an ArrayList because the list from List.of cannot take the two extra
        // messages.
        List<Object> all = new java.util.ArrayList<>(samples());
        // The optional fields' other branch: no sound id after STOP, the default phase.
        all.add(new CassetteSoundPacket(new BlockPos(-2999, 300, 2001), CassetteSoundPacket.Action.STOP));
        all.add(new HushRitualSoundPacket(new BlockPos(2001, 70, 2001), HushRitualSoundPacket.Action.START_AMBIENT));
        for (Object msg : all) {
            Class<?> type = msg.getClass();
            // encode is looked up as a static method taking the message and the buffer, and decode
            // as a static method taking the buffer. Passing null to invoke works only because both
            // methods are static.
            Method encode = type.getMethod("encode", type, FriendlyByteBuf.class);
            Method decode = type.getMethod("decode", FriendlyByteBuf.class);
            ByteBuf raw = Unpooled.buffer();
            FriendlyByteBuf buf = new FriendlyByteBuf(raw);
            encode.invoke(null, msg, buf);
            Object back = decode.invoke(null, buf);
            String name = type.getSimpleName();
            // A decoder that reads fewer bytes than the encoder wrote leaves readable bytes behind
            // and fails here, even when every field matches.
            assertEquals(0, raw.readableBytes(), name + " left bytes unread");
            for (Field f : type.getDeclaredFields()) {
                // Static fields are skipped. Each remaining field is made accessible because the
                // messages may keep their fields private.
                if (Modifier.isStatic(f.getModifiers())) continue;
                f.setAccessible(true);
                Object a = f.get(msg);
                Object b = f.get(back);
                // Wrapping both values in one-element arrays lets deepEquals compare arrays, such
                // as the ritual state's int[], by content. Other values are compared with equals,
                // and a null on both sides counts as equal.
                assertTrue(Arrays.deepEquals(new Object[]{a}, new Object[]{b}), name + "." + f.getName() + ": " + a + " != " + b);
            }
        }
    }
}
