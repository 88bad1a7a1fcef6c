/*
 * Makes the entity walk to a nearby block that HushMorphTells accepts, take on that block's look,
 * and then burst out with a screech, particles and a lock-on to its stalk target. The start check
 * needs the feature enabled, attention between 25 and 60, a valid target, and no one watching
 * within 20 blocks. On each attempt it advances a grid scan around the entity by up to 200
 * positions until a match turns up. Start sets a random disguise length and paths to the block.
 * Each tick then checks for arrival, chest creaking and the three reveal triggers. reveal clears
 * the morph, sets attention to 60 and rolls the next cooldown.
 */
package com.selranor.thehush.entity.ai.sabotage;

import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushMorphTells;
import com.selranor.thehush.entity.ai.HushBaseGoal;
import com.selranor.thehush.init.ModParticles;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.system.HushSanityManager;
import com.selranor.thehush.util.HushAdvancements;

import java.util.EnumSet;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class HushVisualMimicGoal extends HushBaseGoal {
    /**
     * Each reveal sets a cooldown of COOLDOWN_MIN plus a random 0 to COOLDOWN_RND, so 160 to 320
     * ticks; the constructor uses only the minimum.
     */
    private static final int COOLDOWN_MIN = 160;
    private static final int COOLDOWN_RND = 160;

    // Block detection
    private static final int SCAN_RADIUS          = 12;
    private static final int SCAN_VERTICAL        = 4;
    /**
     * The box is 25×9×25, or 5625 positions, so a full sweep with no match takes 29 start
     * attempts: 28 of 200 positions plus one of 25.
     */
    private static final int SCAN_SAMPLES_PER_TICK = 200;

    private static final int DISGUISE_MIN_TICKS = 80;
    private static final int DISGUISE_MAX_TICKS = 160;
    private static final double PLAYER_REVEAL_DISTANCE = 4.0;
    private static final double UNOBSERVED_RADIUS = 20.0;
    /**
     * This is a squared distance, so arrival means being within 1.5 blocks of the block's bottom
     * centre.
     */
    private static final double ARRIVAL_DISTANCE_SQR = 2.25;
    private static final double PRE_REVEAL_CREAK_DISTANCE = 6.0;
    private static final int PRE_REVEAL_CREAK_TICKS = 15;

    private BlockPos targetBlock;
    private boolean  disguised;
    private boolean  hasArrived;
    private int      disguiseTimer;
    /**
     * Holds the block type read from the world on arrival; it is null during the approach and
     * after reveal, which keeps creaking off until the morph begins.
     */
    private Block morphBlock;

    // Incremental scan state
    private int     scanCursor = 0;
    /**
     * When false, the next scan call restarts at index 0; it becomes false after a match or after
     * a full sweep that found nothing.
     */
    private boolean scanActive = false;

    public HushVisualMimicGoal(HushEntity hush) {
        super(hush, EnumSet.of(Goal.Flag.MOVE));
        setCooldown(COOLDOWN_MIN);
    }

    @Override
    public boolean m_8036_() {
        if (hush.m_9236_() == null) return false;
        if (tickCooldown())      return false;
        if (!HushConfig.canVisualMimicry()) return false;
        if (!isAvailable())      return false;

        // Must not be an illusion or already morphed
        if (hush.isIllusion() || hush.isMorphed()) return false;

        // Only possible at modest attention levels
        if (!attentionInRange(25, 60)) return false;

        Player player = getValidTarget();
        if (player == null) return false;

        // Must be unobserved at start
        if (!isUnobserved(player, UNOBSERVED_RADIUS)) return false;

        // Tick the incremental scan each activation attempt
        targetBlock = tickInterestingBlockScan();
        // A null result means the sweep is either still in progress or ended empty; both retry on
        // later attempts, the empty case from index 0.
        if (targetBlock == null) return false;

        setGoalTarget(player);
        return true;
    }

    @Override
    public boolean m_8045_() {
        if (hush.m_9236_() == null) return false;
        if (!isAvailable())      return false;
        // Only the disguised flag keeps the goal running, so the reveal checks in the tick decide
        // when it ends.
        return disguised;
    }

    @Override
    public void m_8056_() {
        // On this guard path, leaving disguised false makes the continue check fail at once.
        if (targetBlock == null || hush.m_9236_() == null) {
            disguised = false;
            cleanup();
            return;
        }
        disguised     = true;
        hasArrived    = false;
        morphBlock    = null;
        // The random bound is 81, which gives 0 to 80 extra ticks, so the timer spans 80 to 160.
        disguiseTimer = DISGUISE_MIN_TICKS
                      + hush.m_217043_().m_188503_(DISGUISE_MAX_TICKS - DISGUISE_MIN_TICKS + 1);
        tryMoveToBlock(targetBlock, 1.0);
    }

    @Override
    public void m_8037_() {
        if (!disguised || hush.m_9236_() == null) return;

        // The timer also counts down while walking, so a long approach shortens the time spent
        // morphed.
        disguiseTimer--;

        if (!hasArrived) {
            double distSqr = hush.m_20275_(
                targetBlock.m_123341_() + 0.5, targetBlock.m_123342_(),
                targetBlock.m_123343_() + 0.5);
            if (distSqr < ARRIVAL_DISTANCE_SQR) {
                hasArrived = true;
                beginMorph();
            }
        }

        // Only chest-family disguises creak. Creaking is on when 15 or fewer ticks remain or a
        // valid target is closer than 6 blocks, and off otherwise.
        if (hasArrived && morphBlock != null && isChestFamily(morphBlock)) {
            Player nearby = getValidTarget();
            boolean nearingReveal = disguiseTimer <= PRE_REVEAL_CREAK_TICKS
                || (nearby != null && hush.m_20270_(nearby) < PRE_REVEAL_CREAK_DISTANCE);
            hush.setMorphCreaking(nearingReveal);
        }

        // Check for player interaction
        if (hush.consumePendingMorphInteractReveal()) {
            reveal();
            return;
        }

        // Check for player too close
        Player player = getValidTarget();
        // A target closer than 4 blocks springs the ambush, even before the entity has reached the
        // block.
        if (player != null && hush.m_20270_(player) < PLAYER_REVEAL_DISTANCE) {
            reveal();
            return;
        }

        if (disguiseTimer <= 0) {
            reveal();
        }
    }

    @Override
    public void m_8041_() {
        if (disguised) reveal();
        cleanup();
    }

    // -------------------------------------------------------------------------

    private void beginMorph() {
        if (hush.m_9236_() == null) return;
        BlockState targetState = hush.m_9236_().m_8055_(targetBlock);
        // The block is read at arrival time, so the disguise copies what is there now, not what
        // the scan found.
        morphBlock = targetState.m_60734_();

        float sanity = HushSanityManager.getSanityForPlayer(hush.getPreferredStalkTarget());
        // The tell seed depends on the morph block, the preferred target's sanity and the entity's
        // random source.
        byte tellSeed = HushMorphTells.rollTellSeed(morphBlock, sanity, hush.m_217043_());

        hush.setMorphBlock(morphBlock);
        hush.setMorphTellSeed(tellSeed);
        hush.triggerAnim("body_twitch", "morph_compress");
    }

    private static boolean isChestFamily(Block block) {
        return block == Blocks.f_50087_
            || block == Blocks.f_50325_;
    }

    private void reveal() {
        // This guard lets both the tick and the stop method call reveal, while the effects and
        // cooldown run only once.
        if (!disguised) return;
        disguised  = false;
        hasArrived = false;
        morphBlock = null;
        hush.setMorphBlock(null);
        hush.setMorphCreaking(false);
        hush.triggerAnim("body_twitch", "morph_expand");

        if (hush.m_9236_() instanceof ServerLevel sl) {
            sl.m_5594_(null, hush.m_20183_(),
                ModSounds.HUSH_SCREECH.get(),
                SoundSource.HOSTILE, 1.2F, 0.8F + sl.f_46441_.m_188501_() * 0.4F);

            // Shadow Wisp burst
            for (ServerPlayer sPlayer : sl.m_6907_()) {
                // A squared distance of 1024 limits the burst to players within 32 blocks. Each of
                // them gets 15 wisps spread ±0.6 sideways and 0 to 2.5 upward.
                if (hush.m_20280_(sPlayer) > 32 * 32) continue;
                for (int i = 0; i < 15; i++) {
                    double dx = (hush.m_217043_().m_188500_() - 0.5) * 1.2;
                    double dy = hush.m_217043_().m_188500_() * 2.5;
                    double dz = (hush.m_217043_().m_188500_() - 0.5) * 1.2;
                    sl.m_8624_(sPlayer, (SimpleParticleType)ModParticles.SHADOW_WISP.get(), true,
                        hush.m_20185_() + dx, hush.m_20186_() + dy, hush.m_20189_() + dz,
                        1, (hush.m_217043_().m_188500_() - 0.5) * 0.05, hush.m_217043_().m_188500_() * 0.05 + 0.02, (hush.m_217043_().m_188500_() - 0.5) * 0.05, 0.05);
                }
            }
        }

        // Player sees it and immediately becomes stalked
        hush.setAttentionLevel(60);
        // The preferred stalk target becomes the combat target, whoever was close when the reveal
        // happened.
        Player nearest = hush.getPreferredStalkTarget();
        if (nearest != null) {
            hush.m_6710_(nearest);
            if (nearest instanceof ServerPlayer sPlayer) {
                // A persistent-data flag limits the advancement grant to the first ambush per
                // player; the message is still sent on every reveal.
                if (!sPlayer.getPersistentData().m_128471_("thehush:granted_mimic_ambush")) {
                    sPlayer.getPersistentData().m_128379_("thehush:granted_mimic_ambush", true);
                    HushAdvancements.grant(sPlayer, "mimic_ambush");
                }
                sPlayer.m_5661_(
                    Component.m_237115_("message.thehush.mimic_ambush_reveal")
                    .m_130944_(ChatFormatting.DARK_RED, ChatFormatting.ITALIC), 
                    true);
            }
        }
        // The next cooldown is rolled from the level's random source when a level exists, and from
        // the entity's otherwise.
        setCooldown(COOLDOWN_MIN + (hush.m_9236_() != null ? hush.m_9236_().f_46441_ : hush.m_217043_()).m_188503_(COOLDOWN_RND + 1));
    }

    // -------------------------------------------------------------------------

    private BlockPos tickInterestingBlockScan() {
        if (hush.m_9236_() == null) return null;

        int sizeX = SCAN_RADIUS * 2 + 1;          // 25
        int sizeY = SCAN_VERTICAL * 2 + 1;        // 9
        int sizeZ = SCAN_RADIUS * 2 + 1;          // 25
        int total = sizeX * sizeY * sizeZ;         // 5625

        if (!scanActive) {
            scanCursor = 0;
            scanActive = true;
        }

        // The centre is read on each call, so a sweep spread over several attempts covers a box
        // that moves with the entity.
        BlockPos hushPos = hush.m_20183_();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int sampled = 0;

        while (sampled < SCAN_SAMPLES_PER_TICK && scanCursor < total) {
            int idx = scanCursor;
            // The cursor decodes x-major with 225 positions per x slice; for example, index 230
            // gives x=-11, y=-4, z=-7 relative to the entity.
            int x   = (idx / (sizeY * sizeZ)) - SCAN_RADIUS;
            int rem = idx % (sizeY * sizeZ);
            int y   = (rem / sizeZ) - SCAN_VERTICAL;
            int z   = (rem % sizeZ) - SCAN_RADIUS;
            scanCursor++;
            sampled++;

            pos.m_122178_(hushPos.m_123341_() + x, hushPos.m_123342_() + y, hushPos.m_123343_() + z);
            BlockState state = hush.m_9236_().m_8055_(pos);

            if (HushMorphTells.isTargetBlock(state)
                    && hush.m_9236_().m_46859_(pos.m_7494_())) {
                scanActive = false;
                return pos.m_7949_();
            }
        }

        if (scanCursor >= total) {
            scanActive = false;
        }
        return null;
    }
}
