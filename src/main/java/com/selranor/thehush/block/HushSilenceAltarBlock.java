/*
 * Turns an altar block into the in-world handle for rituals kept by the shared ritual manager from
 * HushWorldEvents. On the server, a right click is routed by the block's ACTIVE property and the
 * held item to that manager, which starts, cancels or looks up a ritual keyed by dimension and
 * position. The block stores no ritual data itself; ACTIVE is its only state, and it starts false.
 * Removing an active altar notifies the manager, client display ticks emit particles while ACTIVE
 * is true, and static delegates let other code clear rituals for every dimension or for one.
 */
package com.selranor.thehush.block;

import com.selranor.thehush.block.entity.HushSilenceAltarBlockEntity;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.item.RelicItem;
import com.selranor.thehush.system.ritual.HushRitualInstance;
import com.selranor.thehush.system.ritual.HushRitualManager;
import com.selranor.thehush.system.ritual.HushRitualPhase;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HushSilenceAltarBlock extends Block implements EntityBlock {

    /**
     * Read by the right-click, removal and particle code to tell a running ritual from an idle
     * altar; this file only ever sets it to false.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.m_61465_("active");

    // Altar shape: full width, 14 pixels tall
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 14, 16);

    /**
     * Each placed altar gets its own block entity holding the given position and state.
     */
    @Nullable
    @Override
    public BlockEntity m_142194_(@NotNull BlockPos pos, @NotNull BlockState state) {
        return new HushSilenceAltarBlockEntity(pos, state);
    }

    public HushSilenceAltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // The default state has ACTIVE false, so a freshly placed altar takes the inactive branch
        // of the right-click handler.
        this.m_49959_(this.f_49792_.m_61090_().m_61124_(ACTIVE, false));
    }

    @Override
    public RenderShape m_7514_(@NotNull BlockState state) {
        // Animated entity-block rendering skips the static block model, so the altar is drawn by
        // its block entity renderer.
        return RenderShape.ENTITYBLOCK_ANIMATED;
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same box is returned for every state, so an active altar has the same outline as an
        // idle one.
        return SHAPE;
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        // The base constructor builds the state definition from this before the default state is
        // set; without this entry, setting ACTIVE there would fail.
        builder.m_61104_(ACTIVE);
    }

    /** Shortcut to the global ritual orchestrator. */
    private static HushRitualManager ritualManager() {
        return HushWorldEvents.getInstance().getRitualManager();
    }

    /**
     * Right-click logic:
     * <ul>
     *   <li>Inactive altar + relic in hand → begin ritual (if the campaign gate is met).</li>
     *   <li>Inactive altar + any other item → shows flavor text (no ritual).</li>
     *   <li>Active altar + shift-click with empty hand and cancel cooldown elapsed → cancel ritual.</li>
     *   <li>Active altar in binding phase → starts binding channeling.</li>
     *   <li>Active altar + any other state → reminds player it's already in progress.</li>
     * </ul>
     */
    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        ItemStack stack = player.m_21120_(hand);

        // The client skips all of this and falls through to the final result, and so does any
        // player that is not a server player.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            HushRitualManager ritualManager = ritualManager();

            if (state.m_61143_(ACTIVE)) {
                // --- Ritual already in progress ---
                GlobalPos gpos = GlobalPos.m_122643_(level.m_46472_(), pos);
                // Keying by dimension plus position keeps altars at the same coordinates in
                // different dimensions apart.
                HushRitualInstance instance = ritualManager.getInstance(gpos);

                // A null instance while ACTIVE is true leads straight to CONSUME with no message.
                if (instance != null) {
                    // Shift-click with empty hand → cancel ritual (with cooldown)
                    if (player.m_6144_() && stack.m_41619_()) {
                        // While the cooldown is above zero the click is swallowed: control skips
                        // the else branch and ends at CONSUME.
                        if (instance.cancelCooldownTicks <= 0) {
                            ritualManager.cancelRitual((ServerLevel) level, pos, serverPlayer, gpos);
                            return InteractionResult.SUCCESS;
                        }
                        // Cancel on cooldown — nothing happens
                    } else {
                        if (instance.phase == HushRitualPhase.BINDING) {
                            // Remembering the old flag lets repeated clicks during binding keep
                            // channeling on without sending the start message again.
                            boolean wasBinding = instance.bindingChanneling;
                            instance.bindingChanneling = true;
                            if (!wasBinding) {
                                // The true flag shows the text above the hotbar instead of in
                                // chat.
                                serverPlayer.m_5661_(
                                        Component.m_237115_("block.thehush.silence_altar.binding_start")
                                                .m_130944_(ChatFormatting.RED, ChatFormatting.BOLD),
                                        true
                                );
                            }
                            return InteractionResult.SUCCESS;
                        }

                        // Any other interaction → reminder
                        serverPlayer.m_5661_(
                                Component.m_237115_("block.thehush.silence_altar.already_active")
                                        .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC),
                                true
                        );
                    }
                }
                // Every active-altar path ends in CONSUME except a cancel or a binding click,
                // which return SUCCESS above.
                return InteractionResult.CONSUME;
            }

            // --- Inactive altar ---
            if (stack.m_41720_() instanceof RelicItem) {
                // Check campaign gate
                if (!ritualManager.meetsCampaignGate(serverPlayer)) {
                    serverPlayer.m_5661_(
                            Component.m_237115_("message.thehush.altar_silent_history")
                                    .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC),
                            true
                    );
                    // Returning here leaves the relic in hand and no ritual started.
                    return InteractionResult.CONSUME;
                }

                // Passes the held stack and the altar's current state to the manager; what becomes
                // of the relic is left to it.
                ritualManager.startRitual(state, (ServerLevel) level, pos, serverPlayer, stack);
                return InteractionResult.SUCCESS;
            }

            // No valid relic → flavor hint
            serverPlayer.m_5661_(
                    Component.m_237115_("block.thehush.silence_altar.requires_relic")
                            .m_130940_(ChatFormatting.GRAY),
                    true
            );
        }

        // Reached by the client on every click and by the server after the no-relic hint; it gives
        // SUCCESS on the client and CONSUME on the server.
        return InteractionResult.m_19078_(level.m_5776_());
    }

    @Override
    public void m_6810_(BlockState state, Level level, BlockPos pos, BlockState newState, boolean isMoving) {
        // Only clean up ritual if the altar is actually being removed (not state-changed)
        if (state.m_61143_(ACTIVE) && !state.m_60713_(newState.m_60734_())) {
            // Ritual cleanup runs only on the server; the client side of the removal does nothing
            // here.
            if (!level.f_46443_) {
                GlobalPos gpos = GlobalPos.m_122643_(level.m_46472_(), pos);
                if (level instanceof ServerLevel sl)
                    ritualManager().onAltarRemoved(sl, pos, gpos);
            }
        }
        // Runs for every removal, active or not, so the base removal handling always proceeds.
        super.m_6810_(state, level, pos, newState, isMoving);
    }

    @Override
    public void m_214162_(BlockState state, Level level, BlockPos pos, RandomSource random) {
        // An idle altar emits nothing on its random display ticks.
        if (state.m_61143_(ACTIVE)) {
            // Each random value lies in [0, 1), so the offset spans -0.5 to just under 0.5 and
            // particles start anywhere across the block's width; a draw of 0.9 gives x + 0.9.
            double x = pos.m_123341_() + 0.5 + (random.m_188500_() - 0.5);
            // Height runs from 0.8 to just under 1.3 above the base, starting just below the
            // 14-pixel top at 0.875.
            double y = pos.m_123342_() + 0.8 + random.m_188500_() * 0.5;
            double z = pos.m_123343_() + 0.5 + (random.m_188500_() - 0.5);

            // Both particles drift straight up, the first twice as fast as the second.
            level.m_7106_(ParticleTypes.f_123755_, x, y, z, 0, 0.08, 0);
            level.m_7106_(ParticleTypes.f_123745_, x, y, z, 0, 0.04, 0);

            // Particle ring around the base
            if (random.m_188503_(4) == 0) {
                // A ring particle appears on about one display tick in four. The angle advances
                // 0.02 radians per game tick plus up to one radian of jitter; at game time 100
                // with no jitter it is 2.0, giving offsets of about -0.50 in x and 1.09 in z from
                // the centre.
                double angle = level.m_46467_() * 0.02 + random.m_188500_();
                double rx = pos.m_123341_() + 0.5 + Math.cos(angle) * 1.2;
                double rz = pos.m_123343_() + 0.5 + Math.sin(angle) * 1.2;
                // The ring sits 0.2 above the base at radius 1.2, reaching past the altar's own
                // block.
                level.m_7106_(ParticleTypes.f_123757_, rx, pos.m_123342_() + 0.2, rz, 0, 0.01, 0);
            }
        }
    }

    // ── Public cleanup delegates ──

    public static void cleanupAllRituals() {
        // Static, so callers need no altar instance; the manager does all the work.
        ritualManager().cleanupAllRituals();
    }

    public static void cleanupForDimension(ResourceKey<Level> dimension) {
        ritualManager().cleanupForDimension(dimension);
    }
}
