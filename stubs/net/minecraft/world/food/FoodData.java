// Stand-in for the host (Minecraft): a player's hunger and saturation; nothing makes players hungry here, so they stay full.
package net.minecraft.world.food;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    public int m_38702_() { return this.foodLevel; }
    public float m_38722_() { return this.saturationLevel; }
}
