// Stand-in for the host (sound engine): posts PlaySoundEvent, keeps the sounds playing and records each play (with its
// place, unless relative to the listener) and stop on Minecraft.calls; nothing is heard.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.resources.sounds.SoundInstance;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundSource;
import net.minecraftforge.client.event.sound.PlaySoundEvent;
import net.minecraftforge.common.MinecraftForge;

public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    /** Plays a sound after PlaySoundEvent listeners have had their say (a null sound is dropped). */
    public void m_120367_(SoundInstance original) {
        PlaySoundEvent event = new PlaySoundEvent(original);
        MinecraftForge.EVENT_BUS.post(event);
        SoundInstance sound = event.getSound();
        if (sound == null) {
            Minecraft.m_91087_().record("sound dropped " + original.m_7904_());
            return;
        }
        sound.m_6775_(this);
        playing.add(sound);
        Minecraft.m_91087_().record("sound play " + sound.m_7904_() + " " + sound.m_8070_()
                + " volume " + sound.m_7769_() + " pitch " + sound.m_7783_()
                + (sound.m_7796_() ? "" : String.format(" at %.1f,%.1f,%.1f", sound.m_7772_(), sound.m_7780_(), sound.m_7778_())));
    }

    public void m_120399_(SoundInstance sound) {
        if (playing.remove(sound)) {
            Minecraft.m_91087_().record("sound stop " + sound.m_7904_());
        }
    }

    public void m_120386_(ResourceLocation id, SoundSource source) {
        playing.removeIf(s -> (id == null || id.equals(s.m_7904_())) && (source == null || source == s.m_8070_()));
        Minecraft.m_91087_().record("sound stop " + id + " " + source);
    }
}
