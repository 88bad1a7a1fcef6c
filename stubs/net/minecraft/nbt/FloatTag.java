// Stand-in for the host (FloatTag): an immutable float NBT value.
package net.minecraft.nbt;

public class FloatTag extends NumericTag {
    private final float value;

    public FloatTag(float value) { this.value = value; }

    @Override public Float number() { return value; }
    @Override public byte m_7060_() { return 5; }
}
