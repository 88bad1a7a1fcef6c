/*
 * A decorative block that reacts to being used according to the user's sanity. On the server, a
 * player below 50 sanity sees one of the block's lore lines, italic and purple, in the action bar.
 * Any other player sees a grey faint line. The line is picked from the block position, so each
 * placed block always shows the same lore line. It also has a 10% chance per animate call to emit
 * an optional ambient particle near its top.
 */
package com.selranor.thehush.block;

import com.selranor.thehush.system.HushSanityManager;

import java.util.function.Supplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;

public class HushLandmarkBlock extends Block {

    /**
     * Lore translation keys are built as prefix, a dot, and an index.
     */
    private final String loreKeyPrefix;
    /**
     * Values of zero or below disable lore lines, so every use shows the faint line.
     */
    private final int loreLineCount;
    /**
     * A supplier lets the particle be resolved when it is drawn instead of when the block is
     * built. A null supplier means no particles.
     */
    private final Supplier<ParticleOptions> ambientParticleSupplier;

    public HushLandmarkBlock(BlockBehaviour.Properties properties,
                             String loreKeyPrefix,
                             int loreLineCount,
                             Supplier<ParticleOptions> ambientParticleSupplier) {
        super(properties);
        this.loreKeyPrefix = loreKeyPrefix;
        this.loreLineCount = loreLineCount;
        this.ambientParticleSupplier = ambientParticleSupplier;
    }

    public HushLandmarkBlock(BlockBehaviour.Properties properties,
                             String loreKeyPrefix,
                             int loreLineCount,
                             ParticleOptions ambientParticle) {
        // Wraps a fixed particle in a supplier that always returns it.
        this(properties, loreKeyPrefix, loreLineCount, () -> ambientParticle);
    }

    /**
     * The accessors are protected, and every use below goes through them rather than the fields,
     * so a subclass overriding one changes both the chat text and the particles.
     */
    protected String loreKeyPrefix() {
        return loreKeyPrefix;
    }

    protected int loreLineCount() {
        return loreLineCount;
    }

    protected ParticleOptions ambientParticle() {
        return ambientParticleSupplier != null ? ambientParticleSupplier.get() : null;
    }

    /**
     * Strips a trailing ".lore" so the faint key sits beside it. "abc.lore" becomes "abc" and
     * gives "abc.faint", while "abc" gives "abc.faint" unchanged.
     */
    private String blockKeyPrefix() {
        String k = loreKeyPrefix();
        if (k != null && k.endsWith(".lore")) return k.substring(0, k.length() - ".lore".length());
        return k;
    }

    @Override
    public @NotNull InteractionResult m_6227_(
            @NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
            @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {

        // Sanity is read only on the server, and only for server players. Clients fall through to
        // the sided result.
        if (!level.f_46443_ && player instanceof ServerPlayer sp) {
            double sanity = HushSanityManager.getSanityForPlayer(sp);

            // The comparison is strict, so a player at exactly 50.0 gets the faint line.
            if (sanity < 50.0 && loreLineCount() > 0) {
                // floorMod keeps the index in 0 to count-1 even for a negative hash. With count 3
                // and hash -7, the index is 2.
                int idx = Math.floorMod(pos.hashCode(), loreLineCount());
                // The true flag sends the text to the action bar instead of chat.
                sp.m_5661_(
                        Component.m_237115_(loreKeyPrefix() + "." + idx)
                                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC),
                        true
                );
            } else {
                sp.m_5661_(
                        Component.m_237115_(blockKeyPrefix() + ".faint")
                                .m_130940_(ChatFormatting.GRAY),
                        true
                );
            }
        }

        // Reports success on the client and consume on the server, even when no message was sent.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos,
                          @NotNull RandomSource random) {
        // Returns early unless the float is at most 0.1, so roughly one call in ten goes on.
        if (random.m_188501_() > 0.1f) return;
        ParticleOptions particle = ambientParticle();
        if (particle == null) return;

        // Particles start in the middle 0.4 of the block horizontally, 0.6 to 0.9 above its base,
        // and drift up slowly.
        double x = pos.m_123341_() + 0.3 + random.m_188500_() * 0.4;
        double y = pos.m_123342_() + 0.6 + random.m_188500_() * 0.3;
        double z = pos.m_123343_() + 0.3 + random.m_188500_() * 0.4;
        level.m_7106_(particle, x, y, z, 0.0, 0.01, 0.0);
    }
}
