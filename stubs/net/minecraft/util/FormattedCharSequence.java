// Stand-in for the host (FormattedCharSequence): text laid out for drawing; here just the plain string.
package net.minecraft.util;

public interface FormattedCharSequence {
    String text();

    static FormattedCharSequence of(String text) { return () -> text; }
}
