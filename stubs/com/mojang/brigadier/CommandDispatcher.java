// Stand-in for the host's Brigadier (CommandDispatcher): the command tree; parses a typed line against it and runs the command.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return (LiteralCommandNode<S>) root.getChild(node.getName());
    }

    /** Parses the line (no leading slash) for this source and runs the command it names; returns the command's result. */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        Command<S> command = walk(root, reader, source, args);
        return command.run(new CommandContext<>(source, input, args));
    }

    /**
     * Depth first over the children the source may use, literals before arguments; the first branch that consumes the
     * whole line and ends on a node with a command wins. Otherwise the error that got furthest is thrown.
     */
    private Command<S> walk(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) throws CommandSyntaxException {
        if (!reader.canRead()) {
            if (node.getCommand() == null) throw CommandSyntaxException.of("Unknown or incomplete command", reader);
            return node.getCommand();
        }
        if (node != root) {
            if (reader.peek() != ' ') throw CommandSyntaxException.of("Expected whitespace to end one argument, but found trailing data", reader);
            reader.skip();
        }
        List<CommandNode<S>> children = new ArrayList<>();
        for (CommandNode<S> c : node.getChildren()) if (c instanceof LiteralCommandNode) children.add(c);
        for (CommandNode<S> c : node.getChildren()) if (c instanceof ArgumentCommandNode) children.add(c);

        CommandSyntaxException best = null;
        int start = reader.getCursor();
        for (CommandNode<S> child : children) {
            if (!child.canUse(source)) continue;
            Map<String, Object> attempt = new HashMap<>(args);
            try {
                Object value = child.parse(reader);
                if (reader.canRead() && reader.peek() != ' ') {
                    throw CommandSyntaxException.of("Expected whitespace to end one argument, but found trailing data", reader);
                }
                if (child instanceof ArgumentCommandNode) attempt.put(child.getName(), value);
                Command<S> command = walk(child, reader, source, attempt);
                args.putAll(attempt);
                return command;
            } catch (CommandSyntaxException e) {
                boolean literalMismatch = child instanceof LiteralCommandNode && e.getCursor() == start;
                if (!literalMismatch && (best == null || e.getCursor() > best.getCursor())) best = e;
                reader.setCursor(start);
            }
        }
        if (best != null) throw best;
        throw CommandSyntaxException.of(node == root ? "Unknown command" : "Incorrect argument for command", reader);
    }
}
