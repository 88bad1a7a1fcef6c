// Stand-in for the host (advancement progress): which criteria of one advancement a player has.
package net.minecraft.advancements;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class AdvancementProgress {
    private final Map<String, Boolean> criteria = new LinkedHashMap<>();

    public AdvancementProgress(List<String> criteria) { for (String c : criteria) this.criteria.put(c, false); }

    /**
     * Done only when every criterion is met; the host instead groups criteria into requirements
     * and is done once each group has one met criterion.
     */
    public boolean m_8193_() { return !criteria.isEmpty() && !criteria.containsValue(false); }
    public boolean m_8206_() { return criteria.containsValue(true); }

    public Iterable<String> m_8219_() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> { if (!v) out.add(k); });
        return out;
    }

    public Iterable<String> m_8220_() {
        List<String> out = new ArrayList<>();
        criteria.forEach((k, v) -> { if (v) out.add(k); });
        return out;
    }

    public boolean m_8196_(String criterion) {
        if (!criteria.containsKey(criterion) || criteria.get(criterion)) return false;
        criteria.put(criterion, true);
        return true;
    }

    public boolean m_8209_(String criterion) {
        if (!Boolean.TRUE.equals(criteria.get(criterion))) return false;
        criteria.put(criterion, false);
        return true;
    }
}
