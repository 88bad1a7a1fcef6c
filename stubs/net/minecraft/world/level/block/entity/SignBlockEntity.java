// Stand-in for the host (sign block entity): front and back text.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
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

    public boolean m_277073_(java.util.function.UnaryOperator<SignText> update, boolean front) { return m_276956_(update.apply(m_277159_(front)), front); }
}
