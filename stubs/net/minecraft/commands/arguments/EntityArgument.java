// Stand-in for the host (EntityArgument): a player argument, by name or @s / @p.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntityArgument.Selector> {
    private EntityArgument() {}

    public static EntityArgument m_91466_() { return new EntityArgument(); }

    public static ServerPlayer m_91474_(CommandContext<CommandSourceStack> ctx, String name) throws CommandSyntaxException {
        return ctx.getArgument(name, Selector.class).findSinglePlayer(ctx.getSource());
    }

    @Override public Selector parse(StringReader reader) throws CommandSyntaxException {
        String token = reader.readUnquotedString();
        if (token.isEmpty()) throw CommandSyntaxException.of("Expected a player name or selector", reader);
        // Only @s and @p are accepted, while the game's parser also reads @a, @e and @r and
        // bracketed selector options.
        if (token.startsWith("@") && !token.equals("@s") && !token.equals("@p")) {
            throw CommandSyntaxException.of("Unknown selector type '" + token + "'", reader);
        }
        return new Selector(token);
    }

    /** @s is the source's own player; @p the source's player, else the first player online; anything else a name. */
    public record Selector(String token) {
        public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
            if (token.equals("@s")) return source.m_81375_();
            if (token.equals("@p") && source.m_81373_() instanceof ServerPlayer self) return self;
            for (ServerLevel level : source.m_81377_().m_129785_()) {
                for (ServerPlayer p : level.m_6907_()) {
                    // For @p the first player listed is taken, whereas the game takes the player
                    // nearest the source's position.
                    if (token.equals("@p") || p.m_36316_().getName().equalsIgnoreCase(token)) return p;
                }
            }
            throw new CommandSyntaxException(() -> "No player was found");
        }
    }
}
