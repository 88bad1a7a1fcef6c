/*
 * A block that stores a stone or deepslate look in a VARIANT state property, chosen from the
 * height where it is placed, and reacts when a player uses it. On the server, using it reads that
 * player's sanity from HushSanityManager. Below 50 the player gets one of five translated lines in
 * the action bar and a whisper sound; otherwise a faint grey line is shown. The line is picked
 * from the block's position, so a given block always shows the same text. Client display ticks are
 * passed on to HushClientHooks.
 */
package com.selranor.thehush.block;

import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.system.HushSanityManager;
import com.selranor.thehush.util.HushClientHooks;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;

public class ShadowEpigraphBlock extends Block {
    /**
     * Values for the VARIANT property; each constant's string is the name the property uses for
     * that value.
     */
    public enum EpigraphVariant implements StringRepresentable {
        STONE("stone"),
        DEEPSLATE("deepslate");

        private final String name;

        EpigraphVariant(String name) {
            this.name = name;
        }

        /**
         * Implements StringRepresentable. EnumProperty uses the returned string as the value name,
         * so it must stay lowercase and differ between constants.
         */
        @NotNull
        @Override
        public String m_7912_() {
            return name;
        }
    }

    public static final EnumProperty<EpigraphVariant> VARIANT = EnumProperty.m_61587_("variant", EpigraphVariant.class);

    /**
     * Translation keys for the low-sanity lines. The use handler indexes this array by position
     * hash, so changing its length reshuffles which block shows which line.
     */
    private static final String[] EPIGRAPH_KEYS = new String[] {
        "block.thehush.shadow_epigraph.0",
        "block.thehush.shadow_epigraph.1",
        "block.thehush.shadow_epigraph.2",
        "block.thehush.shadow_epigraph.3",
        "block.thehush.shadow_epigraph.4"
    };

    public ShadowEpigraphBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // New blocks default to STONE until placement picks a variant in the method below.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(VARIANT, EpigraphVariant.STONE));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(VARIANT);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        BlockPos pos = context.m_8083_();
        // A placement at a negative Y, such as -12, gives DEEPSLATE; a Y of 0 or above gives
        // STONE.
        EpigraphVariant variant = pos.m_123342_() < 0 ? EpigraphVariant.DEEPSLATE : EpigraphVariant.STONE;
        return this.m_49966_().m_61124_(VARIANT, variant);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
                                    InteractionHand hand, BlockHitResult hit) {
        // Only the server side with a ServerPlayer does anything; the client just falls through to
        // the result below.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            double sanity = HushSanityManager.getSanityForPlayer(serverPlayer);
            // A sanity of exactly 50.0 takes the faint branch.
            if (sanity < 50.0) {
                // floorMod keeps the index in 0..4 even for a negative hash: a hashCode of -7
                // gives 3, where the % operator would give -2.
                int idx = Math.floorMod(pos.hashCode(), EPIGRAPH_KEYS.length);
                // The true argument shows the message in the action bar rather than in chat.
                serverPlayer.m_5661_(Component.m_237115_(EPIGRAPH_KEYS[idx])
                        .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC), true);
                // A null player argument plays the whisper for everyone in range, including the
                // user.
                level.m_5594_(null, pos, ModSounds.HUSH_WHISPER.get(), SoundSource.BLOCKS, 0.5F, 0.9F);
            } else {
                serverPlayer.m_5661_(Component.m_237115_("block.thehush.shadow_epigraph.faint")
                        .m_130940_(ChatFormatting.GRAY), true);
            }
        }
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        HushClientHooks.animateShadowEpigraph(state, level, pos, random);
    }
}
