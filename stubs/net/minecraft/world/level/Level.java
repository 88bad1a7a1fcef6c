// Stand-in for the host (level): a map of block states, block entities, entities and players over a flat world, with time, weather and a plain light rule.
package net.minecraft.world.level;

import java.util.*;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.entity.LevelEntityGetter;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.registries.ForgeRegistries;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> f_46428_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "overworld"));
    public static final ResourceKey<Level> f_46429_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_nether"));
    public static final ResourceKey<Level> f_46430_ = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", "the_end"));
    /** The flat world: stone below this y, air from it up. */
    public static final int SURFACE_Y = 64;

    public final RandomSource f_46441_ = RandomSource.m_216327_();
    public final boolean f_46443_;
    private final ResourceKey<Level> dimension;
    private final Map<BlockPos, BlockState> blocks;
    private final Map<BlockPos, BlockEntity> blockEntities;
    private final Set<BlockPos> lightSources;
    private final List<Entity> entities;
    private final List<ScheduledTick> scheduledTicks;
    private final WorldBorder border;
    private final DamageSources damageSources = new DamageSources();
    private final Clock clock;
    private ListTag savedEntities = new ListTag();

    private record ScheduledTick(BlockPos pos, Block block, long due) {}

    /** Time and weather, shared with a mirroring level. */
    private static final class Clock { long gameTime, dayTime; boolean raining, thundering; }

    protected Level(ResourceKey<Level> dimension, boolean clientSide) {
        this.dimension = dimension;
        this.f_46443_ = clientSide;
        this.blocks = new HashMap<>();
        this.blockEntities = new HashMap<>();
        this.lightSources = new HashSet<>();
        this.entities = new ArrayList<>();
        this.scheduledTicks = new ArrayList<>();
        this.border = new WorldBorder();
        this.clock = new Clock();
    }

    /** A client-side level that shows the mirrored level: same blocks, block entities, entities, players, time and weather. */
    protected Level(Level mirrored) {
        this.dimension = mirrored.dimension;
        this.f_46443_ = true;
        this.blocks = mirrored.blocks;
        this.blockEntities = mirrored.blockEntities;
        this.lightSources = mirrored.lightSources;
        this.entities = mirrored.entities;
        this.scheduledTicks = mirrored.scheduledTicks;
        this.border = mirrored.border;
        this.clock = mirrored.clock;
    }

    public ResourceKey<Level> m_46472_() { return dimension; }
    public boolean m_5776_() { return f_46443_; }
    public RandomSource m_213780_() { return f_46441_; }
    public MinecraftServer m_7654_() { return null; }
    public DamageSources m_269111_() { return damageSources; }
    public WorldBorder m_6857_() { return border; }

    // ---- blocks ----
    public BlockState m_8055_(BlockPos pos) {
        BlockState s = blocks.get(pos);
        if (s != null) return s;
        return pos.m_123342_() < SURFACE_Y && pos.m_123342_() >= m_141937_() ? Blocks.f_50069_.m_49966_() : Blocks.f_50016_.m_49966_();
    }

    public FluidState m_6425_(BlockPos pos) { return m_8055_(pos).m_60819_(); }

    public boolean m_46859_(BlockPos pos) { return m_8055_(pos).m_60795_(); }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        // Placement is refused outside the world border here, where Minecraft checks only build
        // height.
        if (!m_46739_(pos)) return false;
        BlockPos key = pos.m_7949_();
        BlockState old = m_8055_(key);
        if (old == state) return false;
        blocks.put(key, state);
        if (state.m_60791_() > 0) lightSources.add(key); else lightSources.remove(key);
        // Remove and place hooks run only when the block itself changes, where Minecraft runs them
        // on state-only changes too.
        if (old.m_60734_() != state.m_60734_()) {
            old.m_60734_().m_6810_(old, this, key, state, false);
            if (!(state.m_60734_() instanceof EntityBlock)) removeBlockEntityAt(key);
        }
        if (state.m_60734_() instanceof EntityBlock eb && (blockEntities.get(key) == null || old.m_60734_() != state.m_60734_())) {
            removeBlockEntityAt(key);
            BlockEntity be = eb.m_142194_(key, state);
            if (be != null) m_151523_(be);
        }
        BlockEntity be = blockEntities.get(key);
        if (be != null) be.m_155250_(state);
        if (old.m_60734_() != state.m_60734_()) state.m_60734_().m_6807_(state, this, key, old, false);
        // Only flag 1 is honored here, notifying the six neighbors, and no neighbor shape updates
        // run as they do in Minecraft.
        if ((flags & 1) != 0) {
            for (Direction d : Direction.values()) {
                BlockPos n = key.m_121945_(d);
                BlockState ns = m_8055_(n);
                ns.m_60734_().m_6861_(ns, this, n, state.m_60734_(), key, false);
            }
        }
        return true;
    }

    public boolean m_46597_(BlockPos pos, BlockState state) { return m_7731_(pos, state, 3); }

    /**
     * This leaves air and ignores isMoving, where Minecraft leaves the cell's fluid.
     */
    public boolean m_7471_(BlockPos pos, boolean isMoving) { return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3); }

    public boolean m_46961_(BlockPos pos, boolean drop) { return m_46953_(pos, drop, null); }

    public boolean m_46953_(BlockPos pos, boolean drop, Entity breaker) {
        BlockState state = m_8055_(pos);
        if (state.m_60795_()) return false;
        // This drops one item of the block itself, with no loot table or tool, and leaves air even
        // over fluid, unlike Minecraft.
        if (drop && !f_46443_) Block.m_49840_(this, pos, new net.minecraft.world.item.ItemStack(state.m_60734_()));
        return m_7731_(pos, Blocks.f_50016_.m_49966_(), 3);
    }

    public BlockEntity m_7702_(BlockPos pos) { return blockEntities.get(pos); }

    public Map<BlockPos, BlockEntity> hostBlockEntities() { return Collections.unmodifiableMap(blockEntities); }

    public void m_151523_(BlockEntity be) {
        // The block entity is kept whatever block stands there, and a block entity it replaces is
        // not marked removed, unlike Minecraft.
        BlockPos key = be.m_58899_().m_7949_();
        blockEntities.put(key, be);
        be.m_142339_(this);
    }

    public void m_46747_(BlockPos pos) { removeBlockEntityAt(pos); }

    private void removeBlockEntityAt(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) be.m_7651_();
    }

    public void m_186460_(BlockPos pos, Block block, int delay) {
        // Scheduling the same cell and block again adds a second tick, where Minecraft ignores
        // repeats and orders due ticks by priority.
        scheduledTicks.add(new ScheduledTick(pos.m_7949_(), block, clock.gameTime + delay));
    }

    // ---- over a restart: the changed blocks with their block entities, pending block ticks, game and day time, the entities but players ----
    public CompoundTag hostSaveWorld() {
        ListTag saved = new ListTag();
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            CompoundTag b = new CompoundTag();
            b.m_128356_("Pos", e.getKey().m_121878_());
            b.m_128365_("State", NbtUtils.m_129202_(e.getValue()));
            BlockEntity be = blockEntities.get(e.getKey());
            if (be != null) b.m_128365_("BlockEntity", be.m_187482_());
            saved.add(b);
        }
        ListTag ticks = new ListTag();
        for (ScheduledTick t : scheduledTicks) {
            CompoundTag b = new CompoundTag();
            b.m_128356_("Pos", t.pos().m_121878_());
            b.m_128359_("Block", String.valueOf(BuiltInRegistries.f_256975_.m_7981_(t.block())));
            b.m_128356_("Due", t.due());
            ticks.add(b);
        }
        ListTag mobs = new ListTag();
        for (Entity e : entities) {
            ResourceLocation type = ForgeRegistries.ENTITY_TYPES.getKey(e.m_6095_());
            if (e instanceof Player || e.m_213877_() || type == null) continue;
            CompoundTag b = e.m_20240_(new CompoundTag());
            b.m_128359_("id", type.toString());
            mobs.add(b);
        }
        CompoundTag tag = new CompoundTag();
        tag.m_128365_("Blocks", saved);
        tag.m_128365_("Ticks", ticks);
        tag.m_128365_("Entities", mobs);
        tag.m_128356_("GameTime", clock.gameTime);
        tag.m_128356_("DayTime", clock.dayTime);
        return tag;
    }

    /** Puts back what hostSaveWorld wrote, as a chunk is read: no placement hooks; block entities are made by their block and read their data. */
    public void hostLoadWorld(CompoundTag tag) {
        ListTag saved = tag.m_128437_("Blocks", Tag.TAG_COMPOUND);
        for (int i = 0; i < saved.size(); i++) {
            CompoundTag b = saved.m_128728_(i);
            BlockPos pos = BlockPos.m_122022_(b.m_128454_("Pos"));
            BlockState state = NbtUtils.m_247651_(BuiltInRegistries.f_256975_.m_255303_(), b.m_128469_("State"));
            blocks.put(pos, state);
            if (state.m_60791_() > 0) lightSources.add(pos);
            BlockEntity be = state.m_60734_() instanceof EntityBlock eb ? eb.m_142194_(pos, state) : null;
            if (be != null) {
                m_151523_(be);
                be.m_142466_(b.m_128469_("BlockEntity"));
            }
        }
        ListTag ticks = tag.m_128437_("Ticks", Tag.TAG_COMPOUND);
        for (int i = 0; i < ticks.size(); i++) {
            CompoundTag b = ticks.m_128728_(i);
            Block block = BuiltInRegistries.f_256975_.m_7745_(ResourceLocation.m_135820_(b.m_128461_("Block")));
            if (block != null) scheduledTicks.add(new ScheduledTick(BlockPos.m_122022_(b.m_128454_("Pos")), block, b.m_128454_("Due")));
        }
        clock.gameTime = tag.m_128454_("GameTime");
        clock.dayTime = tag.m_128454_("DayTime");
        savedEntities = tag.m_128437_("Entities", Tag.TAG_COMPOUND);
    }

    /** The entities saved at the last stop join the level, as their chunk loads: each made by its type, then read from its data. */
    public void hostLoadEntities() {
        for (int i = 0; i < savedEntities.size(); i++) {
            CompoundTag b = savedEntities.m_128728_(i);
            EntityType<?> type = ForgeRegistries.ENTITY_TYPES.getValue(ResourceLocation.m_135820_(b.m_128461_("id")));
            Entity e = type == null ? null : type.m_20615_(this);
            if (e == null) continue;
            e.m_20258_(b);
            m_7967_(e);
        }
        savedEntities = new ListTag();
    }

    /** The chunks that hold changed blocks: the ones the host loads with the level and unloads at stop. */
    public Set<ChunkPos> hostChangedChunks() {
        Set<ChunkPos> out = new LinkedHashSet<>();
        for (BlockPos p : blocks.keySet()) out.add(new ChunkPos(p));
        return out;
    }

    /**
     * These do nothing, so no client update, comparator update, block event or level event
     * happens, and a block's triggerEvent never runs as it would in Minecraft.
     */
    public void m_7260_(BlockPos pos, BlockState oldState, BlockState newState, int flags) {}
    public void m_46717_(BlockPos pos, Block block) {}
    public void m_7696_(BlockPos pos, Block block, int type, int data) {}
    public void m_46796_(int type, BlockPos pos, int data) {}

    public boolean m_46749_(BlockPos pos) { return m_46739_(pos); }
    public boolean m_46739_(BlockPos pos) { return pos.m_123342_() >= m_141937_() && pos.m_123342_() < m_151558_() && border.m_61937_(pos); }
    public boolean m_7232_(int chunkX, int chunkZ) { return true; }
    public LevelChunk m_6325_(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }
    public int m_141937_() { return -64; }
    public int m_151558_() { return 320; }
    public int m_5736_() { return 63; }

    /** Height of the first air block above the highest solid one in a column. */
    public int m_6924_(Heightmap.Types type, int x, int z) {
        // The heightmap type is ignored here, so any non-air block counts.
        int top = SURFACE_Y;
        for (Map.Entry<BlockPos, BlockState> e : blocks.entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123341_() == x && p.m_123343_() == z && p.m_123342_() >= top && !e.getValue().m_60795_()) top = p.m_123342_() + 1;
        }
        while (top > m_141937_() && m_8055_(new BlockPos(x, top - 1, z)).m_60795_()) top--;
        return top;
    }

    public BlockPos m_5452_(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.m_123341_(), m_6924_(type, pos.m_123341_(), pos.m_123343_()), pos.m_123343_());
    }

    public Holder<Biome> m_204166_(BlockPos pos) { return Biome.PLAINS; }

    // ---- light ----
    public boolean m_45527_(BlockPos pos) {
        return pos.m_123342_() >= m_6924_(Heightmap.Types.WORLD_SURFACE, pos.m_123341_(), pos.m_123343_());
    }

    public int m_45517_(LightLayer layer, BlockPos pos) {
        // Block light is each source's emission less its Manhattan distance, passing through any
        // block, and sky light is 15 from the column top up and 0 below; Minecraft spreads and
        // dims both around blocks.
        if (layer == LightLayer.SKY) return m_45527_(pos) ? 15 : 0;
        int best = m_8055_(pos).m_60791_();
        for (BlockPos src : lightSources) {
            int d = Math.abs(src.m_123341_() - pos.m_123341_()) + Math.abs(src.m_123342_() - pos.m_123342_()) + Math.abs(src.m_123343_() - pos.m_123343_());
            best = Math.max(best, m_8055_(src).m_60791_() - d);
        }
        return Math.max(0, best);
    }

    public int m_7445_() {
        // Darkening jumps from 0 by day to 11 at night, plus 2 for rain or 3 for thunder, capped
        // at 11, where Minecraft fades it with the sun.
        int darken = m_46462_() ? 11 : 0;
        if (clock.thundering) darken += 3; else if (clock.raining) darken += 2;
        return Math.min(11, darken);
    }

    public int m_46803_(BlockPos pos) {
        return Math.max(m_45517_(LightLayer.SKY, pos) - m_7445_(), m_45517_(LightLayer.BLOCK, pos));
    }

    // ---- time and weather ----
    public long m_46467_() { return clock.gameTime; }
    public long m_46468_() { return clock.dayTime; }
    public void m_8615_(long time) { clock.dayTime = time; }
    /**
     * Night is day time 13000 to 22999 of each 24000, so 37000 is night, where Minecraft reads the
     * sky darkening and has no night where time is fixed.
     */
    public boolean m_46462_() { long t = Math.floorMod(clock.dayTime, 24000L); return t >= 13000L && t < 23000L; }
    public boolean m_46461_() { return !m_46462_(); }
    public boolean m_46471_() { return clock.raining; }
    public boolean m_46470_() { return clock.thundering; }
    public float m_46940_() { long phase = Math.floorMod(clock.dayTime / 24000L, 8L); return Math.abs(4 - phase) / 4.0F; }
    public void setWeather(boolean raining, boolean thundering) { clock.raining = raining; clock.thundering = thundering; }

    // ---- entities and players ----
    public boolean m_7967_(Entity entity) {
        // The entity joins before the join event is posted and stays even if a handler cancels the
        // event, unlike Forge.
        if (entities.contains(entity)) return false;
        entities.add(entity);
        MinecraftForge.EVENT_BUS.post(new net.minecraftforge.event.entity.EntityJoinLevelEvent(entity, this));
        return true;
    }

    public abstract List<? extends Player> m_6907_();

    public Entity m_6815_(int id) {
        for (Entity e : entities) if (e.m_19879_() == id) return e;
        return null;
    }

    public Player m_46003_(UUID uuid) {
        for (Player p : m_6907_()) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    public LevelEntityGetter<Entity> m_142646_() { return () -> Collections.unmodifiableList(new ArrayList<>(entities)); }

    /** Every live entity, players included. */
    public List<Entity> hostEntities() { return entities; }

    public <T extends Entity> List<T> m_6443_(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities)) {
            if (!e.m_213877_() && type.isInstance(e) && intersects(e.m_20191_(), box) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    public <T extends Entity> List<T> m_45976_(Class<T> type, AABB box) { return m_6443_(type, box, e -> e.m_6084_()); }

    public List<Entity> m_6249_(Entity except, AABB box, Predicate<? super Entity> filter) {
        return m_6443_(Entity.class, box, e -> e != except && filter.test(e));
    }

    public List<Entity> m_45933_(Entity except, AABB box) { return m_6249_(except, box, e -> !e.m_5833_()); }

    /** Shapes of the cells inside the box that stop movement. */
    public Iterable<net.minecraft.world.phys.shapes.VoxelShape> m_186434_(Entity entity, AABB box) {
        List<net.minecraft.world.phys.shapes.VoxelShape> out = new ArrayList<>();
        // Only cells the box overlaps are searched, so a fence's shape reaching up from the cell
        // below is missed, where Minecraft searches one cell wider.
        for (BlockPos p : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_ - 1.0E-7, box.f_82292_ - 1.0E-7, box.f_82293_ - 1.0E-7))) {
            net.minecraft.world.phys.shapes.VoxelShape s = m_8055_(p).m_60812_(this, p);
            if (!s.m_83281_()) out.add(s);
        }
        return out;
    }

    public DimensionType m_6042_() { return dimension == f_46428_ ? DimensionType.OVERWORLD : DimensionType.NO_SKY; }

    public boolean m_45756_(Entity entity, AABB box) {
        for (BlockPos p : BlockPos.m_121940_(BlockPos.m_274561_(box.f_82288_, box.f_82289_, box.f_82290_), BlockPos.m_274561_(box.f_82291_ - 1.0E-7, box.f_82292_ - 1.0E-7, box.f_82293_ - 1.0E-7))) {
            if (m_8055_(p).m_60815_()) return false;
        }
        return true;
    }

    public Player m_45924_(double x, double y, double z, double maxDist, boolean survivalOnly) {
        Player best = null;
        double bestSq = Double.MAX_VALUE;
        for (Player p : m_6907_()) {
            if (p.m_5833_() || (survivalOnly && p.m_7500_())) continue;
            double d = p.m_20275_(x, y, z);
            if ((maxDist < 0 || d < maxDist * maxDist) && d < bestSq) { best = p; bestSq = d; }
        }
        return best;
    }

    public Player m_45930_(Entity entity, double maxDist) { return m_45924_(entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), maxDist, false); }

    public <T extends LivingEntity> T m_45963_(Class<? extends T> type, TargetingConditions conditions, LivingEntity source, double x, double y, double z, AABB box) {
        T best = null;
        double bestSq = Double.MAX_VALUE;
        for (Entity e : m_6443_(type, box, e -> true)) {
            @SuppressWarnings("unchecked") T t = (T) e;
            if (!conditions.m_26885_(source, t)) continue;
            double d = t.m_20275_(x, y, z);
            if (d < bestSq) { best = t; bestSq = d; }
        }
        return best;
    }

    private static boolean intersects(AABB a, AABB b) {
        return a.f_82288_ < b.f_82291_ && a.f_82291_ > b.f_82288_ && a.f_82289_ < b.f_82292_ && a.f_82292_ > b.f_82289_
                && a.f_82290_ < b.f_82293_ && a.f_82293_ > b.f_82290_;
    }

    // ---- ray cast ----
    public BlockHitResult m_45547_(ClipContext ctx) {
        Vec3 from = ctx.m_45702_(), to = ctx.m_45693_();
        double dist = from.m_82554_(to);
        // The ray is sampled every 0.05 blocks, so a grazed corner can be skipped, and any
        // blocking cell stops it whole; the hit point is the sample and the face comes from the
        // ray's direction, where Minecraft clips exact shapes.
        int steps = Math.max(1, (int) Math.ceil(dist / 0.05));
        BlockPos last = null;
        for (int i = 0; i <= steps; i++) {
            Vec3 p = from.m_82549_(to.m_82546_(from).m_82490_((double) i / steps));
            BlockPos bp = BlockPos.m_274446_(p);
            if (bp.equals(last)) continue;
            last = bp;
            if (ctx.blocks(m_8055_(bp), this, bp)) {
                return new BlockHitResult(p, Direction.m_122366_(from.f_82479_ - to.f_82479_, from.f_82480_ - to.f_82480_, from.f_82481_ - to.f_82481_), bp, false);
            }
        }
        return BlockHitResult.m_82426_(to, Direction.m_122366_(to.f_82479_ - from.f_82479_, to.f_82480_ - from.f_82480_, to.f_82481_ - from.f_82481_), BlockPos.m_274446_(to));
    }

    // ---- sound and particles: nothing is played or drawn ----
    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_6263_(Player player, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_6269_(Player player, Entity entity, SoundEvent sound, SoundSource source, float volume, float pitch) {}
    public void m_7785_(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void m_245747_(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {}
    public void m_7106_(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {}
    public void m_6493_(ParticleOptions particle, boolean force, double x, double y, double z, double dx, double dy, double dz) {}

    // ---- ticking ----
    /** One game tick: time, scheduled block ticks, block entity tickers, then every entity's tick. */
    public void hostTick() {
        // No random block ticks or weather changes happen, day time advances regardless of game
        // rules, and riders tick on their own, unlike Minecraft.
        clock.gameTime++;
        clock.dayTime++;
        List<ScheduledTick> due = new ArrayList<>();
        scheduledTicks.removeIf(t -> { if (t.due() <= clock.gameTime) { due.add(t); return true; } return false; });
        for (ScheduledTick t : due) {
            BlockState s = m_8055_(t.pos());
            if (s.m_60734_() == t.block() && this instanceof net.minecraft.server.level.ServerLevel sl) t.block().m_213897_(s, sl, t.pos(), f_46441_);
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.m_58901_()) continue;
            BlockState s = be.m_58900_();
            if (s.m_60734_() instanceof EntityBlock eb) {
                @SuppressWarnings("unchecked") BlockEntityTicker<BlockEntity> ticker = (BlockEntityTicker<BlockEntity>) eb.m_142354_(this, s, be.m_58903_());
                if (ticker != null) ticker.m_155252_(this, be.m_58899_(), s, be);
            }
        }
        for (Entity e : new ArrayList<>(entities)) {
            if (e.m_213877_()) continue;
            if (e instanceof Player p) {
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.START, p));
                e.m_8119_();
                MinecraftForge.EVENT_BUS.post(new TickEvent.PlayerTickEvent(TickEvent.Phase.END, p));
            } else {
                e.m_8119_();
            }
        }
        entities.removeIf(Entity::m_213877_);
    }
}
