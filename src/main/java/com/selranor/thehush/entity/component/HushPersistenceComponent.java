/*
 * Keeps a HushEntity's state across saves and remembers which players it has killed.
 * addAdditionalSaveData copies the entity's tick counters, optional targets and stolen items into
 * a tag, and readAdditionalSaveData writes them back through the entity's setters. Missing keys
 * come back as zero, NaN or null. Killed players live in a UUID set paired with a map of game-time
 * stamps. Both are filled by recordKilledPlayer and restored on load, and entries older than
 * KILLED_PLAYER_EXPIRY_TICKS are pruned lazily, only when isKilledPlayer is asked.
 */
package com.selranor.thehush.entity.component;

import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushRepositionFinder;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public final class HushPersistenceComponent {
    private final HushEntity entity;
    /**
     * Every UUID here has a matching timestamp in the map below, because both recordKilledPlayer
     * and the loader add to the two together and expiry removes from both.
     */
    private final Set<UUID> killedPlayers = new HashSet<>();
    private final Map<UUID, Long> killedPlayerTimestamps = new HashMap<>();

    /**
     * At the standard 20 ticks per second this is ten minutes. An entry stamped at tick 5000 is
     * still kept at tick 17000 (age exactly 12000) and dropped from tick 17001.
     */
    private static final long KILLED_PLAYER_EXPIRY_TICKS = 12000L;

    public HushPersistenceComponent(HushEntity entity) {
        this.entity = entity;
    }

    public void addAdditionalSaveData(CompoundTag tag) {
        // A tag written without this key reads back as version 0.
        tag.m_128405_("thehush:data_version", 1);
        ListTag killedList = new ListTag();
        for (UUID id : killedPlayers) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("UUID", id);
            Long timestamp = killedPlayerTimestamps.get(id);
            if (timestamp != null) {
                entry.m_128356_("Timestamp", timestamp);
            }
            killedList.add(entry);
        }
        tag.m_128365_("KilledPlayers", killedList);

        tag.m_128405_("AttentionGrudge", entity.getAttentionGrudgeTicks());
        tag.m_128405_("AttackCooldown", entity.getAttackCooldown());
        tag.m_128405_("SpiritLensCooldown", entity.getSpiritLensCooldown());
        tag.m_128405_("StaggerTicks", entity.getStaggerTicks());
        tag.m_128405_("PanicMove", entity.getPanicMoveTicks());
        tag.m_128405_("EnrageBoost", entity.getEnrageBoostTicks());
        tag.m_128405_("HuntScreech", entity.getHuntScreechTicks());
        tag.m_128405_("VerticalClimbAssist", entity.getVerticalClimbAssistTicks());
        tag.m_128405_("TopOutLock", entity.getTopOutLockTicks());
        // NaN marks "no top-out target", so the key is left out and the loader maps its absence
        // back to NaN.
        if (!Double.isNaN(entity.getTopOutTargetY())) {
            tag.m_128347_("TopOutTargetY", entity.getTopOutTargetY());
        }
        tag.m_128405_("ForcedTarget", entity.getForcedTargetTicks());
        if (entity.getStalkTargetUuid() != null) {
            tag.m_128362_("StalkTarget", entity.getStalkTargetUuid());
        }
        tag.m_128405_("StalkSwitchCooldown", entity.getStalkSwitchCooldown());

        tag.m_128405_("RepositionMove", entity.getRepositionMoveTicks());
        tag.m_128405_("RepositionSearchThrottle", entity.getRepositionSearchThrottle());
        // The position is stored as three separate ints. The loader treats the presence of the X
        // key as the sign that a target was saved.
        if (entity.getRepositionTarget() != null) {
            tag.m_128405_("RepositionTargetX", entity.getRepositionTarget().m_123341_());
            tag.m_128405_("RepositionTargetY", entity.getRepositionTarget().m_123342_());
            tag.m_128405_("RepositionTargetZ", entity.getRepositionTarget().m_123343_());
        }

        tag.m_128405_("PlayerDamageTicks", entity.getPlayerDamageTicks());
        tag.m_128405_("DormantTicks", entity.getDormantTicks());
        tag.m_128405_("DormantRetries", entity.getDormantRetries());
        if (entity.getDormantReturnTarget() != null) {
            tag.m_128362_("DormantReturnTarget", entity.getDormantReturnTarget());
        }
        // The owner is only written alongside a non-empty item list. An owner with no items is
        // therefore lost, and it reads back as null.
        if (!entity.getStolenItemList().isEmpty()) {
            ListTag stolenList = new ListTag();
            for (ItemStack stack : entity.getStolenItemList()) {
                stolenList.add(stack.m_41739_(new CompoundTag()));
            }
            tag.m_128365_("StolenItems", stolenList);
            if (entity.getStolenItemsOwner() != null) {
                tag.m_128362_("StolenItemsOwner", entity.getStolenItemsOwner());
            }
        }
    }

    public void readAdditionalSaveData(CompoundTag tag) {
        int dataVersion = tag.m_128441_("thehush:data_version") ? tag.m_128451_("thehush:data_version") : 0;

        killedPlayers.clear();
        killedPlayerTimestamps.clear();
        // The 10 asks for compound entries. If the key is absent, an empty list comes back and the
        // loop does nothing.
        ListTag killedList = tag.m_128437_("KilledPlayers", 10);
        // With no level yet attached, gameTime is 0, and the expiry check below then keeps every
        // entry.
        long gameTime = entity.m_9236_() != null ? entity.m_9236_().m_46467_() : 0L;
        for (int i = 0; i < killedList.size(); i++) {
            CompoundTag entry = killedList.m_128728_(i);
            if (entry.m_128403_("UUID")) {
                UUID uuid = entry.m_128342_("UUID");
                // An entry saved without a timestamp is stamped with the current time, so it gets
                // a full fresh expiry window.
                long timestamp = entry.m_128441_("Timestamp") ? entry.m_128454_("Timestamp") : gameTime;
                // The same cutoff as expireKilledPlayerEntries: at tick 20000, an entry stamped
                // 8000 (age 12000) is kept, and one stamped 7999 is dropped.
                if (gameTime <= 0 || (gameTime - timestamp) <= KILLED_PLAYER_EXPIRY_TICKS) {
                    killedPlayers.add(uuid);
                    killedPlayerTimestamps.put(uuid, timestamp);
                }
            }
        }

        entity.setAttentionGrudgeTicks(tag.m_128451_("AttentionGrudge"));
        entity.setAttackCooldown(tag.m_128451_("AttackCooldown"));
        entity.setSpiritLensCooldown(tag.m_128451_("SpiritLensCooldown"));
        entity.setStaggerTicks(tag.m_128451_("StaggerTicks"));
        entity.setPanicMoveTicks(tag.m_128451_("PanicMove"));
        entity.setEnrageBoostTicks(tag.m_128451_("EnrageBoost"));
        entity.setHuntScreechTicks(tag.m_128451_("HuntScreech"));
        entity.setVerticalClimbAssistTicks(tag.m_128451_("VerticalClimbAssist"));
        entity.setTopOutLockTicks(tag.m_128451_("TopOutLock"));
        entity.setTopOutTargetY(tag.m_128441_("TopOutTargetY") ? tag.m_128459_("TopOutTargetY") : Double.NaN);
        entity.setForcedTargetTicks(tag.m_128451_("ForcedTarget"));
        entity.setStalkTargetUuid(tag.m_128403_("StalkTarget") ? tag.m_128342_("StalkTarget") : null);
        entity.setStalkSwitchCooldown(tag.m_128451_("StalkSwitchCooldown"));

        entity.setRepositionMoveTicks(tag.m_128451_("RepositionMove"));
        entity.setRepositionSearchThrottle(tag.m_128451_("RepositionSearchThrottle"));
        // Y and Z are read only when X exists. A missing Y or Z would read as 0.
        if (tag.m_128441_("RepositionTargetX")) {
            BlockPos rt = new BlockPos(
                tag.m_128451_("RepositionTargetX"),
                tag.m_128451_("RepositionTargetY"),
                tag.m_128451_("RepositionTargetZ")
            );
            // A saved target is restored only if the reposition move is still running and the
            // level passes this check. The lock is taken before the target is set. Otherwise the
            // stale target is cleared so nothing goes on pursuing it.
            if (entity.getRepositionMoveTicks() > 0 && entity.m_9236_() != null && !entity.m_9236_().m_5776_()) {
                HushRepositionFinder.acquireLock(
                    entity,
                    rt
                );
                entity.setRepositionTarget(rt);
            } else {
                entity.setRepositionTarget(null);
            }
        } else {
            entity.setRepositionTarget(null);
        }

        entity.setPlayerDamageTicks(tag.m_128451_("PlayerDamageTicks"));
        entity.setDormantTicks(tag.m_128451_("DormantTicks"));
        entity.setDormantRetries(tag.m_128451_("DormantRetries"));
        entity.setDormantReturnTarget(tag.m_128403_("DormantReturnTarget") ? tag.m_128342_("DormantReturnTarget") : null);
        // Clearing first makes loading replace the list rather than append to it. Items return in
        // their saved order.
        entity.getStolenItemList().clear();
        if (tag.m_128441_("StolenItems")) {
            ListTag stolenList = tag.m_128437_("StolenItems", 10);
            for (int i = 0; i < stolenList.size(); i++) {
                entity.getStolenItemList().add(ItemStack.m_41712_(stolenList.m_128728_(i)));
            }
        }
        entity.setStolenItemsOwner(tag.m_128403_("StolenItemsOwner") ? tag.m_128342_("StolenItemsOwner") : null);
        // Morph state is never saved, so every load resets it.
        entity.setMorphBlock(null);
        entity.setMorphCreaking(false);
    }

    /**
     * Assumes the entity has a level, since the game time is read without a null check. Recording
     * the same player again only refreshes their timestamp.
     */
    public void recordKilledPlayer(Player player) {
        UUID uuid = player.m_20148_();
        killedPlayers.add(uuid);
        killedPlayerTimestamps.put(uuid, entity.m_9236_().m_46467_());
    }

    public boolean isKilledPlayer(Player player) {
        // Pruning happens only here, so the set can hold stale entries until this method is next
        // called.
        expireKilledPlayerEntries();
        return killedPlayers.contains(player.m_20148_());
    }

    private void expireKilledPlayerEntries() {
        long now = entity.m_9236_().m_46467_();
        // Removing from the map inside removeIf also drops the UUID from the set, which keeps the
        // two collections in step.
        killedPlayerTimestamps.entrySet().removeIf(e -> {
            if (now - e.getValue() > KILLED_PLAYER_EXPIRY_TICKS) {
                killedPlayers.remove(e.getKey());
                return true;
            }
            return false;
        });
    }
}
