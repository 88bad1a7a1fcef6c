/*
 * Registers four block entity types under the thehush namespace, each tied to one ModBlocks block
 * and built from its class's constructor reference. The suppliers run only after register has
 * attached BLOCK_ENTITY_TYPES to an event bus, so the ModBlocks lookups inside them happen at
 * registration rather than at class load.
 */
package com.selranor.thehush.init;

import com.selranor.thehush.block.entity.CassettePlayerBlockEntity;
import com.selranor.thehush.block.entity.HushShadowTripwireBlockEntity;
import com.selranor.thehush.block.entity.HushSilenceAltarBlockEntity;
import com.selranor.thehush.block.entity.HushWardCandleBlockEntity;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModBlockEntities {

    /**
     * Declared before the four fields because static fields initialize top to bottom, and each
     * field calls register on this object.
     */
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.BLOCK_ENTITY_TYPES, "thehush");

    public static final RegistryObject<BlockEntityType<CassettePlayerBlockEntity>> CASSETTE_PLAYER =
            BLOCK_ENTITY_TYPES.register("cassette_player", () ->
                    BlockEntityType.Builder.m_155273_(CassettePlayerBlockEntity::new, new Block[]{ModBlocks.CASSETTE_PLAYER.get()})
                            .m_58966_(null));

    public static final RegistryObject<BlockEntityType<HushWardCandleBlockEntity>> HUSH_WARD_CANDLE =
            BLOCK_ENTITY_TYPES.register("hush_ward_candle", () ->
                    BlockEntityType.Builder.m_155273_(HushWardCandleBlockEntity::new, new Block[]{ModBlocks.HUSH_WARD_CANDLE.get()})
                            .m_58966_(null));

    public static final RegistryObject<BlockEntityType<HushShadowTripwireBlockEntity>> HUSH_SHADOW_TRIPWIRE =
            BLOCK_ENTITY_TYPES.register("hush_shadow_tripwire", () ->
                    BlockEntityType.Builder.m_155273_(HushShadowTripwireBlockEntity::new, new Block[]{ModBlocks.HUSH_SHADOW_TRIPWIRE.get()})
                            .m_58966_(null));

    /**
     * The block comes from ModBlocks.SILENCE_ALTAR, while the registry name carries the hush_
     * prefix, so renaming either side must keep this pairing.
     */
    public static final RegistryObject<BlockEntityType<HushSilenceAltarBlockEntity>> HUSH_SILENCE_ALTAR =
            BLOCK_ENTITY_TYPES.register("hush_silence_altar", () ->
                    BlockEntityType.Builder.m_155273_(HushSilenceAltarBlockEntity::new, new Block[]{ModBlocks.SILENCE_ALTAR.get()})
                            .m_58966_(null));

    /**
     * Hooks the deferred register into the given bus; until that bus fires its registration event,
     * calling get() on any field above fails.
     */
    public static void register(IEventBus bus) {
        BLOCK_ENTITY_TYPES.register(bus);
    }
}
