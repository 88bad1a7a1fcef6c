/*
 * Item for a cassette that carries a fixed track index, a play length in ticks, a sound resolved
 * on demand, and a translation key for the track name; its tooltip shows a generic description
 * followed by that track name.
 */
package com.selranor.thehush.item;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

public class CassetteItem extends Item {
    private final int trackIndex;
    private final int durationTicks;
    /**
     * Kept as a supplier so the sound is only looked up when getCassetteSound is called. A null
     * supplier makes that getter return null.
     */
    private final Supplier<SoundEvent> soundSupplier;
    private final String trackLangKey;

    /**
     * @param trackLangKey translation key for the track display name.
     */
    public CassetteItem(Item.Properties properties, int trackIndex, int durationTicks, Supplier<SoundEvent> soundSupplier, String trackLangKey) {
        super(properties);
        this.trackIndex = trackIndex;
        this.durationTicks = durationTicks;
        this.soundSupplier = soundSupplier;
        this.trackLangKey = trackLangKey;
    }

    public int getTrackIndex() {
        return trackIndex;
    }

    public int getDurationTicks() {
        return durationTicks;
    }

    @Nullable
    public SoundEvent getCassetteSound() {
        return soundSupplier != null ? soundSupplier.get() : null;
    }

    public String getTrackLangKey() {
        return trackLangKey;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        tooltip.add(Component.m_237115_("item.thehush.cassette.desc").m_130940_(ChatFormatting.GRAY));
        // The second tooltip line renders the per-track name from trackLangKey in dark gray
        // italics beneath the shared gray description line.
        tooltip.add(Component.m_237115_(trackLangKey).m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
    }
}
