// Stand-in for the host (client level): mirrors a server level in the same process, sharing its blocks, entities, time
// and weather (the server ticks them), except the blocks the server sent this client alone; sounds played here are
// recorded on Minecraft.calls, particles go to the client's particle engine.
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class ClientLevel extends Level {
    private final Level server;
    /** Blocks the server sent this client alone, each with the server's block it stands over. */
    private final Map<BlockPos, Sent> sent = new HashMap<>();

    private record Sent(BlockState shown, BlockState over) {}

    public ClientLevel(Level server) {
        super(server);
        this.server = server;
    }

    @Override
    public List<? extends Player> m_6907_() {
        return server.m_6907_();
    }

    public Iterable<Entity> m_104735_() {
        return List.copyOf(server.hostEntities());
    }

    /** What this client sees at pos: a block the server sent it, until the server's own block there changes. */
    @Override
    public BlockState m_8055_(BlockPos pos) {
        BlockState real = super.m_8055_(pos);
        Sent shown = sent.get(pos);
        if (shown == null) return real;
        if (shown.over() != real) {
            sent.remove(pos);
            return real;
        }
        return shown.shown();
    }

    /** The display tick around the player: 1000 random positions within 16 blocks, each block there showing its ambient effects. */
    public void hostAnimateTick(BlockPos around) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 1000; i++) {
            pos.m_122178_(around.m_123341_() + f_46441_.m_188503_(33) - 16, around.m_123342_() + f_46441_.m_188503_(33) - 16, around.m_123343_() + f_46441_.m_188503_(33) - 16);
            BlockState state = m_8055_(pos);
            state.m_60734_().m_214162_(state, this, pos.m_7949_(), f_46441_);
        }
    }

    /** A block update from the server: this client now sees state at pos; the server's block is untouched. */
    public void hostShowBlock(BlockPos pos, BlockState state) {
        BlockPos key = pos.m_7949_();
        BlockState real = super.m_8055_(key);
        if (state == real) sent.remove(key);
        else sent.put(key, new Sent(state, real));
        Minecraft.m_91087_().record("block update " + key.m_123341_() + "," + key.m_123342_() + "," + key.m_123343_() + " " + state);
    }

    @Override
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        Minecraft.m_91087_().record("sound local " + sound.m_11660_() + " " + source + " at " + x + "," + y + "," + z + " volume " + volume + " pitch " + pitch);
    }

    @Override
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_7785_(x, y, z, sound, source, volume, pitch, false);
    }

    @Override
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        m_7785_(pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, sound, source, volume, pitch, false);
    }

    @Override
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        Minecraft.m_91087_().hostParticleEngine().hostAdd(particle, x, y, z, dx, dy, dz);
    }

    @Override
    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {
        m_7106_(particle, x, y, z, dx, dy, dz);
    }
}
