/*
 * Lists the 21 disguises an illusion block can take and picks one at random for a placement. The
 * weighted draw in get(Level, BlockPos) uses five Nether weights when the dimension is
 * Level.f_46429_, and eight ore weights everywhere else. In that second case, a y below zero
 * chooses the deepslate form of the drawn ore. The boolean overload maps two flags straight to one
 * of four constants.
 */
package com.selranor.thehush.block;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.Level;

public enum IllusionVariant implements StringRepresentable {
    STONE_DIAMOND("stone_diamond"),
    STONE_IRON("stone_iron"),
    STONE_COAL("stone_coal"),
    STONE_LAPIS("stone_lapis"),
    STONE_EMERALD("stone_emerald"),
    STONE_GOLD("stone_gold"),
    STONE_REDSTONE("stone_redstone"),
    STONE_COPPER("stone_copper"),
    DEEPSLATE_DIAMOND("deepslate_diamond"),
    DEEPSLATE_IRON("deepslate_iron"),
    DEEPSLATE_COAL("deepslate_coal"),
    DEEPSLATE_LAPIS("deepslate_lapis"),
    DEEPSLATE_EMERALD("deepslate_emerald"),
    DEEPSLATE_GOLD("deepslate_gold"),
    DEEPSLATE_REDSTONE("deepslate_redstone"),
    DEEPSLATE_COPPER("deepslate_copper"),
    NETHER_QUARTZ("nether_quartz"),
    NETHER_GOLD("nether_gold"),
    NETHERITE("netherite"),
    NETHER_GILDED_BLACKSTONE("nether_gilded_blackstone"),
    NETHER_GLOWSTONE("nether_glowstone");

    private final String name;

    IllusionVariant(String name) {
        this.name = name;
    }

    @Override
    public String m_7912_() {
        // This lowercase string is the value written for VARIANT in block states.
        return name;
    }

    public static IllusionVariant get(Level level, BlockPos pos) {
        // A null pos is treated as y 64, and a null level uses a fresh RandomSource and the
        // non-Nether branch.
        int y = pos != null ? pos.m_123342_() : 64;
        RandomSource random = level != null ? level.m_213780_() : RandomSource.m_216327_();

        if (level != null && level.m_46472_().equals(Level.f_46429_)) {
            // Example at y 15: netherite 18, gilded 25 − 10×0.8 = 17, gold 45 − 40×0.4 = 29,
            // quartz 60 − 50×0.4 = 40, glowstone 0.5. The total is 104.5, so netherite comes up
            // about 17% of the time.
            double wNetherite = y >= 8 && y <= 22 ? Math.max(1.0, 18.0 - Math.abs(y - 15) * 1.0) : 0.3;
            double wGilded = y >= 10 && y <= 45 ? Math.max(1.0, 25.0 - Math.abs(y - 25) * 0.8) : 1.0;
            double wNetherGold = Math.max(5.0, 45.0 - Math.abs(y - 55) * 0.4);
            double wNetherQuartz = Math.max(10.0, 60.0 - Math.abs(y - 65) * 0.4);
            double wGlowstone = y >= 75 ? Math.max(2.0, 40.0 - Math.abs(y - 105) * 0.8) : 0.5;

            double total = wNetherite + wGilded + wNetherGold + wNetherQuartz + wGlowstone;
            // r is uniform in [0, total). Subtracting the weights one by one gives each variant a
            // slice equal to its weight, and quartz takes the last slice.
            double r = random.m_188500_() * total;

            r -= wNetherite;
            if (r < 0) return NETHERITE;
            r -= wGilded;
            if (r < 0) return NETHER_GILDED_BLACKSTONE;
            r -= wNetherGold;
            if (r < 0) return NETHER_GOLD;
            r -= wGlowstone;
            if (r < 0) return NETHER_GLOWSTONE;
            return NETHER_QUARTZ;
        }

        // y 0 and above keeps the stone forms.
        boolean isDeepslate = y < 0;

        // Approximate Y-level distributions
        double wCoal = y >= 0 ? Math.max(5.0, 50.0 - Math.abs(y - 96) * 0.4) : Math.max(0.2, 10.0 + y * 0.8);
        double wIron = Math.max(10.0, 45.0 - Math.abs(y - 16) * 0.4);
        double wCopper = Math.max(0.5, 40.0 - Math.abs(y - 48) * 0.6);
        // Gold peaks at y −16 and falls 0.6 per block away from it, down to a floor of 1. Above y
        // 32 it is a flat 2.
        double wGold = y <= 32 ? Math.max(1.0, 35.0 - Math.abs(y - -16) * 0.6) : 2.0;
        double wRedstone = y <= 16 ? Math.max(1.0, 15.0 + (16 - y) * 0.7) : 0.5;
        double wDiamond = y <= 16 ? Math.max(1.0, 10.0 + (16 - y) * 0.9) : 0.5;
        double wLapis = Math.max(0.5, 25.0 - Math.abs(y - 0) * 0.4);
        double wEmerald = y > 0 ? Math.max(0.5, 5.0 + (y / 16.0)) : 0.2;

        // Example at y −32: coal 0.2, iron 25.8, copper 0.5, gold 25.4, redstone 48.6, diamond
        // 53.2, lapis 12.2, emerald 0.2. The total is 166.1, so DEEPSLATE_DIAMOND comes up about
        // 32% of the time. Every weight has a floor of at least 0.2, so no variant ever reaches
        // zero chance.
        double total = wCoal + wIron + wCopper + wGold + wRedstone + wDiamond + wLapis + wEmerald;
        double r = random.m_188500_() * total;

        r -= wCoal;
        if (r < 0) return isDeepslate ? DEEPSLATE_COAL : STONE_COAL;
        r -= wIron;
        if (r < 0) return isDeepslate ? DEEPSLATE_IRON : STONE_IRON;
        r -= wCopper;
        if (r < 0) return isDeepslate ? DEEPSLATE_COPPER : STONE_COPPER;
        r -= wGold;
        if (r < 0) return isDeepslate ? DEEPSLATE_GOLD : STONE_GOLD;
        r -= wRedstone;
        if (r < 0) return isDeepslate ? DEEPSLATE_REDSTONE : STONE_REDSTONE;
        r -= wDiamond;
        if (r < 0) return isDeepslate ? DEEPSLATE_DIAMOND : STONE_DIAMOND;
        r -= wLapis;
        if (r < 0) return isDeepslate ? DEEPSLATE_LAPIS : STONE_LAPIS;
        return isDeepslate ? DEEPSLATE_EMERALD : STONE_EMERALD;
    }

    public static IllusionVariant get(boolean isDeepslate, boolean isIron) {
        // No randomness here: only IRON and DIAMOND constants come back, deepslate or stone by the
        // first flag.
        return isDeepslate ? (isIron ? DEEPSLATE_IRON : DEEPSLATE_DIAMOND) : (isIron ? STONE_IRON : STONE_DIAMOND);
    }
}
