// Stand-in for the host (Minecraft): a player on the server: game mode, permission level, respawn point, and the messages it is sent (kept in order).
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityTravelToDimensionEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    /** One message the player was told: kind is "chat", "actionbar", "title" or "subtitle". */
    public record Message(String kind, Component text) {}

    public final MinecraftServer f_8924_;
    public final ServerPlayerGameMode f_8941_ = new ServerPlayerGameMode(this);
    public ServerGamePacketListenerImpl f_8906_;
    private final List<Message> messages = new ArrayList<>();
    private final List<ResourceLocation> recipes = new ArrayList<>();
    private PlayerAdvancements advancements;
    private int permissionLevel;
    private BlockPos respawnPosition;
    private ResourceKey<Level> respawnDimension = Level.f_46428_;
    private float respawnAngle;
    private boolean respawnForced;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() { return (ServerLevel) this.m_9236_(); }

    @Override
    public boolean m_7500_() { return this.f_8941_.m_9290_() == GameType.CREATIVE; }

    @Override
    public boolean m_5833_() { return this.f_8941_.m_9290_() == GameType.SPECTATOR; }


    // ---- permission ----
    public void hostSetPermissionLevel(int level) { this.permissionLevel = level; }
    public int hostPermissionLevel() { return this.permissionLevel; }

    // ---- messages ----
    /** Records a message the player is told; the network and command stand-ins call this too (titles, command feedback). */
    public void hostTell(String kind, Component text) { this.messages.add(new Message(kind, text)); }

    /** Everything this player was told, oldest first. */
    public List<Message> hostMessages() { return Collections.unmodifiableList(this.messages); }

    public void m_213846_(Component message) { this.hostTell("chat", message); }

    public void m_240418_(Component message, boolean overlay) { this.hostTell(overlay ? "actionbar" : "chat", message); }

    @Override
    public void m_5661_(Component message, boolean actionBar) { this.hostTell(actionBar ? "actionbar" : "chat", message); }

    // ---- progress ----
    public PlayerAdvancements m_8960_() {
        if (this.advancements == null) this.advancements = new PlayerAdvancements(this);
        return this.advancements;
    }

    public int m_7902_(ResourceLocation[] recipeIds) {
        int added = 0;
        for (ResourceLocation id : recipeIds) {
            if (!this.recipes.contains(id)) {
                this.recipes.add(id);
                added++;
            }
        }
        return added;
    }

    /** A player's death is told to every player, in the words of the last damage it took. */
    @Override
    public void m_6667_(DamageSource source) {
        boolean wasRemoved = this.m_213877_();
        super.m_6667_(source);
        if (!wasRemoved && this.m_213877_()) this.f_8924_.m_6846_().m_240416_(this.m_21231_().m_19293_(), false);
    }

    // ---- respawn and travel ----
    public BlockPos m_8961_() { return this.respawnPosition; }
    public ResourceKey<Level> m_8963_() { return this.respawnDimension; }
    public float m_8962_() { return this.respawnAngle; }
    public boolean m_8964_() { return this.respawnForced; }

    /** Moves the player to a position, in another level when it names one (as through a portal: the travel event first, cancelled = no move; the change event after). */
    public void m_8999_(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        if (level != this.m_9236_()) {
            if (MinecraftForge.EVENT_BUS.post(new EntityTravelToDimensionEvent(this, level.m_46472_()))) return;
            ResourceKey<Level> from = this.m_9236_().m_46472_();
            this.m_284548_().hostRemovePlayer(this);
            this.m_284535_(level);
            level.hostAddPlayer(this);
            this.m_7678_(x, y, z, yRot, xRot);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from, level.m_46472_()));
            return;
        }
        this.m_7678_(x, y, z, yRot, xRot);
    }
}
