// Stand-in for the host (sign block entity): front and back text, saved as the lines' text.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();

    public SignBlockEntity(BlockPos pos, BlockState state) { super(BlockEntityType.f_58924_, pos, state); }

    public SignText m_277142_() { return frontText; }
    public SignText m_277157_() { return backText; }
    public SignText m_277159_(boolean front) { return front ? frontText : backText; }

    public boolean m_276956_(SignText text, boolean front) {
        if (front) frontText = text; else backText = text;
        m_6596_();
        return true;
    }

    /** Each side's four lines, as their text. */
    @Override
    protected void m_183515_(CompoundTag tag) {
        super.m_183515_(tag);
        // Stores plain strings, so styles are lost; Minecraft saves front_text and back_text with
        // color and glow, plus is_waxed.
        for (int i = 0; i < 4; i++) {
            tag.m_128359_("Front" + i, frontText.m_276945_(i, false).getString());
            tag.m_128359_("Back" + i, backText.m_276945_(i, false).getString());
        }
    }

    @Override
    public void m_142466_(CompoundTag tag) {
        super.m_142466_(tag);
        for (int i = 0; i < 4; i++) {
            frontText = frontText.m_276913_(i, Component.m_237113_(tag.m_128461_("Front" + i)));
            backText = backText.m_276913_(i, Component.m_237113_(tag.m_128461_("Back" + i)));
        }
    }

    public boolean m_277073_(java.util.function.UnaryOperator<SignText> update, boolean front) { return m_276956_(update.apply(m_277159_(front)), front); }
}
