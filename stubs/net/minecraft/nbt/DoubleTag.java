// Stand-in for the host (DoubleTag): an immutable double NBT value.
package net.minecraft.nbt;

public class DoubleTag extends NumericTag {
    private final double value;

    public DoubleTag(double value) { this.value = value; }

    @Override public Double number() { return value; }
    @Override public byte m_7060_() { return 6; }
}
