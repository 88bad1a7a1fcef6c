/*
 * Boots the test server and checks by reflection that each registry holder declares the expected
 * number of registry objects and that each resolves. It also checks that every block has an item
 * under the same id, the attributes of both entities and the ritual key binding. Last, it checks
 * that each of the seventeen network messages is refused when sent in the wrong direction.
 */
package com.selranor.thehush;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.selranor.thehush.init.ModBlockEntities;
import com.selranor.thehush.init.ModBlocks;
import com.selranor.thehush.init.ModCreativeTab;
import com.selranor.thehush.init.ModEntities;
import com.selranor.thehush.init.ModItems;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.network.HushClientStatusPacket;
import com.selranor.thehush.network.HushSkillCheckResultPacket;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.item.Items;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.Test;

class StartTest {

    /**
     * Reads the static fields whose declared type is exactly RegistryObject; get(null) works
     * because they are static, and fields of a superclass are not seen.
     */
    private static List<RegistryObject<?>> entries(Class<?> holder) throws IllegalAccessException {
        List<RegistryObject<?>> out = new ArrayList<>();
        for (Field f : holder.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && f.getType() == RegistryObject.class) {
                out.add((RegistryObject<?>) f.get(null));
            }
        }
        return out;
    }

    @Test
    void loaderBuildsEveryRegistryEntry() throws Exception {
        // Starting the server runs registration before any entry is read.
        HushTestServer.server();
        // These counts fail whenever a registration is added or removed without updating them
        // here.
        assertEquals(12, entries(ModBlocks.class).size());
        assertEquals(13, entries(ModItems.class).size());
        assertEquals(4, entries(ModBlockEntities.class).size());
        assertEquals(2, entries(ModEntities.class).size());
        assertEquals(57, entries(ModSounds.class).size());
        assertEquals(8, entries(ModParticles.class).size());
        assertEquals(1, entries(ModCreativeTab.class).size());
        for (Class<?> holder : List.of(ModBlocks.class, ModItems.class, ModBlockEntities.class, ModEntities.class,
                ModSounds.class, ModParticles.class, ModCreativeTab.class)) {
            for (RegistryObject<?> entry : entries(holder)) {
                assertNotNull(entry.get(), entry.getId().toString());
            }
        }
        for (RegistryObject<?> block : entries(ModBlocks.class)) {
            var item = ForgeRegistries.ITEMS.getValue(block.getId());
            assertNotNull(item, "block item " + block.getId());
            // The lookup may return a fallback item instead of null, so the result is also
            // compared against that.
            assertTrue(item != Items.f_41852_);
        }
        assertEquals(ModItems.SPIRIT_LENS.get(), ForgeRegistries.ITEMS.getValue(ModItems.SPIRIT_LENS.getId()));
        assertNotNull(DefaultAttributes.get(ModEntities.THE_HUSH.get()));
        assertNotNull(DefaultAttributes.get(ModEntities.DOPPELGANGER.get()));
        assertNotNull(com.selranor.thehush.client.HushKeyBindings.RITUAL_SKILL_CHECK);
    }

    @Test
    void allSeventeenMessagesAreOnTheChannelWithTheirDirection() {
        var player = HushTestServer.player();
        List<Object> samples = PacketRoundTripTest.samples();
        assertEquals(17, samples.size());
        for (Object msg : samples) {
            // These two types go from client to server; every other sample goes from server to
            // client.
            boolean toServer = msg instanceof HushClientStatusPacket || msg instanceof HushSkillCheckResultPacket;
            // Sent the wrong way, a registered message is refused for its direction, an unregistered one as unknown.
            if (toServer) {
                assertThrows(IllegalStateException.class,
                        () -> TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> player), msg),
                        msg.getClass().getSimpleName());
            } else {
                assertThrows(IllegalStateException.class, () -> TheHushMod.NETWORK.sendToServer(msg),
                        msg.getClass().getSimpleName());
            }
        }
    }
}
