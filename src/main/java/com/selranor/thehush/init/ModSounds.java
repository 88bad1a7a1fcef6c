/*
 * Registers the mod's sound events through one deferred register, each created by a private helper
 * from a single name. Blank lines split the fields into groups: several groups of hush_ sounds,
 * the seven cassette track sounds with their insert, eject, start, crackle and haunt companions,
 * three codex sounds and two single entries. ModItems passes CASSETTE_1 to CASSETTE_7 to its
 * cassette items as method references, so those objects are read only when a cassette asks for its
 * sound. Nothing is registered until register(IEventBus) attaches SOUND_EVENTS to a bus.
 */
package com.selranor.thehush.init;

import com.selranor.thehush.TheHushMod;

import net.minecraft.sounds.SoundEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public class ModSounds {

    /**
     * Has to precede every field, because the fields are initialized top to bottom and each one
     * calls the helper that uses this register.
     */
    public static final DeferredRegister<SoundEvent> SOUND_EVENTS =
            DeferredRegister.create(ForgeRegistries.SOUND_EVENTS, "thehush");

    /**
     * The same name is used as the registry path and, through TheHushMod.loc, as the location
     * passed to m_262824_, so the two cannot drift apart; a repeated name would be a duplicate
     * registration, which DeferredRegister rejects.
     */
    private static RegistryObject<SoundEvent> register(String name) {
        return SOUND_EVENTS.register(name, () -> SoundEvent.m_262824_(TheHushMod.loc(name)));
    }
    /**
     * Each field name is the upper-case form of its string, which is a habit only; nothing in the
     * code ties the two together.
     */
    public static final RegistryObject<SoundEvent> HUSH_AMBIENT      = register("hush_ambient");
    public static final RegistryObject<SoundEvent> HUSH_STEP         = register("hush_step");
    public static final RegistryObject<SoundEvent> HUSH_WATCHING     = register("hush_watching");
    public static final RegistryObject<SoundEvent> HUSH_VANISH       = register("hush_vanish");
    public static final RegistryObject<SoundEvent> HUSH_LUNGE        = register("hush_lunge");
    public static final RegistryObject<SoundEvent> HUSH_ENTER_STRUCTURE = register("hush_enter_structure");
    public static final RegistryObject<SoundEvent> HUSH_MIMIC_BREAK  = register("hush_mimic_break");
    public static final RegistryObject<SoundEvent> HUSH_SCREECH      = register("hush_screech");
    public static final RegistryObject<SoundEvent> HUSH_CLICK        = register("hush_click");
    public static final RegistryObject<SoundEvent> HUSH_CREAK        = register("hush_creak");


    /**
     * Variants of the base sounds above share their prefix, such as hush_ambient_close beside
     * hush_ambient, but each is a separate event with its own registration.
     */
    public static final RegistryObject<SoundEvent> HUSH_AMBIENT_CLOSE  = register("hush_ambient_close");
    public static final RegistryObject<SoundEvent> HUSH_AMBIENT_HUNT   = register("hush_ambient_hunt");
    public static final RegistryObject<SoundEvent> HUSH_STEP_STALK     = register("hush_step_stalk");
    public static final RegistryObject<SoundEvent> HUSH_STEP_HUNT     = register("hush_step_hunt");
    public static final RegistryObject<SoundEvent> HUSH_WATCHING_CLOSE = register("hush_watching_close");
    public static final RegistryObject<SoundEvent> HUSH_HURT             = register("hush_hurt");


    public static final RegistryObject<SoundEvent> HUSH_SKITTER            = register("hush_skitter");
    public static final RegistryObject<SoundEvent> HUSH_WHISPER            = register("hush_whisper");
    public static final RegistryObject<SoundEvent> HUSH_WHISPER_SANITY     = register("hush_whisper_sanity");
    public static final RegistryObject<SoundEvent> HUSH_HEARTBEAT          = register("hush_heartbeat");
    public static final RegistryObject<SoundEvent> HUSH_JUMPSCARE          = register("hush_jumpscare");
    public static final RegistryObject<SoundEvent> HUSH_SHADOW_DISSOLVE    = register("hush_shadow_dissolve");
    public static final RegistryObject<SoundEvent> HUSH_SNUFF_LIGHT        = register("hush_snuff_light");
    public static final RegistryObject<SoundEvent> HUSH_TENDRIL_TRAP       = register("hush_tendril_trap");
    public static final RegistryObject<SoundEvent> HUSH_TINNITUS           = register("hush_tinnitus");
    public static final RegistryObject<SoundEvent> HUSH_PHANTOM_BREAK      = register("hush_phantom_break");
    public static final RegistryObject<SoundEvent> HUSH_PHANTOM_FUSE       = register("hush_phantom_fuse");
    public static final RegistryObject<SoundEvent> HUSH_CAVE_BREATH        = register("hush_cave_breath");
    public static final RegistryObject<SoundEvent> HUSH_RETREAT            = register("hush_retreat");
    public static final RegistryObject<SoundEvent> HUSH_PRESSURED_RUMBLE   = register("hush_pressured_rumble");
    public static final RegistryObject<SoundEvent> HUSH_CEILING_GROAN      = register("hush_ceiling_groan");
    public static final RegistryObject<SoundEvent> HUSH_SKITTER_SCRABBLE   = register("hush_skitter_scrabble");
    public static final RegistryObject<SoundEvent> HUSH_BANISH             = register("hush_banish");


    public static final RegistryObject<SoundEvent> HUSH_IDLE_BREATH    = register("hush_idle_breath");
    public static final RegistryObject<SoundEvent> HUSH_ATTACK_SWING   = register("hush_attack_swing");
    public static final RegistryObject<SoundEvent> HUSH_ATTACK_IMPACT  = register("hush_attack_impact");
    public static final RegistryObject<SoundEvent> HUSH_ATTACK_MISS    = register("hush_attack_miss");
    public static final RegistryObject<SoundEvent> HUSH_RITUAL_COMPLETE = register("hush_ritual_complete");
    public static final RegistryObject<SoundEvent> HUSH_SPAWN_EMERGE    = register("hush_spawn_emerge");
    public static final RegistryObject<SoundEvent> HUSH_DIMENSIONAL_SHIFT = register("hush_dimensional_shift");

    /**
     * Each of these is played by the ModItems cassette with the same suffix and is bound there by
     * method reference, so adding a track means a new field here as well as a new item.
     */
    public static final RegistryObject<SoundEvent> CASSETTE_1 = register("cassette_1");
    public static final RegistryObject<SoundEvent> CASSETTE_2 = register("cassette_2");
    public static final RegistryObject<SoundEvent> CASSETTE_3 = register("cassette_3");
    public static final RegistryObject<SoundEvent> CASSETTE_4 = register("cassette_4");
    public static final RegistryObject<SoundEvent> CASSETTE_5 = register("cassette_5");
    public static final RegistryObject<SoundEvent> CASSETTE_6 = register("cassette_6");
    public static final RegistryObject<SoundEvent> CASSETTE_7 = register("cassette_7");

    public static final RegistryObject<SoundEvent> CASSETTE_INSERT  = register("cassette_insert");
    public static final RegistryObject<SoundEvent> CASSETTE_EJECT   = register("cassette_eject");
    public static final RegistryObject<SoundEvent> CASSETTE_START   = register("cassette_start");
    public static final RegistryObject<SoundEvent> CASSETTE_CRACKLE = register("cassette_crackle");
    public static final RegistryObject<SoundEvent> CASSETTE_HAUNT   = register("cassette_haunt");

    public static final RegistryObject<SoundEvent> HUSH_CODEX_OPEN    = register("hush_codex_open");
    public static final RegistryObject<SoundEvent> HUSH_CODEX_FLIP    = register("hush_codex_flip");
    public static final RegistryObject<SoundEvent> HUSH_CODEX_WHISPER = register("hush_codex_whisper");


    /**
     * Shares its name with the spirit_lens_flash particle type, which is fine because sound events
     * and particle types live in separate registries.
     */
    public static final RegistryObject<SoundEvent> SPIRIT_LENS_FLASH = register("spirit_lens_flash");

    public static final RegistryObject<SoundEvent> SECRET = register("secret");


    /**
     * Overloads the private helper by parameter type; this one takes the event bus and must be
     * called before any sound above becomes available through get().
     */
    public static void register(IEventBus bus) {
        SOUND_EVENTS.register(bus);
    }
}
