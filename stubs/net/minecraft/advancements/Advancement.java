// Stand-in for the host (advancement): an id with the names of its criteria, read from the advancement JSON.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final List<String> criteria;
    private final AdvancementRewards rewards;

    public Advancement(ResourceLocation id, List<String> criteria, AdvancementRewards rewards) {
        this.id = id;
        this.criteria = List.copyOf(criteria);
        this.rewards = rewards;
    }

    public AdvancementRewards m_138320_() { return rewards; }

    public ResourceLocation m_138327_() { return id; }
    public List<String> hostCriteria() { return criteria; }
}
