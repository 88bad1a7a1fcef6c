// Stand-in for the host (block): a block type with its registry id, its state definition and default state, and its item.
package net.minecraft.world.level.block;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public class Block extends BlockBehaviour implements ItemLike {
    private static final List<BlockState> STATE_IDS = new ArrayList<>();
    private static final Map<BlockState, Integer> STATE_ID_OF = new IdentityHashMap<>();

    public static final int UPDATE_NEIGHBORS = 1, UPDATE_CLIENTS = 2, UPDATE_ALL = 3;

    protected final StateDefinition<Block, BlockState> f_49792_;
    private BlockState defaultState;
    private ResourceLocation id;
    private Item item;

    public Block(BlockBehaviour.Properties properties) {
        super(properties);
        StateDefinition.Builder<Block, BlockState> builder = new StateDefinition.Builder<>(this);
        m_7926_(builder);
        this.f_49792_ = builder.hostCreate(BlockState::new);
        for (BlockState s : f_49792_.m_61056_()) {
            synchronized (STATE_IDS) { STATE_ID_OF.put(s, STATE_IDS.size()); STATE_IDS.add(s); }
        }
        m_49959_(f_49792_.m_61090_());
    }

    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {}

    protected final void m_49959_(BlockState state) { this.defaultState = state; }
    public final BlockState m_49966_() { return defaultState; }
    public StateDefinition<Block, BlockState> m_49965_() { return f_49792_; }

    public BlockState m_5573_(BlockPlaceContext context) { return m_49966_(); }

    /**
     * Empty here; Minecraft's version shows break particles and sends a block-destroy game event.
     */
    public void m_5707_(Level level, BlockPos pos, BlockState state, Player player) {}

    /** Box in sixteenths of a block. */
    public static VoxelShape m_49796_(double x0, double y0, double z0, double x1, double y1, double z1) {
        return Shapes.m_83048_(x0 / 16.0, y0 / 16.0, z0 / 16.0, x1 / 16.0, y1 / 16.0, z1 / 16.0);
    }

    public static int m_49956_(BlockState state) {
        Integer i = STATE_ID_OF.get(state);
        return i == null ? 0 : i;
    }

    public static BlockState m_49803_(int id) { return id >= 0 && id < STATE_IDS.size() ? STATE_IDS.get(id) : Blocks.f_50016_.m_49966_(); }

    public static void m_49840_(Level level, BlockPos pos, ItemStack stack) {
        if (level.f_46443_ || stack.m_41619_()) return;
        // Drops at the exact centre, with no random offset or pickup delay, and ignores the
        // block-drop game rule that Minecraft checks.
        level.m_7967_(new ItemEntity(level, pos.m_123341_() + 0.5, pos.m_123342_() + 0.5, pos.m_123343_() + 0.5, stack));
    }

    public static Block m_49814_(Item item) { return item instanceof net.minecraft.world.item.BlockItem bi ? bi.m_40614_() : Blocks.f_50016_; }

    @Override public Item m_5456_() { return item != null ? item : Items.f_41852_; }

    public String m_7705_() { ResourceLocation id = hostId(); return id == null ? "block.unregistered" : "block." + id.m_135827_() + "." + id.m_135815_().replace('/', '.'); }
    public MutableComponent m_49954_() { return Component.m_237115_(m_7705_()); }

    public FluidState hostFluid() { return FluidState.EMPTY; }

    /** Registry id, set by Blocks or by the registry that registers the block. */
    public ResourceLocation hostId() { return id != null ? id : net.minecraft.core.registries.BuiltInRegistries.f_256975_.m_7981_(this); }
    public void hostSetId(ResourceLocation id) { this.id = id; }
    /** Called by BlockItem so that asItem finds the block's item. */
    public void hostSetItem(Item item) { this.item = item; }

    /**
     * Prints only the id set through hostSetId, so null for a block known only to the registry;
     * Minecraft prints the registry key.
     */
    @Override public String toString() { return "Block{" + id + "}"; }
}
