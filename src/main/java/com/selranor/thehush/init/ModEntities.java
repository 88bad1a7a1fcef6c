/*
 * Registers two mob entity types and declares an entity-type tag key, all under the thehush
 * namespace. The entity types are built by suppliers that run only after register attaches
 * ENTITY_TYPES to an event bus.
 */
package com.selranor.thehush.init;

import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.entity.DoppelgangerEntity;
import com.selranor.thehush.entity.HushEntity;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MobCategory;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModEntities {
    /**
     * Only a key: which entity types belong to the tag is decided by data, not here, and it needs
     * no registration call.
     */
    public static final TagKey<EntityType<?>> SENSITIVE_PETS =
            TagKey.m_203882_(
                    Registries.f_256939_,
                    TheHushMod.loc("sensitive_pets"));

    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "thehush");

    public static final RegistryObject<EntityType<HushEntity>> THE_HUSH =
            ENTITY_TYPES.register("the_hush", () -> EntityType.Builder
                    .<HushEntity>m_20704_(HushEntity::new, MobCategory.MONSTER)
                    .m_20699_(0.6F, 1.9F)
                    .m_20702_(96)
                    .m_20717_(3)
                    .m_20719_()
                    .m_20712_("thehush:the_hush"));
    /**
     * Differs from THE_HUSH in the CREATURE category, in 1.95 and 48 in place of 1.9 and 96, and
     * in lacking the m_20719_ call; the id string again repeats the registry name with its
     * namespace.
     */
    public static final RegistryObject<EntityType<DoppelgangerEntity>> DOPPELGANGER =
            ENTITY_TYPES.register("doppelganger", () -> EntityType.Builder
                    .<DoppelgangerEntity>m_20704_(DoppelgangerEntity::new, MobCategory.CREATURE)
                    .m_20699_(0.6F, 1.95F)
                    .m_20702_(48)
                    .m_20717_(3)
                    .m_20712_("thehush:doppelganger"));

    public static void register(IEventBus bus) {
        ENTITY_TYPES.register(bus);
    }
}
