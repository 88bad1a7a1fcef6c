// Stand-in for the host (client connection): the tab list the client knows, with the local player in it; player-list packets
// handed to it are recorded on Minecraft.calls; sounds, block updates and particles from the server go to the sound manager
// and the client level.
package net.minecraft.client.multiplayer;

import java.util.Random;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundBlockUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoRemovePacket;
import net.minecraft.network.protocol.game.ClientboundPlayerInfoUpdatePacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.util.RandomSource;

public class ClientPacketListener {
    private final Random random = new Random();

    public PlayerInfo m_104949_(UUID id) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91074_ != null && mc.f_91074_.m_20148_().equals(id)) return new PlayerInfo(mc.f_91074_.m_36316_());
        return null;
    }

    public void m_213565_(ClientboundPlayerInfoRemovePacket packet) {
        Minecraft.m_91087_().record("packet " + packet.getClass().getSimpleName());
    }

    public void m_214045_(ClientboundPlayerInfoUpdatePacket packet) {
        Minecraft.m_91087_().record("packet " + packet.getClass().getSimpleName());
    }

    /**
     * A packet from the server: a sound is played at its position, a block update changes this client's view of that
     * block, particles are added to the level (count 0: one, moving at speed along the spread; else count of them,
     * scattered by the spread, each moving at a random speed).
     */
    public void hostHandle(Packet<?> packet) {
        Minecraft mc = Minecraft.m_91087_();
        ClientLevel level = mc.f_91073_;
        if (level == null) return;
        if (packet instanceof ClientboundSoundPacket p) {
            mc.m_91106_().m_120367_(new SimpleSoundInstance(p.sound().m_203334_().m_11660_(), p.source(), p.volume(), p.pitch(),
                    RandomSource.m_216335_(p.seed()), false, 0, SoundInstance.Attenuation.LINEAR, p.x(), p.y(), p.z(), false));
        } else if (packet instanceof ClientboundBlockUpdatePacket p) {
            level.hostShowBlock(p.pos(), p.state());
        } else if (packet instanceof ClientboundLevelParticlesPacket p) {
            if (p.count() == 0) {
                level.m_6493_(p.particle(), p.force(), p.x(), p.y(), p.z(), p.speed() * p.dx(), p.speed() * p.dy(), p.speed() * p.dz());
            }
            for (int i = 0; i < p.count(); i++) {
                level.m_6493_(p.particle(), p.force(), p.x() + random.nextGaussian() * p.dx(), p.y() + random.nextGaussian() * p.dy(),
                        p.z() + random.nextGaussian() * p.dz(), random.nextGaussian() * p.speed(), random.nextGaussian() * p.speed(),
                        random.nextGaussian() * p.speed());
            }
        }
    }
}
