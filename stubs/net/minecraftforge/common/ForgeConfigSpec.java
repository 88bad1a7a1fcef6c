// Stand-in for the host (Forge config spec): typed entries with defaults and ranges, kept in a TOML file via night-config.
package net.minecraftforge.common;

import com.electronwill.nightconfig.core.file.CommentedFileConfig;
import com.electronwill.nightconfig.toml.TomlFormat;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Builds typed entries at dotted paths; load then reads a TOML file through night-config, replaces
 * invalid entries, clamps numbers and saves if anything changed, and get and set work on that
 * loaded file. Forge has no load(Path); its mod loader opens and corrects the file.
 */
public class ForgeConfigSpec {
    private final List<ConfigValue<?>> values;
    private final Map<List<String>, String> sectionComments;
    private CommentedFileConfig config;

    private ForgeConfigSpec(List<ConfigValue<?>> values, Map<List<String>, String> sectionComments) {
        this.values = values;
        this.sectionComments = sectionComments;
    }

    public boolean isLoaded() {
        return config != null;
    }

    /**
     * Reads the TOML file (creating it when absent), puts the default in place of every missing or
     * invalid entry and clamps out-of-range numbers, then writes the file back if anything changed.
     * Returns the number of entries corrected.
     */
    public synchronized int load(Path file) {
        try {
            Files.createDirectories(file.toAbsolutePath().getParent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        CommentedFileConfig cfg = CommentedFileConfig.builder(file, TomlFormat.instance())
                .preserveInsertionOrder().sync().build();
        if (Files.exists(file)) cfg.load();
        int corrected = 0;
        for (ConfigValue<?> v : values) {
            Object raw = cfg.contains(v.path) ? cfg.get(v.path) : null;
            Object fixed = v.correct(raw);
            if (fixed != raw) {
                cfg.set(v.path, fixed);
                corrected++;
            }
            if (v.comment != null) cfg.setComment(v.path, v.comment);
        }
        for (Map.Entry<List<String>, String> section : sectionComments.entrySet()) {
            cfg.setComment(section.getKey(), section.getValue());
        }
        this.config = cfg;
        if (corrected > 0) cfg.save();
        return corrected;
    }

    public synchronized void save() {
        if (config != null) config.save();
    }

    public static class Builder {
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private final Map<List<String>, String> sectionComments = new LinkedHashMap<>();
        private final List<String> current = new ArrayList<>();
        private String pendingComment;

        public Builder comment(String... lines) {
            pendingComment = String.join("\n", lines);
            return this;
        }

        /** Accepted and kept nowhere: the stand-in has no world reload to defer to. */
        public Builder worldRestart() {
            return this;
        }

        public Builder push(String path) {
            current.addAll(Arrays.asList(path.split("\\.")));
            if (pendingComment != null) sectionComments.put(List.copyOf(current), pendingComment);
            pendingComment = null;
            return this;
        }

        public Builder pop() {
            return pop(1);
        }

        public Builder pop(int count) {
            if (count > current.size()) throw new IllegalArgumentException("pop() without a matching push()");
            for (int i = 0; i < count; i++) current.remove(current.size() - 1);
            return this;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            for (ConfigValue<?> v : values) {
                if (v.path.equals(value.path)) throw new IllegalArgumentException("Duplicate config key " + value.path);
            }
            values.add(value);
            pendingComment = null;
            return value;
        }

        private List<String> path(String key) {
            List<String> p = new ArrayList<>(current);
            p.addAll(Arrays.asList(key.split("\\.")));
            return List.copyOf(p);
        }

        public <T> ConfigValue<T> define(String key, T defaultValue) {
            Class<?> type = defaultValue.getClass();
            return add(new ConfigValue<>(this, path(key), defaultValue, type::isInstance));
        }

        public BooleanValue define(String key, boolean defaultValue) {
            return add(new BooleanValue(this, path(key), defaultValue));
        }

        public IntValue defineInRange(String key, int defaultValue, int min, int max) {
            return add(new IntValue(this, path(key), defaultValue, min, max));
        }

        public DoubleValue defineInRange(String key, double defaultValue, double min, double max) {
            return add(new DoubleValue(this, path(key), defaultValue, min, max));
        }

        public <E extends Enum<E>> EnumValue<E> defineEnum(String key, E defaultValue) {
            return add(new EnumValue<>(this, path(key), defaultValue));
        }

        public <T> ConfigValue<List<? extends T>> defineList(String key, List<? extends T> defaultValue,
                                                             Predicate<Object> elementValidator) {
            return add(new ConfigValue<List<? extends T>>(this, path(key), defaultValue,
                    raw -> raw instanceof List<?> list && list.stream().allMatch(elementValidator)));
        }

        public ForgeConfigSpec build() {
            ForgeConfigSpec spec = new ForgeConfigSpec(List.copyOf(values), new LinkedHashMap<>(sectionComments));
            for (ConfigValue<?> v : values) v.spec = spec;
            return spec;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final String comment;
        private final T defaultValue;
        private final Predicate<Object> valid;
        ForgeConfigSpec spec;

        ConfigValue(Builder builder, List<String> path, T defaultValue, Predicate<Object> valid) {
            this.path = path;
            this.comment = builder.pendingComment;
            this.defaultValue = defaultValue;
            this.valid = valid;
        }

        public T getDefault() {
            return defaultValue;
        }

        /** The stored value, or the entry's correction when the stored one is invalid. */
        Object correct(Object raw) {
            return raw != null && valid.test(raw) ? raw : defaultValue;
        }

        /** Turns what the file holds into the entry's type. */
        @SuppressWarnings("unchecked")
        T convert(Object raw) {
            return (T) raw;
        }

        /**
         * Reads and corrects the file's value on every call, while Forge's ConfigValue caches it
         * after the first read until the config reloads.
         */
        public T get() {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + path);
            }
            Object raw = spec.config.get(path);
            return convert(correct(raw));
        }

        public void set(T value) {
            if (spec == null || spec.config == null) {
                throw new IllegalStateException("Cannot set config value before config is loaded: " + path);
            }
            spec.config.set(path, value instanceof Enum<?> e ? e.name() : value);
        }

        public void save() {
            spec.save();
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder builder, List<String> path, boolean defaultValue) {
            super(builder, path, defaultValue, Boolean.class::isInstance);
        }
    }

    /** A number entry: a non-number gives the default, a number outside the range is clamped. */
    private abstract static class RangedValue<T extends Number & Comparable<T>> extends ConfigValue<T> {
        private final T min;
        private final T max;
        private final Function<Number, T> cast;

        RangedValue(Builder builder, List<String> path, T defaultValue, T min, T max, Function<Number, T> cast) {
            super(builder, path, defaultValue, Number.class::isInstance);
            if (min.compareTo(max) > 0) throw new IllegalArgumentException("Range min > max for " + path);
            this.min = min;
            this.max = max;
            this.cast = cast;
        }

        @Override
        Object correct(Object raw) {
            Object v = super.correct(raw);
            T n = cast.apply((Number) v);
            if (n.compareTo(min) < 0) return min;
            if (n.compareTo(max) > 0) return max;
            return v;
        }

        @Override
        T convert(Object raw) {
            return cast.apply((Number) raw);
        }
    }

    public static class IntValue extends RangedValue<Integer> {
        IntValue(Builder builder, List<String> path, int defaultValue, int min, int max) {
            super(builder, path, defaultValue, min, max, Number::intValue);
        }
    }

    public static class DoubleValue extends RangedValue<Double> {
        DoubleValue(Builder builder, List<String> path, double defaultValue, double min, double max) {
            super(builder, path, defaultValue, min, max, Number::doubleValue);
        }
    }

    /** Kept in the file as the constant's name. */
    public static class EnumValue<E extends Enum<E>> extends ConfigValue<E> {
        private final Class<E> type;

        EnumValue(Builder builder, List<String> path, E defaultValue) {
            super(builder, path, defaultValue, null);
            this.type = defaultValue.getDeclaringClass();
        }

        @Override
        Object correct(Object raw) {
            if (raw instanceof String s) {
                for (E e : type.getEnumConstants()) if (e.name().equalsIgnoreCase(s)) return raw;
            }
            return getDefault().name();
        }

        @Override
        E convert(Object raw) {
            String s = raw.toString();
            for (E e : type.getEnumConstants()) if (e.name().equalsIgnoreCase(s)) return e;
            return getDefault();
        }
    }
}
