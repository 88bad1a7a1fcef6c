// Stand-in for the host (ByteTag): an immutable byte NBT value.
package net.minecraft.nbt;

public class ByteTag extends NumericTag {
    private final byte value;

    public ByteTag(byte value) { this.value = value; }

    @Override public Byte number() { return value; }
    @Override public byte m_7060_() { return 1; }
}
