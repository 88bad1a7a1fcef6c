// Stand-in for the host (NbtIo): saves a compound to a gzip'd binary file and reads it back.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public final class NbtIo {
    private NbtIo() {}

    public static void m_128944_(CompoundTag tag, File file) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(new FileOutputStream(file))))) {
            // The root's type byte is followed straight by its payload; Minecraft's NbtIo also
            // writes the root's name as a UTF string in between, so neither format reads the
            // other's files.
            out.writeByte(Tag.TAG_COMPOUND);
            writePayload(tag, out);
        }
    }

    public static CompoundTag m_128937_(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(new FileInputStream(file))))) {
            if (in.readByte() != Tag.TAG_COMPOUND) throw new IOException("Root tag must be a compound in " + file);
            return (CompoundTag) read(Tag.TAG_COMPOUND, in);
        }
    }

    private static void writePayload(Tag tag, DataOutputStream out) throws IOException {
        if (tag instanceof ByteTag t) out.writeByte(t.number());
        else if (tag instanceof IntTag t) out.writeInt(t.number());
        else if (tag instanceof LongTag t) out.writeLong(t.m_7046_());
        else if (tag instanceof FloatTag t) out.writeFloat(t.number());
        else if (tag instanceof DoubleTag t) out.writeDouble(t.number());
        else if (tag instanceof StringTag t) out.writeUTF(t.value());
        else if (tag instanceof IntArrayTag t) {
            out.writeInt(t.value().length);
            for (int v : t.value()) out.writeInt(v);
        } else if (tag instanceof LongArrayTag t) {
            out.writeInt(t.value().length);
            for (long v : t.value()) out.writeLong(v);
        } else if (tag instanceof ListTag t) {
            out.writeByte(t.elementType());
            out.writeInt(t.size());
            for (Tag e : t) writePayload(e, out);
        } else if (tag instanceof CompoundTag t) {
            for (String key : t.m_128431_()) {
                Tag e = t.m_128423_(key);
                out.writeByte(e.m_7060_());
                out.writeUTF(key);
                writePayload(e, out);
            }
            out.writeByte(0);
        } else {
            throw new IOException("Cannot write tag " + tag);
        }
    }

    private static Tag read(byte type, DataInputStream in) throws IOException {
        switch (type) {
            case Tag.TAG_BYTE: return new ByteTag(in.readByte());
            case Tag.TAG_INT: return new IntTag(in.readInt());
            case Tag.TAG_LONG: return LongTag.m_128882_(in.readLong());
            case Tag.TAG_FLOAT: return new FloatTag(in.readFloat());
            case Tag.TAG_DOUBLE: return new DoubleTag(in.readDouble());
            case Tag.TAG_STRING: return StringTag.m_129297_(in.readUTF());
            case Tag.TAG_INT_ARRAY: {
                int[] v = new int[in.readInt()];
                for (int i = 0; i < v.length; i++) v[i] = in.readInt();
                return new IntArrayTag(v);
            }
            case Tag.TAG_LONG_ARRAY: {
                long[] v = new long[in.readInt()];
                for (int i = 0; i < v.length; i++) v[i] = in.readLong();
                return new LongArrayTag(v);
            }
            case Tag.TAG_LIST: {
                byte elementType = in.readByte();
                int n = in.readInt();
                ListTag list = new ListTag();
                for (int i = 0; i < n; i++) list.add(read(elementType, in));
                return list;
            }
            case Tag.TAG_COMPOUND: {
                CompoundTag c = new CompoundTag();
                byte t;
                while ((t = in.readByte()) != 0) {
                    String key = in.readUTF();
                    c.m_128365_(key, read(t, in));
                }
                return c;
            }
            // Short and byte array tags, which Minecraft's NbtIo reads, have no case here and fail
            // as unknown types.
            default: throw new IOException("Unknown tag type " + type);
        }
    }
}
