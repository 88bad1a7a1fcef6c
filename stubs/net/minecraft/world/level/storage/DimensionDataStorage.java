// Stand-in for the host (data storage): a level's saved data by name, loaded from and saved to <run folder>/data/<name>.dat.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Keeps one saved-data object per name, read from <name>.dat in the folder or made by the factory,
 * and writes the dirty ones on save; Minecraft logs failed reads and writes, but this stub throws.
 */
public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final File folder;

    public DimensionDataStorage(File folder) { this.folder = folder; }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            File file = new File(folder, name + ".dat");
            if (file.isFile()) {
                try {
                    data = load.apply(NbtIo.m_128937_(file).m_128469_("data"));
                } catch (IOException e) {
                    throw new RuntimeException("could not read " + file, e);
                }
            } else {
                data = factory.get();
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> load, String name) {
        SavedData data = cache.get(name);
        if (data != null) return (T) data;
        File file = new File(folder, name + ".dat");
        if (!file.isFile()) return null;
        return m_164861_(load, () -> null, name);
    }

    /** Writes every dirty entry to its file. */
    public void m_78151_() {
        for (Map.Entry<String, SavedData> e : cache.entrySet()) {
            if (!e.getValue().m_77764_()) continue;
            folder.mkdirs();
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", e.getValue().m_7176_(new CompoundTag()));
            try {
                NbtIo.m_128944_(root, new File(folder, e.getKey() + ".dat"));
            } catch (IOException ex) {
                throw new RuntimeException("could not write " + e.getKey(), ex);
            }
            e.getValue().m_77760_(false);
        }
    }
}
