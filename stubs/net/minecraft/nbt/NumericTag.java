// Stand-in for the host (NumericTag): the number tags, read back as any numeric type.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    public abstract Number number();

    @Override public Tag m_6426_() { return this; }
    @Override public boolean equals(Object o) {
        return o instanceof NumericTag n && n.m_7060_() == m_7060_() && n.number().equals(number());
    }
    @Override public int hashCode() { return number().hashCode(); }
    @Override public String toString() { return number().toString(); }
}
