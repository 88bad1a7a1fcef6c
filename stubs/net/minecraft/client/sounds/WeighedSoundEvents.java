// Stand-in for the host (the sounds behind one sound event id): one sound, the id itself.
package net.minecraft.client.sounds;

import net.minecraft.client.resources.sounds.Sound;
import net.minecraft.resources.ResourceLocation;

public class WeighedSoundEvents {
    private final Sound sound;

    public WeighedSoundEvents(ResourceLocation location) {
        this.sound = new Sound(location);
    }

    public Sound getSound() {
        return sound;
    }
}
