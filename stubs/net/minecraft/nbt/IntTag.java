// Stand-in for the host (IntTag): an immutable int NBT value.
package net.minecraft.nbt;

public class IntTag extends NumericTag {
    private final int value;

    public IntTag(int value) { this.value = value; }

    @Override public Integer number() { return value; }
    @Override public byte m_7060_() { return 3; }
}
