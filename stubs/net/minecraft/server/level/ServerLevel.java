// Stand-in for the host (server level): the server's level; its players are the ServerPlayers among its entities, its sounds and particles are sent to the players in range, its saved data lives in its data storage, and mobs spawn naturally around its players.
package net.minecraft.server.level;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.network.protocol.game.ClientboundLevelParticlesPacket;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;
    private BlockPos sharedSpawn = new BlockPos(0, SURFACE_Y, 0);

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension) {
        super(dimension, false);
        this.server = server;
        this.dataStorage = new DimensionDataStorage(server.hostDataFolder(dimension));
    }

    @Override public MinecraftServer m_7654_() { return server; }
    @Override public ServerLevel m_6018_() { return this; }
    public DimensionDataStorage m_8895_() { return dataStorage; }
    public BlockPos m_220360_() { return sharedSpawn; }
    public void m_8733_(BlockPos pos, float angle) { sharedSpawn = pos.m_7949_(); }

    @Override
    public List<ServerPlayer> m_6907_() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : hostEntities()) if (e instanceof ServerPlayer p && !p.m_213877_()) out.add(p);
        return out;
    }

    public List<ServerPlayer> m_8795_(Predicate<? super ServerPlayer> filter) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : m_6907_()) if (filter.test(p)) out.add(p);
        return out;
    }

    public Entity m_8791_(UUID uuid) {
        for (Entity e : hostEntities()) if (e.m_20148_().equals(uuid)) return e;
        return null;
    }

    /** Each entity's motion goes to the clients, which spends the push it had in the last tick; then the level's tick and, once a second, the natural spawns around its players. */
    @Override
    public void hostTick() {
        for (Entity e : hostEntities()) e.f_19812_ = false;
        super.hostTick();
        if (m_46467_() % 20L == 0L) server.hostSpawner().hostSpawn(this);
    }

    /** A player joins this level: it becomes one of its entities (ticked with them). */
    public void hostAddPlayer(ServerPlayer player) { m_7967_(player); }

    public void hostRemovePlayer(ServerPlayer player) { hostEntities().remove(player); }

    /** A sound made on the server reaches each player in the level within hearing (16 blocks, farther when louder) but the player named, whose own client plays it. */
    @Override
    public void m_6263_(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        double range = volume > 1.0F ? 16.0 * volume : 16.0;
        long seed = f_46441_.m_188505_();
        for (ServerPlayer p : m_6907_()) {
            if (p != except && p.f_8906_ != null && p.m_20275_(x, y, z) < range * range) {
                p.f_8906_.m_9829_(new ClientboundSoundPacket(Holder.m_205709_(sound), source, x, y, z, volume, pitch, seed));
            }
        }
    }

    @Override
    public void m_5594_(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_6263_(except, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch);
    }

    /** Particles reach each player in the level within 32 blocks; returns how many players they were sent to. */
    public <T extends ParticleOptions> int m_8767_(T particle, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        int sent = 0;
        for (ServerPlayer p : m_6907_()) if (m_8624_(p, particle, false, x, y, z, count, dx, dy, dz, speed)) sent++;
        return sent;
    }

    /** Particles for one player in this level, within 32 blocks (512 when forced). */
    public <T extends ParticleOptions> boolean m_8624_(ServerPlayer player, T particle, boolean force, double x, double y, double z, int count, double dx, double dy, double dz, double speed) {
        double range = force ? 512.0 : 32.0;
        if (player.m_9236_() != this || player.f_8906_ == null || player.m_20275_(x, y, z) >= range * range) return false;
        player.f_8906_.m_9829_(new ClientboundLevelParticlesPacket(particle, force, x, y, z, (float) dx, (float) dy, (float) dz, (float) speed, count));
        return true;
    }
}
