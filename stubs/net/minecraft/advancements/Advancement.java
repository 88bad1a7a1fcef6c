// Stand-in for the host (advancement): an id with the names of its criteria and its display title, read from the advancement JSON.
package net.minecraft.advancements;

import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

public class Advancement {
    private final ResourceLocation id;
    private final List<String> criteria;
    private final AdvancementRewards rewards;
    private final Component title;
    private final boolean announce;

    /** title is null when the JSON has no display; announce is display.announce_to_chat. */
    public Advancement(ResourceLocation id, List<String> criteria, AdvancementRewards rewards, Component title, boolean announce) {
        this.id = id;
        this.criteria = List.copyOf(criteria);
        this.rewards = rewards;
        this.title = title;
        this.announce = announce;
    }

    public AdvancementRewards m_138320_() { return rewards; }

    public ResourceLocation m_138327_() { return id; }
    public List<String> hostCriteria() { return criteria; }
    public Component hostTitle() { return title; }
    /** Whether completing it is told to every player: it has a display and announce_to_chat is not false. */
    public boolean hostAnnounces() { return title != null && announce; }
}
