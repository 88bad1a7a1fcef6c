/*
 * Implements a trap block that shows itself as one of 21 vanilla block states, chosen by its
 * VARIANT property, which is picked at placement from dimension and height. A right-click, or a
 * break without Silk Touch, springs the trap through triggerTrap. On the server that removes the
 * block, plays the dissolve sound, grants two advancements once per player and makes the nearest
 * non-illusion HushEntity within 64 blocks aggro on the player. Positions registered in the static
 * GASLIGHT_WALLS set take a quieter reveal path instead. A Silk Touch break clears the block with
 * no effects at all. Ambient effects are handed to IllusionTelegraph.tickAll.
 */
package com.selranor.thehush.block;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushClientHooks;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.NotNull;

public class IllusionBlock extends Block {

    /**
     * The switch expression has one case for each of the 21 IllusionVariant constants and no
     * default, so adding a constant to the enum will not compile until a case is added here. Each
     * case returns the default state of a vanilla Blocks field; for example, STONE_DIAMOND yields
     * Blocks.f_50089_'s default state.
     */
    public static BlockState getMimicState(BlockState state) {
        IllusionVariant variant = state.m_61143_(VARIANT);
        return switch (variant) {
            case STONE_DIAMOND -> Blocks.f_50089_.m_49966_();
            case STONE_IRON -> Blocks.f_49996_.m_49966_();
            case STONE_COAL -> Blocks.f_49997_.m_49966_();
            case STONE_LAPIS -> Blocks.f_50059_.m_49966_();
            case STONE_EMERALD -> Blocks.f_50264_.m_49966_();
            case STONE_GOLD -> Blocks.f_49995_.m_49966_();
            case STONE_REDSTONE -> Blocks.f_50173_.m_49966_();
            case STONE_COPPER -> Blocks.f_152505_.m_49966_();
            case DEEPSLATE_DIAMOND -> Blocks.f_152474_.m_49966_();
            case DEEPSLATE_IRON -> Blocks.f_152468_.m_49966_();
            case DEEPSLATE_COAL -> Blocks.f_152469_.m_49966_();
            case DEEPSLATE_LAPIS -> Blocks.f_152472_.m_49966_();
            case DEEPSLATE_EMERALD -> Blocks.f_152479_.m_49966_();
            case DEEPSLATE_GOLD -> Blocks.f_152467_.m_49966_();
            case DEEPSLATE_REDSTONE -> Blocks.f_152473_.m_49966_();
            case DEEPSLATE_COPPER -> Blocks.f_152506_.m_49966_();
            case NETHER_QUARTZ -> Blocks.f_50331_.m_49966_();
            case NETHER_GOLD -> Blocks.f_49998_.m_49966_();
            case NETHERITE -> Blocks.f_50722_.m_49966_();
            case NETHER_GILDED_BLACKSTONE -> Blocks.f_50706_.m_49966_();
            case NETHER_GLOWSTONE -> Blocks.f_50141_.m_49966_();
        };
    }

    /**
     * Answers this call exactly as the mimicked state would, for the same player, level and
     * position, so the illusion matches the block it copies. A STONE_IRON illusion gives whatever
     * Blocks.f_49996_'s default state gives.
     */
    @Override
    public float m_5880_(@NotNull BlockState state, @NotNull Player player, @NotNull BlockGetter level, @NotNull BlockPos pos) {
        return getMimicState(state).m_60625_(player, level, pos);
    }
    /**
     * The property's values are serialized under the lowercase names returned by
     * IllusionVariant.m_7912_.
     */
    public static final EnumProperty<IllusionVariant> VARIANT = EnumProperty.m_61587_("variant", IllusionVariant.class);

    /**
     * Server-side transient set of "gaslight wall" positions.  Breaking such a
     * position without Silk Touch dissolves it quietly instead of springing the
     * normal trap.  Entries are consumed on first break regardless of the break
     * method so they cannot be reused.
     */
    public static final Set<GlobalPos> GASLIGHT_WALLS = new HashSet<>();

    /**
     * Registers a position as a "gaslight wall".
     */
    public static void markGaslightWall(Level level, BlockPos pos) {
        // The key is dimension plus position, so the same coordinates in another dimension are a
        // separate entry. Marking a position twice leaves a single entry.
        GASLIGHT_WALLS.add(GlobalPos.m_122643_(level.m_46472_(), pos));
    }

    /**
     * Returns true only if an entry was present, and removes it at the same time, so a second call
     * for the same position returns false.
     */
    private static boolean consumeGaslightFlag(Level level, BlockPos pos) {
        return GASLIGHT_WALLS.remove(GlobalPos.m_122643_(level.m_46472_(), pos));
    }

    public IllusionBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A state made without placement context, such as the block's default state, shows as
        // STONE_DIAMOND.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(VARIANT, IllusionVariant.STONE_DIAMOND));
    }

    @Override
    protected void m_7926_(@NotNull StateDefinition.Builder<Block, BlockState> builder) {
        // VARIANT has to be registered here before the constructor and m_5573_ can set it on a
        // state.
        builder.m_61104_(VARIANT);
    }

    @NotNull
    @Override
    public BlockState m_5573_(@NotNull BlockPlaceContext context) {
        // The variant is drawn at random from the context's level and position, so identical
        // placements can look different, weighted by depth and dimension.
        return this.m_49966_().m_61124_(VARIANT, IllusionVariant.get(context.m_43725_(), context.m_8083_()));
    }

    @Override
    public InteractionResult m_6227_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull Player player, @NotNull InteractionHand hand, @NotNull BlockHitResult hit) {
        // Right-clicking trips the trap the same way as breaking the block
        // without Silk Touch; client-side only the acoustic impulse is pulsed.
        if (level.f_46443_) {
            HushClientHooks.triggerAcousticImpulse(1.0f);
        }
        triggerTrap(level, pos, player);
        // SUCCESS is returned on both sides, but triggerTrap only changes the world when
        // level.f_46443_ is false.
        return InteractionResult.SUCCESS;
    }

    @Override
    public void m_5707_(@NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState state, @NotNull Player player) {
        // The Silk Touch check comes before any trap logic, so a Silk Touch break never plays the
        // sound, alerts a Hush or grants an advancement.
        if (hasSilkTouch(player)) {
            disarmSilently(level, pos);
        } else {
            if (level.f_46443_) {
                HushClientHooks.triggerAcousticImpulse(1.0f);
            }
            triggerTrap(level, pos, player);
        }
        // Clears any flag left behind when the trap logic did not run, e.g. for creative players.
        if (!level.f_46443_) {
            consumeGaslightFlag(level, pos);
        }
        // The superclass handler runs last, after the trap or disarm has already acted on this
        // position.
        super.m_5707_(level, pos, state, player);
    }

    public static boolean hasSilkTouch(@NotNull Player player) {
        ItemStack tool = player.m_21205_();
        // Any enchantment level above zero counts, not only level one.
        return tool.getEnchantmentLevel(Enchantments.f_44985_) > 0;
    }

    static void disarmSilently(@NotNull Level level, @NotNull BlockPos pos) {
        // Only the side where level.f_46443_ is false changes the block and the gaslight set.
        if (level.f_46443_) return;

        consumeGaslightFlag(level, pos);

        // Only the block is replaced. There is no sound, particle or Hush alert, so this is how a
        // Silk Touch break stays quiet.
        level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    private void triggerTrap(@NotNull Level level, @NotNull BlockPos pos, @NotNull Player player) {
        // Creative and spectator players never spring the trap.
        if (player.m_7500_() || player.m_5833_()) {
            return;
        }
        if (!level.f_46443_) {
            // The flag is read and removed before the block is replaced. Whichever path follows,
            // the position therefore leaves no entry that a later break could reuse.
            boolean gaslight = consumeGaslightFlag(level, pos);

            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);

            if (gaslight) {
                // Gaslight wall: dissolve quietly instead of alerting the Hush.
                triggerGaslightReveal(level, pos, player);
                return;
            }

            // This sound plays at pitch 1.0. The gaslight reveal uses 0.75, so players can tell
            // the two outcomes apart.
            level.m_5594_(null, pos, ModSounds.HUSH_SHADOW_DISSOLVE.get(), SoundSource.BLOCKS, 1.0f, 1.0f);

            if (player instanceof ServerPlayer serverPlayer) {
                // Each advancement is guarded by its own persistent boolean, which is set before
                // the grant. A player therefore gets first_encounter and false_vein on their first
                // real trap, and never again.
                if (!serverPlayer.getPersistentData().m_128471_("thehush:granted_first_encounter")) {
                    serverPlayer.getPersistentData().m_128379_("thehush:granted_first_encounter", true);
                    HushAdvancements.grant(serverPlayer, "first_encounter");
                }
                if (!serverPlayer.getPersistentData().m_128471_("thehush:granted_false_vein")) {
                    serverPlayer.getPersistentData().m_128379_("thehush:granted_false_vein", true);
                    HushAdvancements.grant(serverPlayer, "false_vein");
                }
            }

            if (level instanceof ServerLevel serverLevel) {
                // Alert the nearest real Hush, skipping illusion decoys.
                TargetingConditions conditions =
                        TargetingConditions.m_148352_()
                                .m_26888_(entity -> entity instanceof HushEntity he && !he.isIllusion());
                // The search box is the player's bounding box grown by 64 on every side, centred
                // on the player. The predicate drops illusion decoys, so only a real Hush can be
                // chosen.
                var hush = serverLevel.m_45963_(HushEntity.class,
                        conditions, player,
                        player.m_20185_(), player.m_20186_(), player.m_20189_(),
                        player.m_20191_().m_82400_(64.0));
                // If no real Hush is in range, the trap ends after the sound and advancements.
                if (hush != null) {
                    hush.forceAggroAt(player);
                }
            }
        }
    }

    /**
     * Gaslight reveal: the wall dissolves with a lower-pitched tone and a puff
     * of particles, and no Hush is alerted.  Server-side awards the
     * "Wrong Wall" advancement once.
     */
    private void triggerGaslightReveal(@NotNull Level level, @NotNull BlockPos pos, @NotNull Player player) {
        level.m_5594_(null, pos, ModSounds.HUSH_SHADOW_DISSOLVE.get(), SoundSource.BLOCKS, 1.0f, 0.75f);

        if (level instanceof ServerLevel serverLevel) {
            // Adding 0.5 to each coordinate puts both particle bursts at the centre of the block.
            // The bursts are 16 and 10 particles with a 0.3 spread on each axis.
            double cx = pos.m_123341_() + 0.5;
            double cy = pos.m_123342_() + 0.5;
            double cz = pos.m_123343_() + 0.5;
            serverLevel.m_8767_(ParticleTypes.f_123746_,
                    cx, cy, cz, 16, 0.3, 0.3, 0.3, 0.02);
            serverLevel.m_8767_(ParticleTypes.f_123755_,
                    cx, cy, cz, 10, 0.3, 0.3, 0.3, 0.01);
        }

        // The same once-per-player guard used in triggerTrap applies here, with its own key, so
        // wrong_wall is granted at most once.
        if (player instanceof ServerPlayer serverPlayer
                && !serverPlayer.getPersistentData().m_128471_("thehush:granted_wrong_wall")) {
            serverPlayer.getPersistentData().m_128379_("thehush:granted_wrong_wall", true);
            HushAdvancements.grant(serverPlayer, "wrong_wall");
        }
    }

    @Override
    public void m_6807_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull BlockState oldState, boolean isMoving) {
        // Every placement calls m_186460_ with this block and a delay of 1200.
        level.m_186460_(pos, this, 1200);
    }

    @Override
    public void m_213897_(@NotNull BlockState state, @NotNull ServerLevel level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        // The position is checked first, so a different block placed here since then is not
        // erased.
        if (level.m_8055_(pos).m_60713_(this)) {
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
        }
        // The flag is cleared even when the block is already gone, so stale gaslight entries do
        // not build up.
        consumeGaslightFlag(level, pos);
    }

    /**
     * Ambient telegraph: thin shadow particles, a whisper for a nearby
     * sneaking player, and an occasional flicker on adjacent torches.
     */
    @Override
    public void m_214162_(@NotNull BlockState state, @NotNull Level level, @NotNull BlockPos pos, @NotNull RandomSource random) {
        // Every call is forwarded; each of the three cues inside tickAll rolls its own odds, so
        // most calls show nothing.
        IllusionTelegraph.tickAll(level, pos, random);
    }
}
