// Stand-in for the host (advancement rewards): the experience an advancement's JSON names.
package net.minecraft.advancements;

public class AdvancementRewards {
    public static final AdvancementRewards f_9978_ = new AdvancementRewards(0);

    private final int experience;

    public AdvancementRewards(int experience) { this.experience = experience; }

    public int hostExperience() { return experience; }
}
