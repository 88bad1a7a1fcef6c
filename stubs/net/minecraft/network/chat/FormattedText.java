// Stand-in for the host (FormattedText): a piece of text that can be read as a plain string.
package net.minecraft.network.chat;

public interface FormattedText {
    String getString();

    static FormattedText m_130775_(String text) { return () -> text; }
}
