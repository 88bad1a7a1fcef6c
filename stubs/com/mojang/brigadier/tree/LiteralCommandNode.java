// Stand-in for the host's Brigadier (LiteralCommandNode): a fixed word in the command line.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    @Override public String getName() { return literal; }

    @Override public Object parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        // Compares one whole unquoted word, whereas Brigadier checks that the input starts with
        // the literal text followed by a space or the end.
        String word = reader.readUnquotedString();
        if (!word.equals(literal)) {
            reader.setCursor(start);
            throw CommandSyntaxException.of("Expected literal " + literal, reader);
        }
        return literal;
    }
}
