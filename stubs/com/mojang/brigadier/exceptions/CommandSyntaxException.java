// Stand-in for the host's Brigadier (CommandSyntaxException): a command that could not be parsed or run, with its message.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;
import com.mojang.brigadier.StringReader;

public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) { this(message, null, -1); }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    /** A parse error at the reader's position. */
    public static CommandSyntaxException of(String text, StringReader at) {
        return new CommandSyntaxException(() -> text, at.getString(), at.getCursor());
    }

    public int getCursor() { return cursor; }

    /** The message, followed by where in the input it went wrong when that is known. */
    @Override public String getMessage() {
        if (input == null || cursor < 0) return message.getString();
        int from = Math.max(0, cursor - 10);
        return message.getString() + " at position " + cursor + ": " + (from > 0 ? "..." : "") + input.substring(from, Math.min(input.length(), cursor)) + "<--[HERE]";
    }
}
