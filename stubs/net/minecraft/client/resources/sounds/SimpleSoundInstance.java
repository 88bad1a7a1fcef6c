// Stand-in for the host (a plain sound to play): fixed values given at creation.
package net.minecraft.client.resources.sounds;

import net.minecraft.client.sounds.SoundManager;
import net.minecraft.client.sounds.WeighedSoundEvents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;

public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final SoundSource source;
    private final float volume;
    private final float pitch;
    private final boolean looping;
    private final int delay;
    private final Attenuation attenuation;
    private final double x, y, z;
    private final boolean relative;
    private WeighedSoundEvents events;

    /**
     * The random source is not kept, unlike the game's sound instance, which holds it and uses it
     * to pick one sound of the event when the sound is resolved.
     */
    public SimpleSoundInstance(ResourceLocation location, SoundSource source, float volume, float pitch, RandomSource random,
                               boolean looping, int delay, Attenuation attenuation, double x, double y, double z, boolean relative) {
        this.location = location;
        this.source = source;
        this.volume = volume;
        this.pitch = pitch;
        this.looping = looping;
        this.delay = delay;
        this.attenuation = attenuation;
        this.x = x;
        this.y = y;
        this.z = z;
        this.relative = relative;
    }

    public static SimpleSoundInstance m_119752_(SoundEvent sound, float pitch) {
        return m_119755_(sound, pitch, 0.25f);
    }

    public static SimpleSoundInstance m_119755_(SoundEvent sound, float pitch, float volume) {
        return new SimpleSoundInstance(sound.m_11660_(), SoundSource.MASTER, volume, pitch, RandomSource.m_216327_(),
                false, 0, Attenuation.NONE, 0, 0, 0, true);
    }

    @Override public ResourceLocation m_7904_() { return location; }
    @Override public SoundSource m_8070_() { return source; }
    @Override public boolean m_7775_() { return looping; }
    @Override public boolean m_7796_() { return relative; }
    @Override public int m_7766_() { return delay; }
    @Override public float m_7769_() { return volume; }
    @Override public float m_7783_() { return pitch; }
    @Override public double m_7772_() { return x; }
    @Override public double m_7780_() { return y; }
    @Override public double m_7778_() { return z; }
    @Override public Attenuation m_7438_() { return attenuation; }

    @Override
    public WeighedSoundEvents m_6775_(SoundManager manager) {
        // The manager argument is ignored and a one-sound event is always made from the location,
        // so this never gives null; the game looks the location up in the manager and gives null
        // for an unknown one.
        if (events == null) events = new WeighedSoundEvents(location);
        return events;
    }

    @Override
    public Sound m_5891_() {
        return events == null ? null : events.getSound();
    }
}
