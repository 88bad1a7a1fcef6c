// Stand-in for the host (state definition): every combination of a block's property values, one shared state per combination.
package net.minecraft.world.level.block.state;

import java.util.*;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new LinkedHashMap<>();
    private final List<Property<?>> properties;

    private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.properties = properties;
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.m_6908_()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        for (Map<Property<?>, Comparable<?>> c : combos) {
            Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(c);
            states.put(key, factory.apply(owner, key));
        }
    }

    public S m_61090_() { return states.values().iterator().next(); }
    public List<S> m_61056_() { return List.copyOf(states.values()); }
    public Collection<Property<?>> m_61092_() { return properties; }

    /** The shared state holding exactly these values. */
    public S hostState(Map<Property<?>, Comparable<?>> values) { return states.get(values); }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) { this.owner = owner; }

        /**
         * Only duplicate property names are rejected here; the game's builder also rejects a
         * property whose name breaks its naming pattern or that has fewer than two values.
         */
        public Builder<O, S> m_61104_(Property<?>... props) {
            for (Property<?> p : props) {
                for (Property<?> q : properties) {
                    if (q.m_61708_().equals(p.m_61708_())) throw new IllegalArgumentException("duplicate property " + p.m_61708_());
                }
                properties.add(p);
            }
            return this;
        }

        public StateDefinition<O, S> hostCreate(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
