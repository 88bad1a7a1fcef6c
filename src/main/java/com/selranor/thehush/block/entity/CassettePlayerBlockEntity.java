/*
 * Block entity behind the cassette player. It holds one cassette stack and runs a server-ticked
 * sequence of insert, start, playback and eject steps whose step and countdown are saved and
 * synced to clients. insertCassette and ejectCassette set the step and timer. serverTick counts
 * the timer down and advances the step at zero, marking the entity changed and sending a block
 * update. The server plays no music itself: it sends CassetteSoundPacket messages to nearby
 * clients, and a client that gets an update during playback starts the loops on its own. The
 * GeckoLib controller picks its animation from the same step value.
 */
package com.selranor.thehush.block.entity;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.block.CassettePlayerBlock;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModBlockEntities;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.item.CassetteItem;
import com.selranor.thehush.network.CassetteSoundPacket;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushClientHooks;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import software.bernie.geckolib.animatable.GeoBlockEntity;
import software.bernie.geckolib.core.animatable.instance.AnimatableInstanceCache;
import software.bernie.geckolib.core.animatable.instance.SingletonAnimatableInstanceCache;
import software.bernie.geckolib.core.animation.AnimatableManager;
import software.bernie.geckolib.core.animation.AnimationController;
import software.bernie.geckolib.core.animation.RawAnimation;

public class CassettePlayerBlockEntity extends BlockEntity implements GeoBlockEntity {

    // ── GeckoLib animation states ──────────────────────────────────────
    private static final int INSERT_DURATION_TICKS = 10;
    /**
     * The start step lasts 40 ticks, two seconds at the standard 20 ticks per second, before
     * playback begins.
     */
    private static final int START_DURATION_TICKS = 40;
    /**
     * Eject waits 10 ticks before serverTick drops the cassette; insert waits the same 10 ticks
     * before the start step.
     */
    private static final int EJECT_DURATION_TICKS = 10;

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("idle");
    private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("spin");
    /**
     * INSERT and EJECT play their clip once and then settle into the idle loop.
     */
    private static final RawAnimation INSERT = RawAnimation.begin().thenPlay("insert").thenLoop("idle");
    private static final RawAnimation EJECT = RawAnimation.begin().thenPlay("eject").thenLoop("idle");

    /**
     * NBT keys; all four are written together, and only while a cassette is stored.
     */
    private static final String TAG_CASSETTE = "Cassette";
    private static final String TAG_TRACK_INDEX = "TrackIndex";
    private static final String TAG_STEP = "Step";
    private static final String TAG_TIMER = "Timer";

    /** Stored cassette — empty ItemStack when no cassette present. */
    private ItemStack cassette = ItemStack.f_41583_;
    /** Which track (0-6) the stored cassette is, for display. */
    private int trackIndex = -1;
    /**
     * Playback state machine:
     * 0 = nothing inserted (idle)
     * 1 = insert animation playing
     * 2 = start-playing animation playing
     * 3 = playback running (play loop)
     * 4 = eject animation playing
     */
    private int sequenceStep = 0;
    /** Ticks remaining in the current animation step. */
    private int timer = 0;

    /**
     * One cache per block entity, handed to GeckoLib through getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = new SingletonAnimatableInstanceCache(this);

    public CassettePlayerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    public CassettePlayerBlockEntity(BlockPos pos, BlockState state) {
        this(ModBlockEntities.CASSETTE_PLAYER.get(), pos, state);
    }

    // ── Insertion & eject ─────────────────────────────────────────

    /**
     * Insert a cassette item into the player.
     */
    public void insertCassette(@NotNull ItemStack stack, @Nullable Player player) {
        // Without a level nothing is stored, not even the stack.
        if (this.f_58857_ == null) return;
        // Stores the given stack object itself; no copy is made here, and any stack already held
        // is overwritten.
        this.cassette = stack;
        // Non-cassette items get -1, which skips the archivist bookkeeping below.
        this.trackIndex = getTrackIndex(stack);
        this.sequenceStep = 1; // insert animation
        this.timer = INSERT_DURATION_TICKS;
        this.f_58857_.m_5594_(null, this.f_58858_,
            ModSounds.CASSETTE_INSERT.get(), SoundSource.BLOCKS, 1.0f, 1.0f);

        // Grant Voices of the Past advancement + track cassette archivist progress
        if (player instanceof ServerPlayer sp) {
            // The persistent-data flag makes this advancement grant run only once per player.
            if (!sp.getPersistentData().m_128471_("thehush:granted_voices_of_the_past")) {
                sp.getPersistentData().m_128379_("thehush:granted_voices_of_the_past", true);
                HushAdvancements.grant(sp, "voices_of_the_past");
            }
            if (this.trackIndex >= 0) {
                int played = sp.getPersistentData().m_128451_("thehush:played_cassettes");
                // Each track sets its own bit: inserting tracks 0 and 2 gives 0b101 = 5. The
                // archivist check needs the low seven bits all set (127), meaning tracks 0 to 6
                // have each been inserted.
                played |= (1 << this.trackIndex);
                sp.getPersistentData().m_128405_("thehush:played_cassettes", played);
                if ((played & 0b1111111) == 0b1111111 && !sp.getPersistentData().m_128471_("thehush:granted_cassette_archivist")) {
                    sp.getPersistentData().m_128379_("thehush:granted_cassette_archivist", true);
                    HushAdvancements.grant(sp, "cassette_archivist");
                }
            }
            // Insertion counts as a sound with radius 8 for HushWorldEvents.
            HushWorldEvents.notifyHushOfSound(sp, this.f_58858_, 8.0D);
        }
        this.m_6596_();
        // The update is sent with the unchanged state first, then the setBlock below switches
        // HAS_CASSETTE on. Flag 3 notifies neighbours and sends the change to clients.
        this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
        this.f_58857_.m_7731_(this.f_58858_, this.m_58900_().m_61124_(CassettePlayerBlock.HAS_CASSETTE, true), 3);
        this.f_58857_.m_46717_(this.f_58858_, this.m_58900_().m_60734_());
    }

    /**
     * Begin ejecting the player. Triggers the eject animation, then drops
     * the cassette item on the server.
     */
    public void ejectCassette(@Nullable Player player) {
        // Does nothing when empty. The cassette stays stored until serverTick finishes step 4.
        if (this.cassette.m_41619_() || this.f_58857_ == null) return;
        // Client audio stops when the eject animation starts, not when the item drops.
        broadcastStopToAll();
        this.sequenceStep = 4;
        this.timer = EJECT_DURATION_TICKS;
        this.f_58857_.m_5594_(null, this.f_58858_,
            ModSounds.CASSETTE_EJECT.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        this.m_6596_();
        // HAS_CASSETTE is still true here; serverTick clears it when it drops the item.
        this.f_58857_.m_7260_(this.f_58858_, this.m_58900_(), this.m_58900_(), 3);
    }

    /** Eject immediately without animation. */
    public void ejectAll() {
        if (this.cassette.m_41619_() || this.f_58857_ == null) return;
        broadcastStopToAll();
        // Drops a copy at the block's own position at once, unlike the delayed eject in
        // serverTick, which drops it one block above. HAS_CASSETTE in the block state is left
        // unchanged here.
        Block.m_49840_(this.f_58857_, this.f_58858_, this.cassette.m_41777_());
        this.cassette = ItemStack.f_41583_;
        this.trackIndex = -1;
        this.sequenceStep = 0;
        this.timer = 0;
        this.m_6596_();
        this.f_58857_.m_46717_(this.f_58858_, this.m_58900_().m_60734_());
    }

    /** Stop all clients' audio for this player position. */
    private void broadcastStopToAll() {
        // Packets are only sent from a ServerLevel; on a client level these three helpers do
        // nothing.
        if (this.f_58857_ instanceof ServerLevel sl) {
            TheHushMod.sendToNearby(sl, this.f_58858_, 64.0,
                new CassetteSoundPacket(this.f_58858_, CassetteSoundPacket.Action.STOP));
        }
    }

    /** Broadcast crackle start to all clients. */
    private void broadcastCrackleStartToAll() {
        if (this.f_58857_ instanceof ServerLevel sl) {
            TheHushMod.sendToNearby(sl, this.f_58858_, 64.0,
                new CassetteSoundPacket(this.f_58858_, CassetteSoundPacket.Action.START_CRACKLE));
        }
    }

    /** Broadcast track (loop) start to all clients. */
    private void broadcastTrackStartToAll(SoundEvent trackSound) {
        if (this.f_58857_ instanceof ServerLevel sl) {
            // The track is sent as its sound event's identifier so the client can look it up.
            TheHushMod.sendToNearby(sl, this.f_58858_, 64.0,
                new CassetteSoundPacket(this.f_58858_, CassetteSoundPacket.Action.START_TRACK,
                    trackSound.m_11660_()));
        }
    }

    // ── Tick (animation cycling) ──────────────────────────────────

    /**
     * Server-side tick.
     * Advances the state machine through animation steps.
     */
    public static void serverTick(@NotNull Level level, @NotNull BlockPos pos,
                                  @NotNull BlockState state, @NotNull CassettePlayerBlockEntity be) {
        // Step 4 is handled first and on its own. At zero the copied cassette drops one block
        // above, every field resets and HAS_CASSETTE is switched off.
        if (be.sequenceStep == 4) {
            // Ejecting — drop cassette when animation finishes
            be.timer--;
            if (be.timer <= 0) {
                Block.m_49840_(level, pos.m_7494_(), be.cassette.m_41777_());
                be.cassette = ItemStack.f_41583_;
                be.trackIndex = -1;
                be.sequenceStep = 0;
                be.timer = 0;
                be.m_6596_();
                level.m_7731_(pos, state.m_61124_(CassettePlayerBlock.HAS_CASSETTE, false), 3);
                level.m_46717_(pos, state.m_60734_());
            }
            return;
        }
        // An idle player does no work at all.
        if (be.sequenceStep == 0) return;

        // The 60-tick check below runs after this decrement. A 4800-tick playback notifies at
        // timer 4740, 4680 and so on, and finally at 0 on its last tick. Only the nearest player
        // within 32 blocks, if any, is passed on, with radius 6.
        be.timer--;
        // Periodically notify hush of cassette music
        if (be.sequenceStep == 3 && be.timer % 60 == 0) {
            Player nearest =
                level.m_45924_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, 32.0, false);
            if (nearest != null)
                HushWorldEvents.notifyHushOfSound(nearest, pos, 6.0D);
        }
        // Steps change only on the tick the timer reaches zero.
        if (be.timer > 0) return;

        // Advance sequence
        if (be.sequenceStep == 1) {
            // Insert done → start the start animation
            be.timer = START_DURATION_TICKS;
            // Entering step 2 marks the entity changed and sends an update so clients switch from
            // INSERT to SPIN.
            be.sequenceStep = 2;
            be.m_6596_();
            level.m_7260_(pos, state, state, 3);
            level.m_5594_(null, pos, ModSounds.CASSETTE_START.get(), SoundSource.BLOCKS, 1.0f, 1.0f);
        } else if (be.sequenceStep == 2) {
            // Start animation done → begin playback (crackle + track)
            be.sequenceStep = 3;
            // Playback length comes from the cassette item; any other item falls back to 4800
            // ticks.
            be.timer = be.cassette.m_41720_() instanceof CassetteItem ci ? ci.getDurationTicks() : 4800;
            be.m_6596_();
            SoundEvent trackSound = be.getCassetteSound();
            // The track loop is sent before the crackle. With no sound for the item, only the
            // crackle starts.
            if (trackSound != null) {
                be.broadcastTrackStartToAll(trackSound);
            }
            be.broadcastCrackleStartToAll();
            level.m_7260_(pos, state, state, 3);
        } else if (be.sequenceStep == 3) {
            // When playback ends, client audio stops and the step returns to 0. The cassette stays
            // inside and HAS_CASSETTE stays true, so it must still be ejected.
            be.broadcastStopToAll();
            be.sequenceStep = 0;
            be.timer = 0;
            be.m_6596_();
            level.m_7260_(pos, state, state, 3);
        }
    }

    // ── Helpers ───────────────────────────────────────────────────

    private int getTrackIndex(ItemStack stack) {
        return stack.m_41720_() instanceof CassetteItem ci ? ci.getTrackIndex() : -1;
    }

    @Nullable
    public SoundEvent getCassetteSound() {
        return cassette.m_41720_() instanceof CassetteItem ci ? ci.getCassetteSound() : null;
    }

    public int getTrackIndexForDisplay() {
        return trackIndex;
    }

    public boolean hasCassette() {
        return !cassette.m_41619_();
    }

    public boolean isPlaying() {
        // True for steps 2, 3 and 4, so it also covers ejecting. The animation controller tests
        // step 4 before it calls this.
        return sequenceStep >= 2;
    }

    // ── NBT ───────────────────────────────────────────────────────

    @Override
    protected void m_183515_(@NotNull CompoundTag tag) {
        super.m_183515_(tag);
        // An empty player writes none of the four keys, and load treats a missing Cassette key as
        // a full reset.
        if (!cassette.m_41619_()) {
            tag.m_128365_(TAG_CASSETTE, cassette.m_41739_(new CompoundTag()));
            tag.m_128405_(TAG_TRACK_INDEX, trackIndex);
            tag.m_128405_(TAG_STEP, sequenceStep);
            tag.m_128405_(TAG_TIMER, timer);
        }
    }

    @Override
    public void m_142466_(@NotNull CompoundTag tag) {
        super.m_142466_(tag);
        if (tag.m_128441_(TAG_CASSETTE)) {
            cassette = ItemStack.m_41712_(tag.m_128469_(TAG_CASSETTE));
            // Step and timer resume at their saved values, so a world reloaded mid-playback
            // continues the countdown.
            trackIndex = tag.m_128451_(TAG_TRACK_INDEX);
            sequenceStep = tag.m_128451_(TAG_STEP);
            timer = tag.m_128451_(TAG_TIMER);
        } else {
            // No cassette → fully reset state
            cassette = ItemStack.f_41583_;
            trackIndex = -1;
            sequenceStep = 0;
            timer = 0;
        }
    }

    // ── Client sync ───────────────────────────────────────────────

    @Override
    @NotNull
    public CompoundTag m_5995_() {
        // The sync tag carries the same fields as the save, so clients learn the current step and
        // timer.
        CompoundTag tag = super.m_5995_();
        this.m_183515_(tag);
        return tag;
    }

    @Nullable
    @Override
    public Packet<ClientGamePacketListener> m_58483_() {
        // The packet's tag is built from the update tag above.
        return ClientboundBlockEntityDataPacket.m_195640_(this);
    }

    @Override
    public void onDataPacket(Connection connection, ClientboundBlockEntityDataPacket pkt) {
        CompoundTag tag = pkt.m_131708_();
        // A packet without a tag leaves the client state untouched.
        if (tag != null) {
            handleUpdateTag(tag);
        }
    }

    @Override
    public void handleUpdateTag(CompoundTag tag) {
        m_142466_(tag);
        // Client: kick off crackle + track loops if playback already in progress
        if (this.f_58857_ != null && this.f_58857_.f_46443_ && sequenceStep == 3) {
            // Whenever a client gets an update showing step 3, such as on loading the chunk
            // mid-song, it starts the crackle and then the track. This runs on every such update,
            // not just the first.
            HushClientHooks.startCassettePlayback(this.f_58858_);
            SoundEvent trackSound = getCassetteSound();
            if (trackSound != null) {
                HushClientHooks.startCassetteTrack(this.f_58858_, trackSound.m_11660_());
            }
        }
    }

    @Override
    public void m_7651_() {
        // On removal the server tells nearby clients to stop, and a client stops its own audio, so
        // no loop outlives the block.
        if (this.f_58857_ != null) {
            if (!this.f_58857_.f_46443_) {
                broadcastStopToAll();
            } else {
                HushClientHooks.stopCassettePlayback(this.f_58858_);
            }
        }
        super.m_7651_();
    }

    // ── GeckoLib ──────────────────────────────────────────────────

    @Override
    public void registerControllers(final AnimatableManager.ControllerRegistrar controllers) {
        // The controller is named playback and uses a 6-tick transition. Step 4 is tested before
        // isPlaying, so ejecting shows EJECT rather than SPIN, and step 1 shows INSERT.
        controllers.add(new AnimationController<>(this, "playback", 6, state -> {
            if (sequenceStep == 4) return state.setAndContinue(EJECT);
            if (sequenceStep == 1) return state.setAndContinue(INSERT);
            if (isPlaying()) return state.setAndContinue(SPIN);
            return state.setAndContinue(IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return this.cache;
    }
}
