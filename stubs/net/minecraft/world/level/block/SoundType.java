// Stand-in for the host (block sound type): the volume, pitch and sounds a block makes.
package net.minecraft.world.level.block;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

public class SoundType {
    public static final SoundType f_56736_ = new SoundType(1.0F, 1.0F, "wood");
    public static final SoundType f_56739_ = new SoundType(1.0F, 1.0F, "gravel");
    public static final SoundType f_56740_ = new SoundType(1.0F, 1.0F, "grass");
    public static final SoundType f_56742_ = new SoundType(1.0F, 1.0F, "stone");
    public static final SoundType f_56743_ = new SoundType(1.0F, 1.0F, "metal");
    public static final SoundType f_56745_ = new SoundType(1.0F, 1.0F, "glass");
    public static final SoundType f_56747_ = new SoundType(1.0F, 1.0F, "wool");
    public static final SoundType f_56718_ = new SoundType(1.0F, 1.0F, "lantern");
    public static final SoundType f_56725_ = new SoundType(1.0F, 1.0F, "sand");
    public static final SoundType f_56726_ = new SoundType(1.0F, 1.0F, "snow");
    public static final SoundType f_244244_ = new SoundType(1.0F, 1.0F, "cherry_wood");
    public static final SoundType f_154669_ = new SoundType(1.0F, 1.0F, "deepslate");
    public static final SoundType f_154672_ = new SoundType(1.0F, 1.0F, "deepslate_bricks");
    public static final SoundType f_154677_ = new SoundType(1.0F, 1.0F, "tuff");

    private final float volume, pitch;
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound, SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private SoundType(float volume, float pitch, String name) {
        this(volume, pitch, sound(name, "break"), sound(name, "step"), sound(name, "place"), sound(name, "hit"), sound(name, "fall"));
    }

    /**
     * Builds a fresh event named block.<name>.<kind>, where Minecraft's presets reuse its
     * registered SoundEvents.
     */
    private static SoundEvent sound(String name, String kind) {
        return SoundEvent.m_262824_(new ResourceLocation("minecraft", "block." + name + "." + kind));
    }

    public float m_56773_() { return volume; }
    public float m_56774_() { return pitch; }
    public SoundEvent m_56775_() { return breakSound; }
    public SoundEvent m_56776_() { return stepSound; }
    public SoundEvent m_56777_() { return placeSound; }
    public SoundEvent m_56778_() { return hitSound; }
    public SoundEvent m_56779_() { return fallSound; }
}
