// Stand-in for the host (Minecraft): a status effect, known by its id.
package net.minecraft.world.effect;

public class MobEffect {
    private final String id;

    public MobEffect(String id) {
        this.id = id;
    }

    @Override
    public String toString() {
        return "minecraft:" + this.id;
    }
}
