// Stand-in for the host (CommandSourceStack): who runs a command (a player or the console), where, with which permission level.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import java.util.function.Supplier;

public class CommandSourceStack {
    private final MinecraftServer server;
    private final ServerLevel level;
    private final Entity entity;
    private final int permissionLevel;
    private final String textName;

    /** entity is null for the console; messages to a player source go to that player, others are printed. */
    public CommandSourceStack(MinecraftServer server, ServerLevel level, Entity entity, int permissionLevel, String textName) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.textName = textName;
    }

    public boolean m_6761_(int level) { return permissionLevel >= level; }

    public MinecraftServer m_81377_() { return server; }
    public ServerLevel m_81372_() { return level; }
    public Entity m_81373_() { return entity; }

    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw new CommandSyntaxException(() -> "A player is required to run this command here");
    }

    /**
     * broadcastToAdmins is ignored and only the source is told; in the game a true value also
     * sends the message to operators.
     */
    public void m_288197_(Supplier<Component> message, boolean broadcastToAdmins) { tell(message.get()); }

    public void m_81352_(Component message) { tell(Component.m_237119_().m_7220_(message).m_130940_(ChatFormatting.RED)); }

    private void tell(Component message) {
        if (entity instanceof ServerPlayer player) player.m_213846_(message);
        else System.out.println("[" + textName + "] " + message.getString());
    }
}
