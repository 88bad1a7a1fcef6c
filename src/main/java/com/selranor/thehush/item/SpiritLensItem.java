/*
 * Implements a limited-use lens. On the server it flashes light and sound and staggers each
 * HushEntity within 16 blocks inside a 60-degree cone of the player's view whose own lens cooldown
 * has run out, then deducts 5 sanity and spends one use. A static per-player map of CooldownState
 * gives each player a cooldown that grows by 100 ticks per use up to 900 and resets after 1000
 * idle ticks. getCooldownRemainingTicks reads that map, and clearPlayerCooldown and
 * retainCooldowns prune it. Uses are restored at an anvil by the static onAnvilUpdate subscriber.
 */
package com.selranor.thehush.item;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.network.HushSpiritLensFlashPacket;
import com.selranor.thehush.system.HushSanityManager;
import com.selranor.thehush.util.HushAdvancements;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.AnvilUpdateEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.Nullable;

@Mod.EventBusSubscriber(modid = "thehush", bus = Mod.EventBusSubscriber.Bus.FORGE)
public class SpiritLensItem extends Item {

    /**
     * Times are in ticks (20 per second). The cooldown before the next use is BASE plus escalation
     * times ESCALATION, capped at CAP, so it runs 400, 500, ... up to 900 after successive uses;
     * COOLDOWN_DECAY_TICKS is 1000 ticks.
     */
    private static final int BASE_COOLDOWN_TICKS = 300;
    private static final int COOLDOWN_ESCALATION_TICKS = 100;
    private static final int COOLDOWN_CAP_TICKS = 900;
    private static final int COOLDOWN_DECAY_TICKS = 20 * 50;
    private static final int PER_ITEM_COOLDOWN_TICKS = 20;
    private static final double RANGE = 16.0;

    /**
     * A lastUseTick of 0 means the player has never used the lens; escalationLevel counts uses
     * since the last reset.
     */
    private static final class CooldownState {
        long lastUseTick;
        int escalationLevel;
    }

    /**
     * Keyed by player UUID and static, so one entry covers a player in every level; entries live
     * until clearPlayerCooldown or retainCooldowns removes them.
     */
    private static final Map<UUID, CooldownState> PLAYER_COOLDOWNS = new ConcurrentHashMap<>();

    public SpiritLensItem(Properties properties) {
        super(properties);
    }

    /**
     * Uses the same repair-item test as onAnvilUpdate.
     */
    @Override
    public boolean m_6832_(ItemStack toRepair, ItemStack repair) {
        return repair.m_150930_(Items.f_151056_);
    }

    /**
     * Each repair item restores one point. For example, with 7 missing and 3 items on the right,
     * the output has 4, and both the level cost and the material cost are 3; with 2 missing and 64
     * items, only 2 are taken.
     */
    @SubscribeEvent
    public static void onAnvilUpdate(AnvilUpdateEvent event) {
        ItemStack left = event.getLeft();
        ItemStack right = event.getRight();
        if (!(left.m_41720_() instanceof SpiritLensItem) || !right.m_150930_(Items.f_151056_)) return;

        int missing = left.m_41773_();
        // A stack with nothing to restore gets no output, so the anvil offers nothing.
        if (missing <= 0) return;

        int pointsRepaired = Math.min(missing, right.m_41613_());

        ItemStack output = left.m_41777_();
        output.m_41721_(missing - pointsRepaired);
        event.setOutput(output);
        event.setCost(pointsRepaired);
        event.setMaterialCost(pointsRepaired);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);

        // When f_46443_ is set the call does nothing; every check and effect below runs only when
        // it is false.
        if (level.f_46443_) return InteractionResultHolder.m_19098_(stack);

        // Once m_41773_ reaches m_41776_, the lens refuses until repaired.
        if (stack.m_41773_() >= stack.m_41776_()) {
            if (player instanceof ServerPlayer sp)
                sp.m_5661_(Component.m_237115_("message.thehush.spirit_lens.needs_repair")
                        .m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        // Both refusal checks come before the cooldown state is touched, so a refused use neither
        // spends a use nor raises escalation.
        if (isTargetImmune(level, player)) {
            if (player instanceof ServerPlayer sp)
                sp.m_5661_(Component.m_237115_("message.thehush.spirit_lens.immune")
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.ITALIC), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        long now = level.m_46467_();

        CooldownState state = PLAYER_COOLDOWNS.computeIfAbsent(player.m_20148_(), k -> new CooldownState());

        // More than 1000 ticks since the last use drops escalation back to 0, restoring the
        // 300-tick base.
        if (state.lastUseTick > 0 && now - state.lastUseTick > COOLDOWN_DECAY_TICKS) {
            state.escalationLevel = 0;
        }

        // After the first use escalation is 1, so the wait is 300 + 100 = 400 ticks; the cap is
        // reached at escalation 6.
        int effectiveCooldown = BASE_COOLDOWN_TICKS + state.escalationLevel * COOLDOWN_ESCALATION_TICKS;
        if (effectiveCooldown > COOLDOWN_CAP_TICKS) effectiveCooldown = COOLDOWN_CAP_TICKS;
        long elapsed = now - state.lastUseTick;

        if (state.lastUseTick > 0 && elapsed < effectiveCooldown) {
            // Rounds up to whole seconds: with 400 effective and 150 elapsed, (400 - 150) / 20 =
            // 12.5 gives 13.
            int secondsLeft = (int) Math.ceil((effectiveCooldown - elapsed) / 20.0);
            if (player instanceof ServerPlayer sp)
                sp.m_5661_(Component.m_237110_("message.thehush.spirit_lens.cooldown", secondsLeft)
                        .m_130944_(ChatFormatting.RED, ChatFormatting.ITALIC), true);
            return InteractionResultHolder.m_19100_(stack);
        }

        // State is updated only after every refusal check has passed, so escalation counts
        // accepted uses only.
        player.m_36335_().m_41524_(this, PER_ITEM_COOLDOWN_TICKS);
        state.escalationLevel++;
        state.lastUseTick = now;

        level.m_6263_(null, player.m_20185_(), player.m_20186_(), player.m_20189_(),
                ModSounds.SPIRIT_LENS_FLASH.get(), SoundSource.PLAYERS, 1.2F, 0.75F + level.f_46441_.m_188501_() * 0.25F);

        if (level instanceof ServerLevel sl) {
            // Places the particles 0.8 along the look direction from the eye.
            Vec3 flashPos = player.m_146892_().m_82549_(player.m_20154_().m_82490_(0.8));
            sl.m_8767_(ModParticles.SPIRIT_LENS_FLASH.get(),
                    flashPos.f_82479_, flashPos.f_82480_, flashPos.f_82481_,
                    3, 0.05, 0.05, 0.05, 0.0);
        }

        // The packet and the sound notice go out on every accepted use, even when no hush is
        // revealed.
        if (level instanceof ServerLevel flashLevel)
            TheHushMod.sendToNearby(flashLevel, player.m_20183_(), 16, new HushSpiritLensFlashPacket());

        if (player instanceof ServerPlayer flashSourcePlayer)
            HushWorldEvents.notifyHushOfSound(flashSourcePlayer, player.m_20183_(), 14.0);

        boolean revealedAny = false;
        Vec3 lookVec = player.m_20154_();
        Vec3 eyePos = player.m_146892_();

        for (HushEntity hush : HushEntity.getActiveHushes()) {
            // Skips hushes in any other level by reference comparison.
            if (hush.m_9236_() != level) continue;

            Vec3 toHush = hush.m_20182_().m_82546_(eyePos);
            double distSq = toHush.m_82556_();

            // Uses the literal 16 squared (256), equal to RANGE squared; only isTargetImmune and
            // getRange read RANGE.
            if (distSq > 16 * 16) continue;

            Vec3 dirToHush = toHush.m_82541_();
            double dot = lookVec.m_82526_(dirToHush);

            // For unit-length vectors, a dot product of at least 0.5 means an angle of at most 60
            // degrees from the look direction.
            if (dot >= 0.5) {
                // A hush whose own lens cooldown is still positive is skipped here and counts as
                // immune in isTargetImmune.
                if (hush.getSpiritLensCooldown() > 0) continue;
                revealedAny = true;

                hush.m_21573_().m_26573_();
                hush.clearReposition();
                hush.setAttackCooldown(60);
                hush.setStaggerTicks(60);
                // Gives this hush its own 300-tick lens cooldown, separate from the player's
                // escalating one.
                hush.setSpiritLensCooldown(BASE_COOLDOWN_TICKS);

                level.m_6263_(null, hush.m_20185_(), hush.m_20186_(), hush.m_20189_(),
                        ModSounds.HUSH_BANISH.get(), SoundSource.HOSTILE,
                        1.5F, 0.6F + level.f_46441_.m_188501_() * 0.2F);

                hush.triggerHushAnimation("stagger");
            }
        }

        // The persistent-data flag lets the advancement be granted at most once per player.
        if (revealedAny && player instanceof ServerPlayer sp) {
            CompoundTag pd = sp.getPersistentData();
            if (!pd.m_128471_("thehush:granted_snapshot_reveal")) {
                pd.m_128379_("thehush:granted_snapshot_reveal", true);
                HushAdvancements.grant(sp, "snapshot_reveal");
            }
        }

        HushWorldEvents events = HushWorldEvents.getInstance();
        // Sanity is deducted on every accepted use, whether or not anything was revealed; it is
        // skipped when the events instance or its manager is null.
        if (events != null && player instanceof ServerPlayer sp) {
            HushSanityManager sanityManager = events.getSanityManager();
            if (sanityManager != null) {
                sanityManager.deductSanity(sp, 5f);
            }
        }

        // The earlier refusal keeps m_41773_ below m_41776_ here, so this increment always lands.
        if (stack.m_41773_() < stack.m_41776_()) {
            stack.m_41721_(stack.m_41773_() + 1);
        }

        // Notifies the inventory and, for a server player, the f_36096_ container, since the stack
        // was changed in place.
        player.m_150109_().m_6596_();
        if (player instanceof ServerPlayer sp)
            sp.f_36096_.m_38946_();

        return InteractionResultHolder.m_19090_(stack);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // Uses left are m_41776_ minus m_41773_, the same pair the use check compares.
        int remaining = stack.m_41776_() - stack.m_41773_();
        tooltip.add(Component.m_237110_("item.thehush.spirit_lens.uses", remaining).m_130940_(ChatFormatting.AQUA));
        tooltip.add(Component.m_237115_("item.thehush.spirit_lens.lore")
                .m_130944_(ChatFormatting.DARK_PURPLE, ChatFormatting.ITALIC));
        tooltip.add(Component.m_237115_("item.thehush.spirit_lens.hint").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("item.thehush.spirit_lens.repair_hint")
                .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.ITALIC));
        // The extra repair line appears only when flag.m_7050_() is true.
        if (flag.m_7050_()) {
            tooltip.add(Component.m_237115_("item.thehush.spirit_lens.repair_detail")
                    .m_130940_(ChatFormatting.DARK_GRAY));
        }
    }

    public static double getRange() {
        return RANGE;
    }

    /**
     * Repeats the cooldown formula from the use path using the escalation already raised by the
     * last use. For example, 150 ticks after a first use it returns 400 - 150 = 250. It returns 0
     * when there is no entry or no use yet, or when more than 1000 ticks have passed.
     */
    public static int getCooldownRemainingTicks(Player player) {
        CooldownState state = PLAYER_COOLDOWNS.get(player.m_20148_());
        if (state == null || state.lastUseTick <= 0) return 0;
        int effective = BASE_COOLDOWN_TICKS + state.escalationLevel * COOLDOWN_ESCALATION_TICKS;
        if (effective > COOLDOWN_CAP_TICKS) effective = COOLDOWN_CAP_TICKS;
        long elapsed = player.m_9236_().m_46467_() - state.lastUseTick;
        if (elapsed > COOLDOWN_DECAY_TICKS) return 0;
        return (int) Math.max(0, effective - elapsed);
    }

    public static void clearPlayerCooldown(UUID uuid) {
        PLAYER_COOLDOWNS.remove(uuid);
    }

    /**
     * Removes every entry whose UUID is not in the given set.
     */
    public static void retainCooldowns(Set<UUID> onlinePlayers) {
        PLAYER_COOLDOWNS.keySet().retainAll(onlinePlayers);
    }

    /**
     * Returns true only when at least one hush is in range and in the cone and every such hush
     * still has a positive lens cooldown; with no hush in view it returns false, so the lens still
     * fires.
     */
    private static boolean isTargetImmune(Level level, Player player) {
        Vec3 lookVec = player.m_20154_();
        Vec3 eyePos = player.m_146892_();
        boolean anyHittable = false;
        boolean anyStaggerable = false;
        for (HushEntity hush : HushEntity.getActiveHushes()) {
            if (hush.m_9236_() != level) continue;
            Vec3 toHush = hush.m_20182_().m_82546_(eyePos);
            if (toHush.m_82556_() > RANGE * RANGE) continue;
            if (lookVec.m_82526_(toHush.m_82541_()) < 0.5) continue;
            anyHittable = true;
            if (hush.getSpiritLensCooldown() <= 0) { anyStaggerable = true; break; }
        }
        return anyHittable && !anyStaggerable;
    }
}
