// Stand-in for the host's Brigadier (StringReader): a cursor over a command line for argument parsing.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) { this.string = string; }

    public String getString() { return string; }
    public int getCursor() { return cursor; }
    public void setCursor(int cursor) { this.cursor = cursor; }
    public boolean canRead() { return cursor < string.length(); }
    public char peek() { return string.charAt(cursor); }
    public void skip() { cursor++; }
    public String getRemaining() { return string.substring(cursor); }

    /** Reads up to the next space. */
    public String readUnquotedString() {
        // Ends only at a space, and readInt and readDouble take that whole word; Brigadier stops
        // at any character outside its allowed set.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String s = readUnquotedString();
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            cursor = start;
            throw CommandSyntaxException.of(s.isEmpty() ? "Expected integer" : "Invalid integer '" + s + "'", this);
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String s = readUnquotedString();
        try {
            if (s.isEmpty() || !s.matches("-?[0-9.]+")) throw new NumberFormatException();
            return Double.parseDouble(s);
        } catch (NumberFormatException e) {
            cursor = start;
            throw CommandSyntaxException.of(s.isEmpty() ? "Expected double" : "Invalid double '" + s + "'", this);
        }
    }
}
