// Stand-in for the host (LongTag): an immutable long NBT value.
package net.minecraft.nbt;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) { this.value = value; }

    public static LongTag m_128882_(long value) { return new LongTag(value); }

    public long m_7046_() { return value; }
    @Override public Long number() { return value; }
    @Override public byte m_7060_() { return TAG_LONG; }
}
