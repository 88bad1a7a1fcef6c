/*
 * Registers the /hushdebug command tree with Brigadier and implements each subcommand as a static
 * handler that takes the command source and returns the command result. Many handlers resolve a
 * player (an explicit argument or the executing player), look up the nearest non-illusion Hush
 * through findNearestHush, and then call into that entity, the HushWorldEvents singleton's
 * managers, saved data, config or network packets. Every message is built by the nested DebugStyle
 * helpers, which produce prefixed, colored chat components with clickable teleport and
 * command-suggestion buttons. Some handlers share per-player state: steal sets the persistent
 * "thehush:marked" flag that kidnap later resets, and both kidnap and memory reset clear
 * HushMemory and AttentionTracker together.
 */
package com.selranor.thehush.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.DoubleArgumentType;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.selranor.thehush.TheHushMod;
import com.selranor.thehush.block.CassettePlayerBlock;
import com.selranor.thehush.client.HushPathfindingDebugRenderer;
import com.selranor.thehush.config.ConfigValidationHelper;
import com.selranor.thehush.config.HushConfig;
import com.selranor.thehush.config.HushConfigDiagnostics;
import com.selranor.thehush.entity.DoppelgangerEntity;
import com.selranor.thehush.entity.HushEntity;
import com.selranor.thehush.entity.HushMorphTells;
import com.selranor.thehush.entity.HushRepositionFinder;
import com.selranor.thehush.event.HushWorldEvents;
import com.selranor.thehush.init.ModEntities;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.network.HushFakeMessagePacket;
import com.selranor.thehush.network.HushFakePlayerPacket;
import com.selranor.thehush.network.HushOpenPagePacket;
import com.selranor.thehush.network.HushTinnitusPacket;
import com.selranor.thehush.system.HushAbductionManager;
import com.selranor.thehush.system.HushMobMadnessManager;
import com.selranor.thehush.system.HushSanityManager;
import com.selranor.thehush.system.ritual.HushRitualInstance;
import com.selranor.thehush.system.ritual.HushRitualManager;
import com.selranor.thehush.util.AttentionTracker;
import com.selranor.thehush.util.HushAdvancements;
import com.selranor.thehush.util.HushCodexProgress;
import com.selranor.thehush.util.HushCodexSavedData;
import com.selranor.thehush.util.HushFakeIdentity;
import com.selranor.thehush.util.HushMemory;
import com.selranor.thehush.util.HushPlayerCues;
import com.selranor.thehush.worldgen.HushAbductionRoomData;
import com.selranor.thehush.worldgen.HushNestGenerator;
import com.selranor.thehush.worldgen.HushNestSavedData;
import com.selranor.thehush.worldgen.feature.HushVignetteFeature;

import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractChestBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * Every member is static and the class keeps no state of its own; whatever a handler changes lives
 * in the entity, manager, config or saved-data classes it calls. Each handler path that sends an
 * error or warning through m_81352_ also returns 0. Success paths return 1, or a count in locate
 * and forceMadnessCmd.
 */
public class HushDebugCommand {

    // ==================== STYLING HELPERS ====================

    /**
     * Consistent color constants for clean, structured output.
     */
    private static class DebugStyle {
        /**
         * Palette shared by the builders below: HEADER_COLOR only in header, TEXT_COLOR and
         * VALUE_COLOR only in labelValue, SUCCESS, ERROR and WARN in the three message builders,
         * and ACCENT_COLOR in both tpButton overloads; suggestButton uses ChatFormatting.YELLOW
         * directly rather than WARN_COLOR.
         */
        public static final ChatFormatting PREFIX_COLOR = ChatFormatting.GOLD;
        public static final ChatFormatting HEADER_COLOR = ChatFormatting.DARK_PURPLE;
        public static final ChatFormatting TEXT_COLOR = ChatFormatting.GRAY;
        public static final ChatFormatting VALUE_COLOR = ChatFormatting.WHITE;
        public static final ChatFormatting SUCCESS_COLOR = ChatFormatting.GREEN;
        public static final ChatFormatting ERROR_COLOR = ChatFormatting.RED;
        public static final ChatFormatting WARN_COLOR = ChatFormatting.YELLOW;
        public static final ChatFormatting ACCENT_COLOR = ChatFormatting.AQUA;

        /**
         * header, success, error and warn all start from this tag, so every such chat line opens
         * with the same bold "[HushDebug] " text; the three message builders differ only in the
         * color applied to the text after it.
         */
        public static MutableComponent prefix() {
            return Component.m_237113_("[HushDebug] ")
                    .m_130944_(PREFIX_COLOR, ChatFormatting.BOLD);
        }

        /**
         * Example: header("Ritual Status Debug") renders as the tag followed by "=== Ritual Status
         * Debug ===" in bold HEADER_COLOR.
         */
        public static MutableComponent header(String title) {
            return prefix().m_7220_(Component.m_237113_("=== " + title + " ===")
                    .m_130944_(HEADER_COLOR, ChatFormatting.BOLD));
        }

        public static MutableComponent success(String msg) {
            return prefix().m_7220_(Component.m_237113_(msg).m_130940_(SUCCESS_COLOR));
        }

        public static MutableComponent error(String msg) {
            return prefix().m_7220_(Component.m_237113_(msg).m_130940_(ERROR_COLOR));
        }

        public static MutableComponent warn(String msg) {
            return prefix().m_7220_(Component.m_237113_(msg).m_130940_(WARN_COLOR));
        }

        /**
         * Creates a teleport button component that triggers /tp when clicked.
         */
        public static MutableComponent tpButton(BlockPos pos) {
            // The command uses integer %d coordinates, while the visible label comes from
            // m_123344_; for a position (100, 64, -20) the click runs "/tp 100 64 -20" as the
            // clicking player, and the hover text repeats that command.
            String tpCmd = String.format("/tp %d %d %d", pos.m_123341_(), pos.m_123342_(), pos.m_123343_());
            return Component.m_237113_(" [" + pos.m_123344_() + "]")
                    .m_130938_(style -> style
                            .m_131140_(ACCENT_COLOR)
                            .m_131162_(true)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, tpCmd))
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Click to teleport to " + tpCmd).m_130940_(ChatFormatting.GRAY))));
        }

        /**
         * Overload for exact entity positions such as spawn's Hush and the doppelganger;
         * coordinates are rounded to one decimal place in both the label and the command.
         */
        public static MutableComponent tpButton(Vec3 pos) {
            // Locale.ROOT keeps the decimal separator a dot in the command string, which is
            // executed as a command; for (12.345, 64.0, -3.06) the click runs "/tp 12.3 64.0
            // -3.1".
            String tpCmd = String.format(Locale.ROOT, "/tp %.1f %.1f %.1f", pos.f_82479_, pos.f_82480_, pos.f_82481_);
            // The label is formatted with the default locale, unlike the command string above;
            // only the command has to parse as coordinates.
            return Component.m_237113_(String.format(" [%.1f, %.1f, %.1f]", pos.f_82479_, pos.f_82480_, pos.f_82481_))
                    .m_130938_(style -> style
                            .m_131140_(ACCENT_COLOR)
                            .m_131162_(true)
                            .m_131142_(new ClickEvent(ClickEvent.Action.RUN_COMMAND, tpCmd))
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Click to teleport to " + tpCmd).m_130940_(ChatFormatting.GRAY))));
        }

        /**
         * Creates a button that suggests a full command when clicked.
         */
        public static MutableComponent suggestButton(String label, String command) {
            // SUGGEST_COMMAND places the text in the chat input instead of running it, which is
            // what lets help offer examples like "/hushdebug spawn 4.0 WATCHING" for editing
            // before they are sent.
            return Component.m_237113_(" [" + label + "]")
                    .m_130938_(style -> style
                            .m_131140_(ChatFormatting.YELLOW)
                            .m_131142_(new ClickEvent(ClickEvent.Action.SUGGEST_COMMAND, command))
                            .m_131144_(new HoverEvent(
                                    HoverEvent.Action.f_130831_,
                                    Component.m_237113_("Click to run/edit: " + command).m_130940_(ChatFormatting.GRAY))));
        }

        /**
         * Formats a state badge with color.
         */
        public static MutableComponent statusBadge(String status, ChatFormatting color) {
            // The caller picks the badge color: locate maps each HushState to a color, setState
            // shows the old state gray and the new one green, and spawn shows the initial state
            // gold.
            return Component.m_237113_("[" + status + "]")
                    .m_130944_(color, ChatFormatting.BOLD);
        }

        /**
         * Formats a key-value pair with styling.
         */
        public static MutableComponent labelValue(String label, Object value) {
            // String.valueOf renders a null value as the text "null" instead of throwing, so
            // values such as the madness manager's last effect type can be passed in unchecked.
            return Component.m_237113_(label + ": ").m_130940_(TEXT_COLOR)
                    .m_7220_(Component.m_237113_(String.valueOf(value)).m_130940_(VALUE_COLOR));
        }
    }

    // ==================== TAB-COMPLETION CONSTANTS ====================

    private static final String[] ANIMATION_TRIGGERS = { "lunge", "screech", "steal", "drop_windup", "head_snap", "slam",
            "emerge", "landing_impact", "turn_around", "abduct_grab" };
    /**
     * Both arrays feed tab suggestions only, and PARANOIA_EFFECTS also feeds the unknown-type
     * error text; the arguments are plain words, so a name outside these lists still reaches
     * triggerAnim or triggerParanoia unchanged. ANIMATION_TRIGGERS holds ten names and
     * PARANOIA_EFFECTS twenty, and the triggerParanoia switch also accepts "silhouette", which is
     * never suggested. A new paranoia effect needs both an entry here and a case in that switch.
     */
    private static final String[] PARANOIA_EFFECTS = { "peek", "shadow", "fake_player", "fake_message", "fake_sound",
            "page", "darkness", "glitch", "sabotage", "cassette", "chest",
            "whisper", "tinnitus", "footsteps", "creak", "flicker", "victim", "theft", "doppelganger", "shadowwall" };
    /**
     * Built once when the class loads, as "peek, shadow, fake_player, ..." through "shadowwall",
     * and printed only by triggerParanoia's default branch.
     */
    private static final String PARANOIA_EFFECTS_HELP = String.join(", ", PARANOIA_EFFECTS);

    // ==================== MAIN REGISTRATION ====================

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Optional arguments are modeled as nested nodes that each carry their own executes, so a
        // missing argument becomes null or a default: "/hushdebug spawn" calls spawn(src, 4.0,
        // null), "/hushdebug spawn 8" passes distance 8 and no state, and "/hushdebug locate"
        // searches 10000 blocks. The numeric argument types enforce their ranges (spawn distance 1
        // to 100, locate radius 1 to 30000, attention and sanity 0 to 100), so input outside them
        // is rejected before any handler runs and the handlers do not check them again.
        dispatcher.register(Commands.m_82127_("hushdebug")
                .requires(src -> src.m_6761_(2)) // Operator level 2

                // Main help / viewer
                .executes(ctx -> help(ctx.getSource()))
                .then(Commands.m_82127_("help")
                        .executes(ctx -> help(ctx.getSource())))

                // Spawn command
                .then(Commands.m_82127_("spawn")
                        .executes(ctx -> spawn(ctx.getSource(), 4.0, null))
                        .then(Commands.m_82129_("distance", DoubleArgumentType.doubleArg(1.0, 100.0))
                                .executes(ctx -> spawn(ctx.getSource(),
                                        DoubleArgumentType.getDouble(ctx, "distance"), null))
                                .then(Commands.m_82129_("state", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // Suggestions come straight from HushState.values(),
                                            // so a new enum constant is offered without edits
                                            // here; spawn upper-cases the typed word, so lowercase
                                            // input parses too.
                                            for (HushEntity.HushState s : HushEntity.HushState.values()) {
                                                builder.suggest(s.name());
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> spawn(ctx.getSource(),
                                                DoubleArgumentType.getDouble(ctx, "distance"),
                                                StringArgumentType.getString(ctx, "state"))))))

                // Locate / Radar command
                .then(Commands.m_82127_("locate")
                        .executes(ctx -> locate(ctx.getSource(), 10000.0))
                        .then(Commands.m_82129_("radius", DoubleArgumentType.doubleArg(1.0, 30000.0))
                                .executes(ctx -> locate(ctx.getSource(),
                                        DoubleArgumentType.getDouble(ctx, "radius")))))

                // Despawn
                .then(Commands.m_82127_("despawn")
                        .executes(ctx -> despawn(ctx.getSource(), false))
                        .then(Commands.m_82127_("nearest")
                                .executes(ctx -> despawn(ctx.getSource(), false)))
                        .then(Commands.m_82127_("all")
                                .executes(ctx -> despawn(ctx.getSource(), true))))

                // State switcher
                .then(Commands.m_82127_("state")
                        .then(Commands.m_82129_("name", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Same suggestion source as spawn's state argument; setState
                                    // also upper-cases the word before valueOf.
                                    for (HushEntity.HushState s : HushEntity.HushState.values()) {
                                        builder.suggest(s.name());
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> setState(ctx.getSource(), StringArgumentType.getString(ctx, "name")))))

                // Force aggro / attention
                .then(Commands.m_82127_("aggro")
                        .executes(ctx -> aggro(ctx.getSource(), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> aggro(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player")))))

                // Target player forcefully
                .then(Commands.m_82127_("target")
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> setTarget(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player")))))

                // Set attention value
                .then(Commands.m_82127_("attention")
                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 100))
                                .executes(ctx -> setAttention(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "level"), null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> setAttention(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "level"),
                                                EntityArgument.m_91474_(ctx, "player"))))))

                // Set sanity
                .then(Commands.m_82127_("sanity")
                        .then(Commands.m_82129_("level", IntegerArgumentType.integer(0, 100))
                                .executes(ctx -> setSanity(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "level"), null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> setSanity(ctx.getSource(),
                                                IntegerArgumentType.getInteger(ctx, "level"),
                                                EntityArgument.m_91474_(ctx, "player"))))))

                // ==================== MOB MADNESS COMMANDS ====================
                .then(Commands.m_82127_("madness")
                        .executes(ctx -> showMadness(ctx.getSource()))
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> showMadness(ctx.getSource())))
                        .then(Commands.m_82127_("force")
                                .executes(ctx -> forceMadnessCmd(ctx.getSource(), 0f, null))
                                .then(Commands.m_82129_("sanity", DoubleArgumentType.doubleArg(0, 100))
                                        .executes(ctx -> forceMadnessCmd(ctx.getSource(),
                                                (float) DoubleArgumentType.getDouble(ctx, "sanity"), null))
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(ctx -> forceMadnessCmd(ctx.getSource(),
                                                        (float) DoubleArgumentType.getDouble(ctx, "sanity"),
                                                        EntityArgument.m_91474_(ctx, "player"))))))
                        .then(Commands.m_82127_("trigger")
                                .executes(ctx -> forceMadnessCmd(ctx.getSource(), 0f, null))
                                .then(Commands.m_82129_("sanity", DoubleArgumentType.doubleArg(0, 100))
                                        .executes(ctx -> forceMadnessCmd(ctx.getSource(),
                                                (float) DoubleArgumentType.getDouble(ctx, "sanity"), null))
                                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                .executes(ctx -> forceMadnessCmd(ctx.getSource(),
                                                        (float) DoubleArgumentType.getDouble(ctx, "sanity"),
                                                        EntityArgument.m_91474_(ctx, "player")))))))

                // ==================== SILENCE ALTAR RITUAL COMMANDS ====================
                .then(Commands.m_82127_("ritual")
                        .executes(ctx -> showRitualStatusCmd(ctx.getSource()))
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> showRitualStatusCmd(ctx.getSource())))
                        .then(Commands.m_82127_("finish")
                                .executes(ctx -> forceFinishRitualCmd(ctx.getSource())))
                        .then(Commands.m_82127_("complete")
                                .executes(ctx -> forceFinishRitualCmd(ctx.getSource())))
                        .then(Commands.m_82127_("fail")
                                .executes(ctx -> forceFailRitualCmd(ctx.getSource())))
                        .then(Commands.m_82127_("abort")
                                .executes(ctx -> forceFailRitualCmd(ctx.getSource())))
                        .then(Commands.m_82127_("consume")
                                .executes(ctx -> forceConsumeCmd(ctx.getSource(), null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> forceConsumeCmd(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player"))))))

                // Custom Model Test Animations
                .then(Commands.m_82127_("anim")
                        .then(Commands.m_82129_("trigger", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // "anim" and "animation" build identical nodes with the same
                                    // suggestions and handler; other pairs registered above route
                                    // to one method the same way: madness force/trigger, ritual
                                    // finish/complete and fail/abort, despawn with or without
                                    // "nearest", and the bare madness, ritual and config nodes,
                                    // which behave like their "status" child.
                                    for (String t : ANIMATION_TRIGGERS) {
                                        builder.suggest(t);
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> triggerAnim(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "trigger")))))
                .then(Commands.m_82127_("animation")
                        .then(Commands.m_82129_("trigger", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    for (String t : ANIMATION_TRIGGERS) {
                                        builder.suggest(t);
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> triggerAnim(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "trigger")))))

                // Kidnap/Abduct
                .then(Commands.m_82127_("kidnap")
                        .executes(ctx -> kidnap(ctx.getSource(), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> kidnap(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player")))))

                // Steal
                .then(Commands.m_82127_("steal")
                        .executes(ctx -> steal(ctx.getSource(), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> steal(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player")))))

                // Target block mimic testing
                .then(Commands.m_82127_("mimic")
                        .executes(ctx -> mimic(ctx.getSource(), null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> mimic(ctx.getSource(),
                                        EntityArgument.m_91474_(ctx, "player")))))

                // Chest paranoia triggers
                .then(Commands.m_82127_("chest")
                        .executes(ctx -> triggerParanoia(ctx.getSource(), "chest", null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> triggerParanoia(ctx.getSource(), "chest",
                                        EntityArgument.m_91474_(ctx, "player")))))

                // Cassette haunt triggers
                .then(Commands.m_82127_("cassette")
                        .executes(ctx -> triggerParanoia(ctx.getSource(), "cassette", null))
                        .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                .executes(ctx -> triggerParanoia(ctx.getSource(), "cassette",
                                        EntityArgument.m_91474_(ctx, "player")))))

                // Paranoia atmosphere test triggers
                .then(Commands.m_82127_("paranoia")
                        .then(Commands.m_82129_("type", StringArgumentType.word())
                                .suggests((ctx, builder) -> {
                                    // Only suggestions are taken from PARANOIA_EFFECTS; the
                                    // top-level "chest" and "cassette" nodes are shortcuts that
                                    // call triggerParanoia with those fixed types.
                                    for (String e : PARANOIA_EFFECTS) {
                                        builder.suggest(e);
                                    }
                                    return builder.buildFuture();
                                })
                                .executes(ctx -> triggerParanoia(ctx.getSource(),
                                        StringArgumentType.getString(ctx, "type"), null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> triggerParanoia(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "type"),
                                                EntityArgument.m_91474_(ctx, "player"))))))

                // AI Director memory stats inspector
                .then(Commands.m_82127_("memory")
                        .executes(ctx -> showMemory(ctx.getSource(), null))
                        .then(Commands.m_82127_("show")
                                .executes(ctx -> showMemory(ctx.getSource(), null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> showMemory(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player")))))
                        .then(Commands.m_82127_("reset")
                                .executes(ctx -> resetMemory(ctx.getSource(), null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> resetMemory(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player")))))
                        .then(Commands.m_82127_("set")
                                .then(Commands.m_82129_("field", StringArgumentType.word())
                                        .suggests((ctx, builder) -> {
                                            // These four names match the cases in setMemoryField;
                                            // the shared value range 0 to 100 is a double, and
                                            // routine, ignored and reputation are truncated to int
                                            // by the handler while tension keeps the fraction.
                                            builder.suggest("routine");
                                            builder.suggest("ignored");
                                            builder.suggest("reputation");
                                            builder.suggest("tension");
                                            return builder.buildFuture();
                                        })
                                        .then(Commands.m_82129_("value",
                                                DoubleArgumentType.doubleArg(0, 100))
                                                .executes(ctx -> setMemoryField(ctx.getSource(),
                                                        StringArgumentType.getString(ctx, "field"),
                                                        DoubleArgumentType.getDouble(ctx, "value"), null))
                                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                                        .executes(ctx -> setMemoryField(ctx.getSource(),
                                                                StringArgumentType.getString(ctx, "field"),
                                                                DoubleArgumentType.getDouble(ctx, "value"),
                                                                EntityArgument.m_91474_(ctx, "player"))))))))

                // Nest / worldgen test triggers
                .then(Commands.m_82127_("nest")
                        .executes(ctx -> nest(ctx.getSource(), null))
                        .then(Commands.m_82127_("legacy")
                                .executes(ctx -> nest(ctx.getSource(), false)))
                        .then(Commands.m_82127_("complex")
                                .executes(ctx -> nest(ctx.getSource(), true)))
                        .then(Commands.m_82127_("locate")
                                .executes(ctx -> locateNest(ctx.getSource()))))

                // Narrative biome vignettes test trigger
                .then(Commands.m_82127_("vignette")
                        .executes(ctx -> vignette(ctx.getSource())))

                // Configuration management
                .then(Commands.m_82127_("config")
                        .executes(ctx -> showConfigStatus(ctx.getSource()))
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> showConfigStatus(ctx.getSource())))
                        .then(Commands.m_82127_("reload")
                                .executes(ctx -> reloadConfig(ctx.getSource()))))

                // Hot-reload shortcut
                .then(Commands.m_82127_("reload")
                        .executes(ctx -> reloadConfig(ctx.getSource())))

                // Pathfinding debug renderer toggle
                .then(Commands.m_82127_("pathfinding")
                        .executes(ctx -> togglePathfinding(ctx.getSource()))
                        .then(Commands.m_82127_("on")
                                .executes(ctx -> setPathfinding(ctx.getSource(), true)))
                        .then(Commands.m_82127_("off")
                                .executes(ctx -> setPathfinding(ctx.getSource(), false))))

                // Unlock all codex pages / compendium test command
                .then(Commands.m_82127_("codex")
                        .then(Commands.m_82127_("unlock")
                                .executes(ctx -> codexUnlock(ctx.getSource(), null))
                                .then(Commands.m_82129_("player", EntityArgument.m_91466_())
                                        .executes(ctx -> codexUnlock(ctx.getSource(),
                                                EntityArgument.m_91474_(ctx, "player")))))));
    }

    // ==================== NEAREST SEARCHES ====================

    /**
     * Finds the nearest non-illusion Hush within radius of the player.
     */
    @Nullable
    private static HushEntity findNearestHush(ServerPlayer player, ServerLevel level, double radius) {
        // Candidates are the HushEntity instances in the player's bounding box enlarged by radius
        // that pass m_6084_ and are not illusions; the minimum m_20270_ distance to the player
        // wins, and an empty result gives null, which each caller checks. Because the search
        // volume is a box, it is wider along its diagonals than the radius alone suggests.
        return level.m_6443_(HushEntity.class, player.m_20191_().m_82400_(radius),
                h -> h.m_6084_() && !h.isIllusion()).stream()
                .min(Comparator.comparingDouble(h -> h.m_20270_(player)))
                .orElse(null);
    }

    // ==================== SUB-COMMAND IMPLEMENTATIONS ====================

    private static int help(CommandSourceStack src) {
        // Each line is sent as its own message; the component suppliers passed to m_288197_ build
        // the text inside the lambda rather than beforehand.
        src.m_288197_(() -> DebugStyle.header("The Hush Debug Suite"), false);
        src.m_288197_(
                () -> Component.m_237113_("Available commands (click to fill):").m_130940_(ChatFormatting.GRAY), false);

        // Each entry pairs a suggestButton with a gray description; the example commands only fill
        // the chat box, so clicking one never runs a debug action by itself.
        src.m_288197_(
                () -> DebugStyle.suggestButton("spawn", "/hushdebug spawn 4.0 WATCHING")
                        .m_7220_(
                                Component.m_237113_(" - Spawn Hush ahead with optional state").m_130940_(ChatFormatting.GRAY)),
                false);
        src.m_288197_(
                () -> DebugStyle.suggestButton("locate", "/hushdebug locate")
                        .m_7220_(Component.m_237113_(" - Interactive list of active Hush entities")
                                .m_130940_(ChatFormatting.GRAY)),
                false);
        src.m_288197_(
                () -> DebugStyle.suggestButton("state", "/hushdebug state HUNTING")
                        .m_7220_(Component.m_237113_(" - Force state transition on nearest Hush")
                                .m_130940_(ChatFormatting.GRAY)),
                false);
        src.m_288197_(
                () -> DebugStyle.suggestButton("anim", "/hushdebug anim screech")
                        .m_7220_(Component.m_237113_(" - Trigger model animation on nearest Hush")
                                .m_130940_(ChatFormatting.GRAY)),
                false);
        src.m_288197_(
                () -> DebugStyle.suggestButton("paranoia", "/hushdebug paranoia peek")
                        .m_7220_(Component.m_237113_(" - Test client/server paranoia & hallucinations")
                                .m_130940_(ChatFormatting.GRAY)),
                false);
        src.m_288197_(
                () -> DebugStyle.suggestButton("memory", "/hushdebug memory show")
                        .m_7220_(Component.m_237113_(" - View AI Director familiarity & routine stats")
                                .m_130940_(ChatFormatting.GRAY)),
                false);
        src.m_288197_(
                () -> DebugStyle.suggestButton("kidnap", "/hushdebug kidnap")
                        .m_7220_(Component.m_237113_(" - Test abduction room carving & jump scare")
                                .m_130940_(ChatFormatting.GRAY)),
                false);
        src.m_288197_(
                () -> DebugStyle.suggestButton("mimic", "/hushdebug mimic")
                        .m_7220_(Component.m_237113_(" - Force nearest Hush to disguise near a chest/furnace/etc")
                                .m_130940_(ChatFormatting.GRAY)),
                false);
        src.m_288197_(
                () -> DebugStyle.suggestButton("nest", "/hushdebug nest locate")
                        .m_7220_(Component.m_237113_(" - Generate or locate nearest underground nest")
                                .m_130940_(ChatFormatting.GRAY)),
                false);
        src.m_288197_(
                () -> DebugStyle.suggestButton("despawn", "/hushdebug despawn nearest")
                        .m_7220_(Component.m_237113_(" - Despawn active Hush entity").m_130940_(ChatFormatting.GRAY)),
                false);
        src.m_288197_(
                () -> DebugStyle.suggestButton("ritual", "/hushdebug ritual finish")
                        .m_7220_(Component.m_237113_(
                                " - Force finish, fail, status check, or consume for Silence Altar ritual")
                                .m_130940_(ChatFormatting.GRAY)),
                false);
        src.m_288197_(
                () -> DebugStyle.suggestButton("codex", "/hushdebug codex unlock")
                        .m_7220_(Component.m_237113_(" - Unlock all Explorer's Codex pages").m_130940_(ChatFormatting.GRAY)),
                false);

        // help has no failure path and always reports success.
        return 1;
    }

    /**
     * Places a new Hush in front of the executing player, facing back toward them, with an
     * optional initial state that defaults to WATCHING.
     */
    private static int spawn(CommandSourceStack src, double distance, @Nullable String stateName)
            throws CommandSyntaxException {
        ServerPlayer player = src.m_81375_();
        ServerLevel level = src.m_81372_();

        // A null result from m_20615_ is reported before anything else happens, so no later step
        // has to handle a missing entity.
        HushEntity hush = ModEntities.THE_HUSH.get().m_20615_(level);
        if (hush == null) {
            src.m_81352_(DebugStyle.error("Failed to create Hush entity object."));
            return 0;
        }

        // Spawn in front of the player
        Vec3 look = player.m_20154_();
        // Only the horizontal parts of the look vector are used and Y stays at the player's
        // height, so pitch shortens the offset: looking 60 degrees down along +X (look about (0.5,
        // -0.87, 0)) with distance 4 moves the spawn point only 2 blocks in X.
        double x = player.m_20185_() + look.f_82479_ * distance;
        double z = player.m_20189_() + look.f_82481_ * distance;
        // Look back at player (+180 degrees)
        hush.m_7678_(x, player.m_20186_(), z, (player.m_146908_() + 180f) % 360f, 0f);
        // Ordered before the m_21153_ call, so the value read from m_21233_ comes after the config
        // attributes are applied.
        hush.applyConfigAttributes();
        hush.m_21153_(hush.m_21233_());

        // Default start state is WATCHING
        HushEntity.HushState initState = HushEntity.HushState.WATCHING;
        // Parsing runs before m_7967_, so an invalid state name returns 0 while the constructed
        // entity has not been added to the level.
        if (stateName != null) {
            try {
                // valueOf matches enum constant names exactly, hence the upper-casing; "hunting"
                // becomes HUNTING, and a word with no matching constant throws
                // IllegalArgumentException.
                initState = HushEntity.HushState.valueOf(stateName.toUpperCase());
            } catch (IllegalArgumentException ignored) {
                src.m_81352_(DebugStyle.error(
                        "Invalid state '" + stateName + "'. Valid: " + Arrays.toString(HushEntity.HushState.values())));
                return 0;
            }
        }
        // The state is set while the entity is still outside the level, so it is already in place
        // when m_7967_ adds it.
        hush.setHushState(initState);

        // Add entity directly to world
        boolean added = level.m_7967_(hush);
        // m_7967_ can refuse the entity; that case is reported as a failure with result 0 instead
        // of a success message.
        if (!added) {
            src.m_81352_(DebugStyle.error("Server rejected the Hush spawn at the requested position."));
            return 0;
        }

        // initState is reassigned inside the try block, so the lambda below needs this effectively
        // final copy to capture it.
        final HushEntity.HushState finalState = initState;
        // Uses the Vec3 overload of tpButton, so the link carries the entity's exact position
        // rounded to one decimal place.
        src.m_288197_(() -> DebugStyle.success("Spawned Hush ")
                .m_7220_(DebugStyle.statusBadge(finalState.name(), ChatFormatting.GOLD))
                .m_7220_(DebugStyle.tpButton(hush.m_20182_())), false);
        return 1;
    }

    /**
     * Lists every matching Hush around the executing player with state, distance, health and
     * target, and returns how many were found as the command result.
     */
    private static int locate(CommandSourceStack src, double radius) throws CommandSyntaxException {
        ServerPlayer player = src.m_81375_();
        ServerLevel level = src.m_81372_();

        // Same filter as findNearestHush, but all matches are kept; they are listed in the order
        // m_6443_ returns them, not sorted by distance.
        List<HushEntity> all = level.m_6443_(HushEntity.class, player.m_20191_().m_82400_(radius),
                h -> h.m_6084_() && !h.isIllusion());

        if (all.isEmpty()) {
            // The cast drops the fraction for display only, so a radius of 250.7 is shown as 250.
            src.m_81352_(DebugStyle.error("No active Hush found within radius " + (int) radius + " blocks."));
            return 0;
        }

        src.m_288197_(() -> DebugStyle.header("Active Hush Entities (" + all.size() + ")"), false);

        for (int i = 0; i < all.size(); i++) {
            HushEntity hush = all.get(i);
            double dist = hush.m_20270_(player);
            String stateStr = hush.getHushState().name();
            // HUNTING and ENRAGED show red, STALKING gold, WATCHING yellow, RETREATING and
            // DESPAWNING dark purple, and any other state, including constants added later, falls
            // to gray.
            ChatFormatting stateColor = switch (hush.getHushState()) {
                case HUNTING, ENRAGED -> ChatFormatting.RED;
                case STALKING -> ChatFormatting.GOLD;
                case WATCHING -> ChatFormatting.YELLOW;
                case RETREATING, DESPAWNING -> ChatFormatting.DARK_PURPLE;
                default -> ChatFormatting.GRAY;
            };
            // A Hush with no target shows "None"; otherwise the name component of the target is
            // flattened to plain text.
            String targetName = hush.m_5448_() != null ? hush.m_5448_().m_7755_().getString() : "None";
            float hp = hush.m_21223_();
            float maxHp = hush.m_21233_();

            // Entries are numbered from 1; a watching Hush with full health of 40 and no target
            // would read "#1 [WATCHING] 12.3m away | HP: 40/40 | Target: None" followed by its
            // teleport link.
            MutableComponent line = Component.m_237113_(String.format("#%d ", i + 1)).m_130940_(ChatFormatting.DARK_GRAY)
                    .m_7220_(DebugStyle.statusBadge(stateStr, stateColor))
                    .m_7220_(Component.m_237113_(String.format(
                            " %.1fm away | HP: %.0f/%.0f | Target: %s", dist, hp, maxHp, targetName))
                            .m_130940_(ChatFormatting.GRAY))
                    .m_7220_(DebugStyle.tpButton(hush.m_20183_()));

            // line is declared inside the loop body, so each lambda captures that iteration's
            // component rather than the last one built.
            src.m_288197_(() -> line, false);
        }

        // Returning the list size lets command blocks and /execute store read how many Hush
        // entities were found.
        return all.size();
    }

    /**
     * With all=false only the Hush nearest the player within 64 blocks is removed; with all=true
     * every matching Hush within 10000 blocks of the player is.
     */
    private static int despawn(CommandSourceStack src, boolean all) throws CommandSyntaxException {
        ServerPlayer player = src.m_81375_();
        ServerLevel level = src.m_81372_();

        // The radius depends on the mode: 10000 blocks when all is set, 64 blocks for the
        // nearest-only path.
        List<HushEntity> list = level.m_6443_(HushEntity.class, player.m_20191_().m_82400_(all ? 10000.0 : 64.0),
                h -> h.m_6084_() && !h.isIllusion());

        if (list.isEmpty()) {
            src.m_81352_(DebugStyle.error("No Hush found to despawn."));
            return 0;
        }

        if (all) {
            int count = list.size();
            // m_146870_ is called on each entity in the list; the count was taken beforehand so
            // the message reports the list's size.
            for (HushEntity h : list)
                h.m_146870_();
            src.m_288197_(
                    () -> DebugStyle.success("Despawned all " + count + " Hush entities in dimension."), false);
        } else {
            // orElseThrow cannot throw here, because the empty list was already handled above.
            HushEntity target = list.stream().min(Comparator.comparingDouble(h -> h.m_20270_(player)))
                    .orElseThrow();
            target.m_146870_();
            src.m_288197_(() -> DebugStyle.success("Despawned nearest Hush."), false);
        }
        // Both branches return 1, even when several entities were removed.
        return 1;
    }

    /**
     * Changes the state of the Hush nearest the executing player and reports the old and new
     * states.
     */
    private static int setState(CommandSourceStack src, String name) throws CommandSyntaxException {
        ServerPlayer player = src.m_81375_();
        ServerLevel level = src.m_81372_();

        HushEntity.HushState targetState;
        try {
            // The name is parsed before the search, so a bad name fails without looking for or
            // changing any Hush.
            targetState = HushEntity.HushState.valueOf(name.toUpperCase());
        } catch (IllegalArgumentException e) {
            // Unlike spawn, this message lists the valid names as fixed text rather than from
            // HushState.values(), so it has to be updated by hand when the enum changes.
            src.m_81352_(DebugStyle.error("Invalid state '" + name
                    + "'. Valid: WATCHING, STALKING, HUNTING, RETREATING, ENRAGED, DESPAWNING, DORMANT."));
            return 0;
        }

        HushEntity hush = findNearestHush(player, level, 64.0);
        if (hush == null) {
            src.m_81352_(DebugStyle.error("No Hush within 64 blocks. Spawn one first."));
            return 0;
        }

        // The old state is read before setHushState so the message can show the transition.
        HushEntity.HushState oldState = hush.getHushState();
        hush.setHushState(targetState);
        src.m_288197_(
                () -> DebugStyle.success("State changed: ")
                        .m_7220_(DebugStyle.statusBadge(oldState.name(), ChatFormatting.GRAY))
                        .m_7220_(Component.m_237113_(" → ").m_130940_(ChatFormatting.GOLD))
                        .m_7220_(DebugStyle.statusBadge(targetState.name(), ChatFormatting.GREEN)),
                false);
        return 1;
    }

    /**
     * Targets the optional player argument, or the executing player; the Hush search is centered
     * on that resolved player, not on the runner.
     */
    private static int aggro(CommandSourceStack src, @Nullable ServerPlayer targetPlayer) throws CommandSyntaxException {
        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();
        ServerLevel level = src.m_81372_();

        HushEntity hush = findNearestHush(player, level, 64.0);
        if (hush == null) {
            src.m_81352_(DebugStyle.error("No Hush within 64 blocks. Spawn one first."));
            return 0;
        }

        // Both the entity and the player-level AttentionTracker are updated, and 100 matches the
        // upper bound of the attention argument range.
        hush.forceAggroAt(player);
        AttentionTracker.setAttention(player, 100);
        src.m_288197_(() -> DebugStyle
                .success("Maxed attention and forced aggro onto " + player.m_7755_().getString() + "."), false);
        return 1;
    }

    /**
     * Unlike aggro, the search is centered on the runner, so the chosen Hush can be far from
     * targetPlayer; only m_6710_ is called, with no state change or attention update.
     */
    private static int setTarget(CommandSourceStack src, ServerPlayer targetPlayer) throws CommandSyntaxException {
        ServerPlayer runner = src.m_81375_();
        ServerLevel level = src.m_81372_();

        HushEntity hush = findNearestHush(runner, level, 64.0);
        if (hush == null) {
            src.m_81352_(DebugStyle.error("No Hush within 64 blocks."));
            return 0;
        }

        hush.m_6710_(targetPlayer);
        src.m_288197_(
                () -> DebugStyle.success("Set nearest Hush target to " + targetPlayer.m_7755_().getString() + "."),
                false);
        return 1;
    }

    /**
     * Writes the level into AttentionTracker for the resolved player and, when a Hush lies within
     * 64 blocks of that player, into the entity as well.
     */
    private static int setAttention(CommandSourceStack src, int value, @Nullable ServerPlayer targetPlayer)
            throws CommandSyntaxException {
        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();
        ServerLevel level = src.m_81372_();

        AttentionTracker.setAttention(player, value);
        HushEntity hush = findNearestHush(player, level, 64.0);
        // With no Hush nearby only the tracker changes, and the success message is still sent.
        if (hush != null) {
            hush.setAttentionLevel(value);
        }

        src.m_288197_(() -> DebugStyle.success("Attention for " + player.m_7755_().getString() + " set to ")
                .m_7220_(Component.m_237113_(value + "/100").m_130940_(ChatFormatting.GOLD)), false);
        return 1;
    }

    /**
     * Sanity is set only through HushWorldEvents.setDebugSanity; nothing here touches an entity or
     * reads the value back.
     */
    private static int setSanity(CommandSourceStack src, int value, @Nullable ServerPlayer targetPlayer)
            throws CommandSyntaxException {
        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();
        HushWorldEvents.setDebugSanity(player, value);

        src.m_288197_(() -> DebugStyle.success("Sanity for " + player.m_7755_().getString() + " set to ")
                .m_7220_(Component.m_237113_(value + "%").m_130940_(ChatFormatting.AQUA)), false);
        return 1;
    }

    // ==================== MOB MADNESS COMMANDS ====================

    private static int showMadness(CommandSourceStack src) throws CommandSyntaxException {
        // Reads the madness manager's counters for the executing player without changing anything.
        ServerPlayer player = src.m_81375_();
        // getInstance can return null, and each handler that depends on the world services checks
        // for that before touching a manager.
        HushWorldEvents events = HushWorldEvents.getInstance();
        if (events == null) {
            src.m_81352_(DebugStyle.error("HushWorldEvents not available."));
            return 0;
        }
        HushMobMadnessManager manager = events.getMobMadnessManager();
        // This m_46467_ value from the player's level serves as the current tick when the manager
        // computes the remaining cooldown, which is shown in ticks.
        long now = player.m_9236_().m_46467_();

        src.m_288197_(() -> DebugStyle.header("Mob Madness Debug"), false);
        src.m_288197_(() -> DebugStyle.labelValue("Active madness count", manager.getActiveMadnessCount()), false);
        src.m_288197_(() -> DebugStyle.labelValue("Last effect", manager.getLastEffectType(player.m_20148_())), false);
        src.m_288197_(() -> DebugStyle.labelValue("Cooldown remaining",
                manager.getCooldownRemaining(player.m_20148_(), now) + " ticks"), false);
        return 1;
    }

    /**
     * Asks the madness manager to affect mobs around the resolved player as if that player had the
     * given sanity; the no-argument forms pass 0.
     */
    private static int forceMadnessCmd(CommandSourceStack src, float sanity, @Nullable ServerPlayer targetPlayer)
            throws CommandSyntaxException {
        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();
        // Uses the resolved player's own level rather than the source's, so a target in another
        // dimension is handled in that dimension.
        ServerLevel level = player.m_284548_();
        HushWorldEvents events = HushWorldEvents.getInstance();
        if (events == null) {
            src.m_81352_(DebugStyle.error("HushWorldEvents not available."));
            return 0;
        }
        // Checked after the world-services check and before the manager is used, so a disabled
        // feature returns 0 with a warning and no mob is touched.
        if (!HushConfig.mobMadnessEnabled()) {
            src.m_81352_(DebugStyle.warn("Mob Madness is currently disabled in HushConfig."));
            return 0;
        }
        HushMobMadnessManager manager = events.getMobMadnessManager();

        // The result is the number of mobs affected, and it doubles as the command result: 0
        // follows the warning branch, and three affected mobs give 3.
        int count = manager.forceMadness(level, player, sanity);
        if (count > 0) {
            src.m_288197_(() -> DebugStyle.success("Forced mob madness on " + count + " nearby mob(s) around "
                    + player.m_6302_() + " (simulated sanity: " + String.format("%.1f", sanity) + ")"), true);
        } else {
            src.m_81352_(DebugStyle.warn(
                    "No eligible nearby mobs found around " + player.m_6302_() + " within scan range."));
        }
        return count;
    }

    // ==================== SILENCE ALTAR RITUAL COMMANDS ====================

    private static int forceFinishRitualCmd(CommandSourceStack src) throws CommandSyntaxException {
        // Asks the ritual manager to finish a ritual for the executing player and reports whether
        // it did; the boolean from forceFinishRitual decides between the success and warning
        // messages.
        ServerPlayer player = src.m_81375_();
        ServerLevel level = player.m_284548_();
        HushWorldEvents events = HushWorldEvents.getInstance();
        if (events == null) {
            src.m_81352_(DebugStyle.error("HushWorldEvents not available."));
            return 0;
        }
        HushRitualManager manager = events.getRitualManager();
        boolean success = manager.forceFinishRitual(level, player);
        if (success) {
            src.m_288197_(() -> DebugStyle.success("Force-finished Silence Altar ritual."), true);
            return 1;
        } else {
            src.m_81352_(DebugStyle.warn("No active ritual or Silence Altar found nearby."));
            return 0;
        }
    }

    /**
     * Mirror of forceFinishRitualCmd that calls forceFailRitual; the same level and world-services
     * rules apply.
     */
    private static int forceFailRitualCmd(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer player = src.m_81375_();
        ServerLevel level = player.m_284548_();
        HushWorldEvents events = HushWorldEvents.getInstance();
        if (events == null) {
            src.m_81352_(DebugStyle.error("HushWorldEvents not available."));
            return 0;
        }
        HushRitualManager manager = events.getRitualManager();
        boolean success = manager.forceFailRitual(level, player);
        if (success) {
            src.m_288197_(() -> DebugStyle.success("Force-failed Silence Altar ritual."), true);
            return 1;
        } else {
            src.m_81352_(DebugStyle.warn("No active ritual found to fail."));
            return 0;
        }
    }

    /**
     * Read-only report on the ritual the executing player takes part in; the header is always
     * sent, followed by either the ritual fields or a warning.
     */
    private static int showRitualStatusCmd(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer player = src.m_81375_();
        HushWorldEvents events = HushWorldEvents.getInstance();
        if (events == null) {
            src.m_81352_(DebugStyle.error("HushWorldEvents not available."));
            return 0;
        }
        HushRitualManager manager = events.getRitualManager();
        HushRitualInstance active = manager.findParticipating(player);

        src.m_288197_(() -> DebugStyle.header("Ritual Status Debug"), false);
        if (active != null) {
            // altarPos is a GlobalPos, so m_122646_ takes its block position, which is then shown
            // through m_123344_.
            src.m_288197_(() -> DebugStyle.labelValue("Altar Pos", active.altarPos.m_122646_().m_123344_()), false);
            src.m_288197_(() -> DebugStyle.labelValue("Phase", active.phase.name()), false);
            src.m_288197_(() -> DebugStyle.labelValue("Remaining Ticks",
                    active.remainingTicks + "/" + active.totalTicks), false);
            src.m_288197_(() -> DebugStyle.labelValue("Binding Progress", active.bindingProgress), false);
            // Counts are keyed by player UUID, and getOrDefault shows 0 for a participant with no
            // recorded consumption.
            src.m_288197_(
                    () -> DebugStyle.labelValue("Consumption Count",
                            active.consumptionCounts.getOrDefault(player.m_20148_(), 0)),
                    false);
        } else {
            src.m_288197_(
                    () -> DebugStyle.warn("No active ritual participating for " + player.m_6302_()), false);
        }
        return 1;
    }

    /**
     * Runs the consumption manager against the resolved player, using the ritual they take part in
     * when there is one.
     */
    private static int forceConsumeCmd(CommandSourceStack src, @Nullable ServerPlayer targetPlayer)
            throws CommandSyntaxException {
        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();
        ServerLevel level = player.m_284548_();
        HushWorldEvents events = HushWorldEvents.getInstance();
        if (events == null) {
            src.m_81352_(DebugStyle.error("HushWorldEvents not available."));
            return 0;
        }
        HushRitualManager manager = events.getRitualManager();
        HushRitualInstance active = manager.findParticipating(player);
        // With no ritual found, a new HushRitualInstance is built at the player's block position
        // in the player's dimension; it is only passed to tryConsume and is not given to the
        // ritual manager here.
        if (active == null) {
            // Create a simulated active ritual for debug testing
            GlobalPos gpos = GlobalPos.m_122643_(level.m_46472_(), player.m_20183_());
            active = new HushRitualInstance(gpos);
        }
        // The boolean from tryConsume decides the outcome; a false result is reported as a failure
        // to carve the room.
        boolean consumed = events.getConsumptionManager().tryConsume(level, player, active);
        if (consumed) {
            src.m_288197_(() -> DebugStyle.success("Triggered ritual consumption room for " + player.m_6302_()),
                    true);
            return 1;
        } else {
            src.m_81352_(DebugStyle.error("Failed to carve consumption room pocket."));
            return 0;
        }
    }

    /**
     * The trigger word is passed to triggerHushAnimation unchecked; ANIMATION_TRIGGERS only drives
     * suggestions, so unknown names go through as typed.
     */
    private static int triggerAnim(CommandSourceStack src, String trigger) throws CommandSyntaxException {
        ServerPlayer player = src.m_81375_();
        ServerLevel level = src.m_81372_();

        HushEntity hush = findNearestHush(player, level, 64.0);
        if (hush == null) {
            src.m_81352_(DebugStyle.error("No Hush within 64 blocks. Spawn one first."));
            return 0;
        }

        hush.triggerHushAnimation(trigger);
        src.m_288197_(() -> DebugStyle.success("Triggered animation '")
                .m_7220_(Component.m_237113_(trigger).m_130940_(ChatFormatting.YELLOW))
                .m_7220_(Component.m_237113_("' on nearest Hush.")), false);
        return 1;
    }

    /**
     * Runs the abduction sequence on the resolved player immediately: finds and carves a room,
     * clears the player's Hush state, applies sounds, effects and health, teleports them into the
     * room and records it.
     */
    private static int kidnap(CommandSourceStack src, @Nullable ServerPlayer targetPlayer)
            throws CommandSyntaxException {
        // The config gate comes first, before any player or world service is resolved, so with
        // abductions off the command fails without side effects.
        if (!HushConfig.canAbductPlayers()) {
            src.m_81352_(DebugStyle.error(
                    "Abductions are disabled in mod config. Set enableAbductions=true and disable antiGriefMode."));
            return 0;
        }

        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();
        ServerLevel level = src.m_81372_();

        HushWorldEvents worldEvents = HushWorldEvents.getInstance();
        if (worldEvents == null) {
            src.m_81352_(DebugStyle.error("HushWorldEvents instance not available."));
            return 0;
        }

        HushAbductionManager manager = worldEvents.getAbductionManager();
        BlockPos room = manager.findSafeAbductionRoomPos(level, player);

        // && short-circuits, so carveAbductionRoom runs only when a position was found; either
        // failure leads to the else branch with nothing else changed.
        if (room != null && manager.carveAbductionRoom(level, room)) {
            // Apply marks and states
            player.getPersistentData().m_128379_("thehush:marked", false);
            // The same clears resetMemory performs, plus the hallucination manager's per-player
            // state.
            AttentionTracker.clear(player);
            HushMemory.clearSession(player);
            worldEvents.getHallucinationManager().clearPlayer(level, player);
            HushPlayerCues.playHeadSound(player, ModSounds.HUSH_JUMPSCARE.get(), SoundSource.HOSTILE, 0.9f, 0.85f,
                    level.f_46441_);
            // Pitch is 0.65 plus a random tenth; for example 0.65 + 0.5 * 0.1 = 0.70 when
            // m_188501_ returns 0.5.
            level.m_5594_(null, player.m_20183_(), ModSounds.HUSH_VANISH.get(), SoundSource.HOSTILE, 1.0f,
                    0.65f + level.f_46441_.m_188501_() * 0.1f);
            player.m_20095_();
            player.m_21195_(MobEffects.f_19614_);
            player.m_21195_(MobEffects.f_19615_);
            // 4.0 health points is two hearts, whatever the player had before.
            player.m_21153_(4.0f);

            HushAdvancements.grant(player, "taken_alive");
            // Both effects last 200 ticks, 10 seconds at the normal 20 ticks per second, with
            // particles and icon flags off; the second uses amplifier 4, shown as level V.
            player.m_7292_(new MobEffectInstance(MobEffects.f_19610_, 200, 0, false, false));
            player.m_7292_(new MobEffectInstance(MobEffects.f_19597_, 200, 4, false, false));

            // The nearby Hush and the player's bounding box are captured before the teleport;
            // afterward the player's box and surroundings are at the room, and
            // discardAbductionHush needs the original ones.
            HushEntity nearby = findNearestHush(player, level, 64.0);
            AABB originalAabb = player.m_20191_();

            // Teleport player
            double tx = room.m_123341_() + 0.5;
            // X and Z get +0.5 to center the player in the room's block column, while Y is the
            // room's block Y.
            double ty = room.m_123342_();
            double tz = room.m_123343_() + 0.5;
            // The position is set on the entity and also sent through the player's connection with
            // the current rotations; then motion is zeroed and f_19789_ reset so nothing carries
            // over from before the move.
            player.m_6021_(tx, ty, tz);
            player.f_8906_.m_9774_(tx, ty, tz, player.m_146908_(), player.m_146909_());
            player.m_20256_(Vec3.f_82478_);
            player.f_19789_ = 0.0F;

            // Store room location persistent data
            player.getPersistentData()
                    .m_128385_("HushAbductionRoom", new int[] { room.m_123341_(), room.m_123342_(), room.m_123343_() });
            // The room is recorded three ways: as an [x, y, z] int array in the player's
            // persistent data, in HushAbductionRoomData with the owner's UUID and the level's
            // m_46467_ tick, and after discardAbductionHush also as a nest, so "nest locate" lists
            // it.
            HushAbductionRoomData.get(level).addRoom(level.m_46472_(), room,
                    player.m_20148_(), level.m_46467_());
            manager.discardAbductionHush(level, originalAabb, nearby);
            HushNestSavedData.get(level).addNest(level.m_46472_(), room);

            src.m_288197_(() -> DebugStyle.success("Kidnapped " + player.m_7755_().getString() + "! Room carved at")
                    .m_7220_(DebugStyle.tpButton(room)), false);
            return 1;
        } else {
            src.m_81352_(DebugStyle.error(
                    "Failed to find or carve a safe abduction room. Stand near solid underground stone and retry."));
            return 0;
        }
    }

    /**
     * Removes one item from the resolved player's hotbar, marks them, and plays the steal
     * animation and a reposition on a Hush within 16 blocks if one exists.
     */
    private static int steal(CommandSourceStack src, @Nullable ServerPlayer targetPlayer)
            throws CommandSyntaxException {
        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();
        ServerLevel level = src.m_81372_();

        // Take one non-essential item from the hotbar
        boolean stole = false;
        // Slots 0 to 8 are scanned in order and the break stops after the first match, so exactly
        // one item leaves exactly one stack.
        for (int i = 0; i < 9; i++) {
            ItemStack stack = player.m_150109_().m_8020_(i);
            if (!stack.m_41619_() && isNonEssential(stack)) {
                stack.m_41774_(1);
                stole = true;
                break;
            }
        }

        // When no hotbar stack matches isNonEssential, nothing is marked or granted and the
        // command fails.
        if (!stole) {
            src.m_81352_(DebugStyle.error(
                    "Nothing stealable in hotbar — place cobblestone, dirt, a torch, or food in hotbar."));
            return 0;
        }

        // Mark for Hush nearby
        player.getPersistentData().m_128379_("thehush:marked", true);
        // This is the same effect the darkness paranoia case applies, here for 80 ticks (4
        // seconds) with its icon shown.
        player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 80, 0, false, true));
        HushAdvancements.grant(player, "first_encounter");
        HushAdvancements.grant(player, "missing_something");

        // This radius is 16 blocks, smaller than the 64 used by most handlers, so a Hush farther
        // away is not animated even though the steal still succeeds.
        HushEntity hush = findNearestHush(player, level, 16.0);
        if (hush != null) {
            hush.triggerHushAnimation("steal");
            hush.startRepositionRunForced(player);
        }

        // The gray suffix is empty when a Hush was animated, and otherwise notes that none was
        // nearby.
        src.m_288197_(() -> DebugStyle.success("Item stolen from " + player.m_7755_().getString() + " — marked for abduction.")
                .m_7220_(Component.m_237113_(hush == null ? " (No Hush nearby to animate)" : "").m_130940_(ChatFormatting.GRAY)), false);
        return 1;
    }

    /**
     * Four fixed item types count as stealable, as well as any item whose m_41720_().m_41472_()
     * check passes; each other stack is skipped by steal.
     */
    private static boolean isNonEssential(ItemStack stack) {
        return stack.m_150930_(Items.f_42594_) ||
                stack.m_150930_(Items.f_42329_) ||
                stack.m_150930_(Items.f_42000_) ||
                stack.m_150930_(Items.f_42053_) ||
                stack.m_41720_().m_41472_();
    }

    /**
     * Moves the Hush nearest the resolved player beside a qualifying block near that player and
     * starts a forced disguise as that block.
     */
    private static int mimic(CommandSourceStack src, @Nullable ServerPlayer targetPlayer)
            throws CommandSyntaxException {
        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();
        ServerLevel level = src.m_81372_();

        HushEntity hush = findNearestHush(player, level, 64.0);
        if (hush == null) {
            src.m_81352_(DebugStyle.error("No Hush nearby — spawn one first with /hushdebug spawn."));
            return 0;
        }

        // The block search is centered on the player, not on the Hush, so the Hush may be moved a
        // long way to reach it.
        BlockPos block = findNearestInterestingBlock(level, player.m_20183_());
        if (block == null) {
            src.m_81352_(DebugStyle.error(
                    "No chest/barrel/furnace/crafting table/anvil/bookshelf found within 12 blocks to disguise near."));
            return 0;
        }

        // The block is read again at the found position so the disguise copies its exact Block
        // type.
        Block mimicBlock = level.m_8055_(block).m_60734_();
        BlockPos standPos = findAdjacentStandableTile(level, block);
        if (standPos == null) {
            src.m_81352_(DebugStyle.error(
                    "Block at " + block.m_123344_() + " has no open side to disguise beside."));
            return 0;
        }

        // The Hush is placed at the center of the chosen side tile at that tile's Y.
        hush.m_6021_(standPos.m_123341_() + 0.5, standPos.m_123342_(), standPos.m_123343_() + 0.5);
        // The tell seed mixes the disguise block, the player's current sanity and the Hush's own
        // random source.
        byte tellSeed = HushMorphTells.rollTellSeed(mimicBlock, HushSanityManager.getSanityForPlayer(player),
                hush.m_217043_());
        // 140 ticks is the 7 seconds quoted in the message at 20 ticks per second.
        hush.startDebugForcedMimic(140, mimicBlock, tellSeed);
        src.m_288197_(() -> DebugStyle.success("Hush disguised as a block at")
                .m_7220_(DebugStyle.tpButton(block))
                .m_7220_(Component.m_237113_(" — auto-reveals in 7s.").m_130940_(ChatFormatting.GRAY)), false);
        return 1;
    }

    /**
     * Scans a box 12 blocks out horizontally and 4 vertically (25 by 9 by 25, or 5625 positions)
     * for a block HushMorphTells accepts whose m_7494_ neighbour passes m_46859_, keeping the one
     * with the smallest squared distance; it returns null when none is found.
     */
    private static BlockPos findNearestInterestingBlock(ServerLevel level, BlockPos origin) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDistSqr = Double.MAX_VALUE;

        for (int x = -12; x <= 12; x++) {
            for (int y = -4; y <= 4; y++) {
                for (int z = -12; z <= 12; z++) {
                    pos.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                    BlockState state = level.m_8055_(pos);
                    if (HushMorphTells.isTargetBlock(state) && level.m_46859_(pos.m_7494_())) {
                        double distSqr = pos.m_123331_(origin);
                        // Strict less-than keeps the first position on a tie, and scan order is X,
                        // then Y, then Z from the negative corner.
                        if (distSqr < bestDistSqr) {
                            bestDistSqr = distSqr;
                            // pos is rewritten on every iteration, so best is taken through
                            // m_7949_ rather than held as pos itself; the same holds in the two
                            // scanners below.
                            best = pos.m_7949_();
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Tries the four horizontal directions in Direction.Plane.HORIZONTAL order and returns the
     * first side cell that passes m_46859_ along with its m_7494_ neighbour while its m_7495_
     * neighbour fails it; null means no side qualifies.
     */
    @Nullable
    private static BlockPos findAdjacentStandableTile(ServerLevel level, BlockPos block) {
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos candidate = block.m_121945_(dir);
            if (level.m_46859_(candidate) && level.m_46859_(candidate.m_7494_())
                    && !level.m_46859_(candidate.m_7495_())) {
                return candidate;
            }
        }
        return null;
    }

    /**
     * Same nearest-by-squared-distance scan as findNearestInterestingBlock, matching
     * CassettePlayerBlock instances; with radius 32 it checks 65 by 33 by 65 positions, 139,425 in
     * all.
     */
    @Nullable
    private static BlockPos findNearestCassettePlayer(ServerLevel level, BlockPos origin, int radius) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDistSqr = Double.MAX_VALUE;

        for (int x = -radius; x <= radius; x++) {
            // The vertical reach is half the radius using integer division, so radius 32 scans 16
            // blocks up and down and an odd radius such as 5 scans 2.
            for (int y = -radius / 2; y <= radius / 2; y++) {
                for (int z = -radius; z <= radius; z++) {
                    pos.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                    if (level.m_8055_(pos).m_60734_() instanceof CassettePlayerBlock) {
                        double distSqr = pos.m_123331_(origin);
                        if (distSqr < bestDistSqr) {
                            bestDistSqr = distSqr;
                            best = pos.m_7949_();
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Matches any block whose class extends AbstractChestBlock; with the radius of 16 used by the
     * chest case it checks 33 by 17 by 33, 18,513 positions.
     */
    @Nullable
    private static BlockPos findNearestChest(ServerLevel level, BlockPos origin, int radius) {
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDistSqr = Double.MAX_VALUE;

        for (int x = -radius; x <= radius; x++) {
            for (int y = -radius / 2; y <= radius / 2; y++) {
                for (int z = -radius; z <= radius; z++) {
                    pos.m_122178_(origin.m_123341_() + x, origin.m_123342_() + y, origin.m_123343_() + z);
                    BlockState state = level.m_8055_(pos);
                    if (state.m_60734_() instanceof AbstractChestBlock) {
                        double distSqr = pos.m_123331_(origin);
                        if (distSqr < bestDistSqr) {
                            bestDistSqr = distSqr;
                            best = pos.m_7949_();
                        }
                    }
                }
            }
        }

        return best;
    }

    /**
     * Projects distance blocks along the full look vector, pitch included, from half a block above
     * the player's feet; facing along +X from (10, 64, 10) with distance 6 gives (16, 64.5, 10)
     * before conversion with m_274561_.
     */
    private static BlockPos getOffsetPos(ServerPlayer player, double distance) {
        Vec3 look = player.m_20154_();
        double targetX = player.m_20185_() + look.f_82479_ * distance;
        double targetY = player.m_20186_() + 0.5 + look.f_82480_ * distance;
        double targetZ = player.m_20189_() + look.f_82481_ * distance;
        return BlockPos.m_274561_(targetX, targetY, targetZ);
    }

    /**
     * One switch dispatches every paranoia test; cases that finish normally fall to the shared
     * return 1, and each error path returns 0 itself.
     */
    private static int triggerParanoia(CommandSourceStack src, String type, @Nullable ServerPlayer targetPlayer)
            throws CommandSyntaxException {
        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();
        ServerLevel level = src.m_81372_();

        // May be null; peek, shadow, shadowwall, glitch and doppelganger then fail, whisper and
        // footsteps fall back to a fixed sound, and the other cases never use it.
        HushWorldEvents worldEvents = HushWorldEvents.getInstance();

        // Input is lowercased before matching, so "PEEK" selects the same case as "peek".
        switch (type.toLowerCase()) {
            case "peek" -> {
                // A null world-services instance and a failed spawn share one error message, so
                // the message alone does not tell them apart.
                if (worldEvents != null && worldEvents.getHallucinationManager().spawnCornerPeekForDebug(level, player)) {
                    src.m_288197_(
                            () -> DebugStyle.success("Spawned corner peek hallucination near " + player.m_7755_().getString()),
                            false);
                } else {
                    src.m_81352_(DebugStyle.error(
                            "Could not find valid corner/standable geometry for a peek hallucination."));
                    return 0;
                }
            }
            // "silhouette" is an accepted alias that is never suggested.
            case "shadow", "silhouette" -> {
                if (worldEvents != null
                        && worldEvents.getHallucinationManager().spawnSilhouetteHallucinationForDebug(level, player)) {
                    src.m_288197_(
                            () -> DebugStyle.success("Spawned silhouette shadow hallucination near " + player.m_7755_().getString()),
                            false);
                } else {
                    src.m_81352_(
                            DebugStyle.error("Could not find a valid dark, standable silhouette position."));
                    return 0;
                }
            }
            case "fake_player" -> {
                // A fresh random UUID per call means repeated sends never reuse an earlier fake
                // entry's identity.
                UUID fakeUuid = UUID.randomUUID();
                String name = HushFakeIdentity.randomRealisticName(player.m_217043_());
                // The packet goes only to the resolved player through PacketDistributor.PLAYER;
                // other players receive nothing, and the same holds for the message, page and
                // tinnitus packets.
                TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> player),
                        new HushFakePlayerPacket(fakeUuid, name));
                src.m_288197_(() -> DebugStyle.success("Sent fake player packet (" + name + ") to " + player.m_7755_().getString()),
                        false);
            }
            case "fake_message" -> {
                // The text is fixed; the 60 passed along with it is forwarded to the packet as is.
                String msg = "<Watcher> ...I see you...";
                TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> player),
                        new HushFakeMessagePacket(msg, 60));
                src.m_288197_(() -> DebugStyle.success("Sent fake chat message to " + player.m_7755_().getString()), false);
            }
            case "fake_sound" -> {
                // The click sound is played at the look-projected block six blocks away, and that
                // block is what the teleport link shows.
                BlockPos offsetPos = getOffsetPos(player, 6.0);
                level.m_5594_(null, offsetPos, ModSounds.HUSH_CLICK.get(), SoundSource.HOSTILE, 0.7f, 0.6f);
                src.m_288197_(
                        () -> DebugStyle.success("Played paranoia sound effect 6 blocks away at ")
                                .m_7220_(DebugStyle.tpButton(offsetPos)),
                        false);
            }
            case "page" -> {
                TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new HushOpenPagePacket(0, 0xFF));
                src.m_288197_(() -> DebugStyle.success("Opened codex page GUI for " + player.m_7755_().getString()), false);
            }
            // Applied for 100 ticks (5 seconds) with particles and icon both off.
            case "darkness" -> {
                // Apply darkness paranoia render effect
                player.m_7292_(new MobEffectInstance(MobEffects.f_216964_, 100, 0, false, false));
                src.m_288197_(() -> DebugStyle.success("Applied darkness paranoia effect to " + player.m_7755_().getString()),
                        false);
            }
            case "glitch" -> {
                if (worldEvents != null) {
                    // The 80 and true are passed straight to tickTrigger; the message says
                    // "attempt" because the call's outcome is not checked.
                    worldEvents.getTextureGlitchManager().tickTrigger(level, player, 80, true);
                    src.m_288197_(
                            () -> DebugStyle.success("Triggered peripheral texture glitch attempt for " + player.m_7755_().getString()),
                            false);
                } else {
                    src.m_81352_(DebugStyle.error("Hush world services are not initialized."));
                    return 0;
                }
            }
            // Needs a Hush within 64 blocks of the player; the lights affected are the ones
            // debugDestroyNearbyLights picks around that Hush.
            case "sabotage" -> {
                // Trigger environmental lights sabotage near closest Hush entity
                HushEntity nearby = findNearestHush(player, level, 64.0);
                if (nearby != null) {
                    nearby.debugDestroyNearbyLights();
                    src.m_288197_(
                            () -> DebugStyle.success("Triggered environmental light-sabotage near " + player.m_7755_().getString()),
                            false);
                } else {
                    src.m_81352_(DebugStyle.error(
                            "No Hush nearby to drive the sabotage - spawn one first."));
                    return 0;
                }
            }
            case "cassette" -> {
                // Prefers a real cassette player within 32 blocks of the player; otherwise the
                // sound plays five blocks along the look direction and the message explains how to
                // target a block.
                BlockPos targetPos = findNearestCassettePlayer(level, player.m_20183_(), 32);
                if (targetPos != null) {
                    // Pitch is 0.9 plus a random fifth; m_188501_ returning 0.5 gives 1.0.
                    level.m_5594_(null, targetPos, ModSounds.CASSETTE_HAUNT.get(), SoundSource.BLOCKS, 0.8f,
                            0.9f + level.f_46441_.m_188501_() * 0.2f);
                    // Eight particles are emitted at the block's horizontal center, 0.7 above its
                    // base, with spreads of 0.15, 0.1 and 0.15 and speed 0.01.
                    level.m_8767_(ParticleTypes.f_123745_, targetPos.m_123341_() + 0.5, targetPos.m_123342_() + 0.7,
                            targetPos.m_123343_() + 0.5, 8, 0.15, 0.1, 0.15, 0.01);
                    src.m_288197_(
                            () -> DebugStyle.success("Triggered haunted creepy cassette audio at ")
                                    .m_7220_(DebugStyle.tpButton(targetPos)),
                            false);
                } else {
                    BlockPos offsetPos = getOffsetPos(player, 5.0);
                    level.m_5594_(null, offsetPos, ModSounds.CASSETTE_HAUNT.get(), SoundSource.BLOCKS, 0.8f,
                            0.9f + level.f_46441_.m_188501_() * 0.2f);
                    src.m_288197_(
                            () -> DebugStyle.success("Triggered 3D creepy cassette haunt audio 5 blocks away at ")
                                    .m_7220_(DebugStyle.tpButton(offsetPos))
                                    .m_7220_(Component.m_237113_(
                                            " (Place a Cassette Player block to haunt it directly)")
                                            .m_130940_(ChatFormatting.GRAY)),
                            false);
                }
            }
            case "chest" -> {
                // Uses a 16-block radius, half the cassette search, and the same five-block
                // look-projected fallback.
                BlockPos targetPos = findNearestChest(level, player.m_20183_(), 16);
                if (targetPos != null) {
                    level.m_5594_(null, targetPos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.8f, 0.7f);
                    src.m_288197_(
                            () -> DebugStyle.success("Triggered chest paranoia cue at ").m_7220_(DebugStyle.tpButton(targetPos)),
                            false);
                } else {
                    BlockPos offsetPos = getOffsetPos(player, 5.0);
                    level.m_5594_(null, offsetPos, SoundEvents.f_11749_, SoundSource.BLOCKS, 0.8f, 0.7f);
                    src.m_288197_(
                            () -> DebugStyle.success("Triggered 3D directional chest paranoia cue 5 blocks away at ")
                                    .m_7220_(DebugStyle.tpButton(offsetPos)),
                            false);
                }
            }
            case "whisper" -> {
                if (worldEvents != null) {
                    // With world services present the audio director chooses the whisper; the
                    // fallback plays a fixed whisper three blocks along the look direction.
                    worldEvents.getAudioDirector().playWhisperSanity(level, player);
                } else {
                    BlockPos offsetPos = getOffsetPos(player, 3.0);
                    level.m_5594_(null, offsetPos, ModSounds.HUSH_WHISPER.get(), SoundSource.HOSTILE, 0.8f, 1.0f);
                }
                src.m_288197_(
                        () -> DebugStyle.success("Triggered whisper audio paranoia for " + player.m_7755_().getString()),
                        false);
            }
            case "tinnitus" -> {
                // The 200 ticks match the "10-second" wording at 20 ticks per second.
                TheHushMod.NETWORK.send(PacketDistributor.PLAYER.with(() -> player), new HushTinnitusPacket(200));
                src.m_288197_(
                        () -> DebugStyle.success("Sent 10-second tinnitus audio packet to " + player.m_7755_().getString()),
                        false);
            }
            case "footsteps" -> {
                if (worldEvents != null) {
                    // The 0.7 is passed to the audio director; the fallback sound uses a fixed +2,
                    // +2 world offset, so it lands at the same relative spot whichever way the
                    // player faces.
                    worldEvents.getAudioDirector().playFootstepBehind(level, player, 0.7f);
                } else {
                    level.m_5594_(null, player.m_20183_().m_7918_(2, 0, 2), ModSounds.HUSH_STEP.get(),
                            SoundSource.HOSTILE, 0.8f, 0.9f);
                }
                src.m_288197_(
                        () -> DebugStyle.success("Triggered footsteps paranoia audio behind " + player.m_7755_().getString()),
                        false);
            }
            case "creak" -> {
                // The creak uses a fixed +3, +3 world offset on the AMBIENT source, independent of
                // facing.
                level.m_5594_(null, player.m_20183_().m_7918_(3, 0, 3), ModSounds.HUSH_CREAK.get(),
                        SoundSource.AMBIENT, 0.8f, 0.9f);
                src.m_288197_(() -> DebugStyle.success("Played wooden creak paranoia sound near " + player.m_7755_().getString()),
                        false);
            }
            case "flicker" -> {
                // Uses the same debugDestroyNearbyLights call as sabotage when a Hush is in range;
                // without one it falls back to a click sound four blocks along the look direction.
                HushEntity nearby = findNearestHush(player, level, 64.0);
                if (nearby != null) {
                    nearby.debugDestroyNearbyLights();
                    src.m_288197_(() -> DebugStyle.success("Triggered light flicker near " + player.m_7755_().getString()),
                            false);
                } else {
                    BlockPos offsetPos = getOffsetPos(player, 4.0);
                    level.m_5594_(null, offsetPos, ModSounds.HUSH_CLICK.get(), SoundSource.BLOCKS, 0.8f, 0.8f);
                    src.m_288197_(
                            () -> DebugStyle.success("Triggered light switch click 4 blocks away at ")
                                    .m_7220_(DebugStyle.tpButton(offsetPos)),
                            false);
                }
            }
            case "victim" -> {
                BlockPos offsetPos = getOffsetPos(player, 4.0);
                // Always played four blocks along the look direction, with no search for a nearby
                // structure.
                level.m_5594_(null, offsetPos, ModSounds.HUSH_CAVE_BREATH.get(), SoundSource.AMBIENT, 0.8f, 0.8f);
                src.m_288197_(
                        () -> DebugStyle.success("Triggered victim breathing audio paranoia 4 blocks away at ")
                                .m_7220_(DebugStyle.tpButton(offsetPos)),
                        false);
            }
            case "theft" -> {
                HushEntity nearby = findNearestHush(player, level, 64.0);
                if (nearby != null) {
                    // Plays the same "steal" animation the steal command uses, without taking an
                    // item or marking the player.
                    nearby.triggerHushAnimation("steal");
                    src.m_288197_(
                            () -> DebugStyle.success("Triggered item theft animation on nearby Hush"),
                            false);
                } else {
                    src.m_81352_(DebugStyle.error(
                            "No Hush nearby to perform theft animation - spawn one first."));
                    return 0;
                }
            }
            case "doppelganger" -> {
                if (worldEvents == null) {
                    src.m_81352_(DebugStyle.error("Hush world services are not initialized."));
                    return 0;
                }
                // A null doppelganger means no standable spot was found; the error wording quotes
                // the manager's 6 to 10 block search.
                DoppelgangerEntity doppel = worldEvents.getHallucinationManager()
                        .spawnDoppelgangerForDebug(level, player);
                if (doppel == null) {
                    src.m_81352_(DebugStyle.error(
                            "Could not find a two-block-high standable position 6-10 blocks in front of "
                            + player.m_7755_().getString() + "."));
                    return 0;
                }
                src.m_288197_(
                        () -> DebugStyle.success("Spawned visible doppelganger for " + player.m_7755_().getString()
                                + " at ")
                                .m_7220_(DebugStyle.tpButton(doppel.m_20182_())),
                        false);
            }
            case "shadowwall" -> {
                if (worldEvents != null
                        && worldEvents.getHallucinationManager().spawnShadowWallFigureForDebug(level, player)) {
                    src.m_288197_(
                            () -> DebugStyle.success("Spawned shadow-wall figure near " + player.m_7755_().getString()),
                            false);
                } else {
                    src.m_81352_(DebugStyle.error(
                            "Could not find valid dark wall geometry for a shadow-wall figure."));
                    return 0;
                }
            }
            // Any word not matched above, including misspellings, lands here and lists the
            // suggested names.
            default -> {
                src.m_81352_(DebugStyle.error("Unknown paranoia type '" + type + "'. Valid: "
                        + PARANOIA_EFFECTS_HELP + "."));
                return 0;
            }
        }
        return 1;
    }

    /**
     * Gathers every value first and then prints them; each supplier lambda captures the locals, so
     * the lines show one consistent snapshot.
     */
    private static int showMemory(CommandSourceStack src, @Nullable ServerPlayer targetPlayer)
            throws CommandSyntaxException {
        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();
        int routine = HushMemory.getRoutineScore(player);
        int attention = AttentionTracker.getAttention(player);
        int ambient = HushMemory.getAmbientAttention(player);
        int ignored = HushMemory.getIgnoredCues(player);
        int reputation = HushMemory.getReputationScore(player);
        double tension = HushMemory.getTensionScore(player);
        HushMemory.TensionBand tensionBand = HushMemory.getTensionBand(player);
        HushMemory.DirectorStage stage = HushMemory.getDirectorStage(player);

        // The visit count and cell go together: the cell is printed only when one has been
        // recorded.
        int mostVisits = HushMemory.getMostVisitedCellVisits(player);
        long highestCell = HushMemory.getHighestVisitedCell(player);

        src.m_288197_(
                () -> DebugStyle.header("Director Memory Dashboard: " + player.m_7755_().getString()),
                false);
        src.m_288197_(() -> DebugStyle.labelValue("Director Stage", stage.name())
                .m_7220_(Component.m_237113_(" | ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(DebugStyle.labelValue("Tension Band", tensionBand.name()))
                .m_7220_(Component.m_237113_(String.format(" (%.1f)", tension)).m_130940_(ChatFormatting.GRAY)), false);
        src.m_288197_(() -> DebugStyle.labelValue("Routine Score", routine + "/100")
                .m_7220_(Component.m_237113_(" | ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(DebugStyle.labelValue("Reputation", reputation + "/100"))
                .m_7220_(Component.m_237113_(" | ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(DebugStyle.labelValue("Attention", attention + "/100")), false);
        src.m_288197_(() -> DebugStyle.labelValue("Ambient Attn", ambient)
                .m_7220_(Component.m_237113_(" | ").m_130940_(ChatFormatting.DARK_GRAY))
                .m_7220_(DebugStyle.labelValue("Ignored Cues", ignored + "/8")), false);

        // -1 marks that no cell has been recorded, and the line is then left out; otherwise the
        // packed long is turned back into a BlockPos by m_122022_ for the teleport link.
        if (highestCell != -1L) {
            BlockPos cellPos = BlockPos.m_122022_(highestCell);
            src.m_288197_(() -> DebugStyle.labelValue("Top Visited Cell", mostVisits + " visits")
                    .m_7220_(DebugStyle.tpButton(cellPos)), false);
        }

        return 1;
    }

    /**
     * The same two clears kidnap performs, without the hallucination, sound or teleport steps.
     */
    private static int resetMemory(CommandSourceStack src, @Nullable ServerPlayer targetPlayer)
            throws CommandSyntaxException {
        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();
        HushMemory.clearSession(player);
        AttentionTracker.clear(player);

        src.m_288197_(
                () -> DebugStyle.success(
                        "Cleared session memory & attention stats for " + player.m_7755_().getString() + "."),
                false);
        return 1;
    }

    /**
     * Writes one memory field for the resolved player; the value range 0 to 100 comes from the
     * argument node in register.
     */
    private static int setMemoryField(CommandSourceStack src, String field, double val,
            @Nullable ServerPlayer targetPlayer) throws CommandSyntaxException {
        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();
        switch (field.toLowerCase()) {
            // The cast truncates, so 42.9 stores 42 for routine, ignored and reputation, while
            // tension keeps 42.9.
            case "routine" -> HushMemory.setRoutineScore(player, (int) val);
            case "ignored" -> HushMemory.setIgnoredCues(player, (int) val);
            case "reputation" -> HushMemory.setReputationScore(player, (int) val);
            case "tension" -> HushMemory.setTensionScore(player, val);
            default -> {
                src.m_81352_(DebugStyle.error("Unknown memory field '" + field
                        + "'. Valid: routine, ignored, reputation, tension."));
                return 0;
            }
        }
        // The message echoes the value as typed, so after truncation it can show 42.9 while 42 was
        // stored.
        src.m_288197_(
                () -> DebugStyle.success("Memory field '")
                        .m_7220_(Component.m_237113_(field).m_130940_(ChatFormatting.YELLOW))
                        .m_7220_(Component.m_237113_("' updated to "))
                        .m_7220_(Component.m_237113_(String.valueOf(val)).m_130940_(ChatFormatting.GOLD)),
                false);
        return 1;
    }

    /**
     * A null forceComplex means a random choice; legacy and complex force one generator.
     */
    private static int nest(CommandSourceStack src, @Nullable Boolean forceComplex) throws CommandSyntaxException {
        ServerPlayer player = src.m_81375_();
        ServerLevel level = src.m_81372_();

        // 35% chance for Complex Nest, 65% chance for Legacy, if not forced
        boolean useComplex = forceComplex != null ? forceComplex : (level.f_46441_.m_188501_() < 0.35f);

        // Try depths down to 6 blocks underground
        for (int depth = 2; depth <= 6; depth++) {
            // Up to five origins are tried from m_6625_(2) through m_6625_(6) relative to the
            // player's block, and every attempt uses the generator chosen above.
            BlockPos origin = player.m_20183_().m_6625_(depth);
            // The first origin whose Y is within five of m_141937_ stops the loop entirely, since
            // deeper depths are not tried after it.
            if (origin.m_123342_() <= level.m_141937_() + 5)
                break;

            boolean generated = useComplex
                    ? HushNestGenerator.generateComplex(level, origin, level.f_46441_, player, null)
                    : HushNestGenerator.generate(level, origin, level.f_46441_, player);

            if (generated) {
                // Only a successful generation is recorded, so locateNest lists this origin.
                HushNestSavedData.get(level).addNest(level.m_46472_(), origin);
                BlockPos finalOrigin = origin;
                boolean finalComplex = useComplex;
                src.m_288197_(
                        () -> DebugStyle.success((finalComplex ? "Complex nest" : "Legacy nest") + " generated at")
                                .m_7220_(DebugStyle.tpButton(finalOrigin)),
                        false);
                return 1;
            }
        }

        src.m_81352_(DebugStyle.error(
                "Nest generation failed. Dig deeper underground or check 'generateNests' in config."));
        return 0;
    }

    /**
     * Lists nothing new; it reads the nests recorded in this dimension by nest, vignette and
     * kidnap.
     */
    private static int locateNest(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer player = src.m_81375_();
        ServerLevel level = src.m_81372_();
        Set<BlockPos> nests = HushNestSavedData.get(level).getNests(level.m_46472_());

        if (nests.isEmpty()) {
            src.m_81352_(DebugStyle.error("No saved nests recorded in this dimension."));
            return 0;
        }

        // Squared distances order the same as real ones, so the comparison skips the square root;
        // orElseThrow cannot fire because the empty set was handled above.
        BlockPos nearest = nests.stream()
                .min(Comparator.comparingDouble(p -> p.m_123331_(player.m_20183_())))
                .orElseThrow();
        // The square root is taken once for display: an offset of 30 and 40 blocks gives 2500,
        // shown as 50.0m.
        double dist = Math.sqrt(nearest.m_123331_(player.m_20183_()));

        src.m_288197_(
                () -> DebugStyle.success(String.format("Nearest nest is %.1fm away at", dist))
                        .m_7220_(DebugStyle.tpButton(nearest))
                        .m_7220_(Component.m_237113_(" (" + nests.size() + " total in dimension)")
                                .m_130940_(ChatFormatting.GRAY)),
                false);
        return 1;
    }

    private static int vignette(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer player = src.m_81375_();
        ServerLevel level = src.m_81372_();
        BlockPos pos = player.m_20183_();

        // Generate at the player's position with the force flag set
        boolean success = HushVignetteFeature.generateVignette(level, pos, level.f_46441_, true);
        // Only a successful vignette is recorded in the nest saved data; a failed one leaves it
        // untouched.
        if (success) {
            HushNestSavedData.get(level).addNest(level.m_46472_(), pos);
        }

        // The message and the result 1 come regardless of outcome; failure shows only as
        // success=false in the gray suffix.
        src.m_288197_(
                () -> DebugStyle.success("Narrative vignette ruin generated near ")
                        .m_7220_(DebugStyle.tpButton(pos))
                        .m_7220_(Component.m_237113_(" (success=" + success + ")").m_130940_(ChatFormatting.GRAY)),
                false);
        return 1;
    }

    // ==================== CONFIG COMMANDS ====================

    private static int showConfigStatus(CommandSourceStack src) {
        // The report is split on newline characters and each line sent separately; each lambda
        // captures its own loop variable.
        String report = HushConfigDiagnostics.generateDiagnosticReport();
        for (String line : report.split("\n")) {
            src.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    private static int reloadConfig(CommandSourceStack src) {
        // bakeConfig runs first, then reposition locks are cleared, and the warning count is read
        // last, so it reflects whatever validation that bake left as the latest result.
        HushConfig.bakeConfig();

        // Clear any cached reposition locks
        HushRepositionFinder.clearAll();

        int warningCount = ConfigValidationHelper.getLastValidationWarnings().size();
        if (warningCount == 0) {
            src.m_288197_(() -> DebugStyle
                    .success("Mod configuration reloaded from disk with 0 validation warnings. Reposition locks cleared."),
                    false);
        } else {
            src.m_288197_(() -> DebugStyle
                    .warn("Mod configuration reloaded with " + warningCount
                            + " validation warning(s). Run '/hushdebug config status' to review."),
                    false);
        }
        return 1;
    }

    private static int togglePathfinding(CommandSourceStack src) {
        // Flips the static ENABLED flag on HushPathfindingDebugRenderer; the message reports the
        // new value in green for ON and red for OFF.
        boolean newState = !HushPathfindingDebugRenderer.ENABLED;
        HushPathfindingDebugRenderer.ENABLED = newState;
        String status = newState ? "ON" : "OFF";
        src.m_288197_(
                () -> DebugStyle.success("Pathfinding debug renderer: ")
                        .m_7220_(Component.m_237113_(status).m_130940_(newState ? ChatFormatting.GREEN : ChatFormatting.RED)),
                true);
        return 1;
    }

    private static int setPathfinding(CommandSourceStack src, boolean enabled) {
        // Sets the flag unconditionally, so calling "on" twice is harmless and leaves it enabled.
        HushPathfindingDebugRenderer.ENABLED = enabled;
        String status = enabled ? "ON" : "OFF";
        src.m_288197_(
                () -> DebugStyle.success("Pathfinding debug renderer: ")
                        .m_7220_(Component.m_237113_(status).m_130940_(enabled ? ChatFormatting.GREEN : ChatFormatting.RED)),
                true);
        return 1;
    }

    /**
     * Marks all 22 codex pages for the resolved player, and for all online players through the
     * shared saved data when shareCodexProgress is on.
     */
    private static int codexUnlock(CommandSourceStack src, @Nullable ServerPlayer targetPlayer)
            throws CommandSyntaxException {
        ServerPlayer player = targetPlayer != null ? targetPlayer : src.m_81375_();

        // Unlock all pages (22 pages, bitmask: bits 0-21 = 0x3FFFFF)
        if (HushConfig.shareCodexProgress()) {
            // The shared data is only written when get returns non-null; pages 0 through 21 are
            // unlocked one by one.
            HushCodexSavedData data = HushCodexSavedData.get(player.m_284548_());
            if (data != null) {
                for (int i = 0; i < 22; i++) {
                    data.unlockPage(i);
                }
            }
        }

        // 0x3FFFFF is 2^22 - 1, or 4194303, so bit i stands for page i.
        int fullMask = 0x3FFFFF; // All bits set for 22 pages
        // The per-player mask is written in both modes, so the resolved player's own data is
        // complete even when progress is shared.
        player.getPersistentData().m_128405_("thehush:codex_pages_unlocked", fullMask);
        HushCodexProgress.syncPlayerCodex(player);

        // Also grant the codex completion advancement
        if (HushConfig.shareCodexProgress()) {
            // In shared mode every online player is synced and granted codex_complete, not only
            // the resolved player.
            for (ServerPlayer p : player.f_8924_.m_6846_().m_11314_()) {
                HushCodexProgress.syncPlayerCodex(p);
                HushAdvancements.grant(p, "codex_complete");
            }
            src.m_288197_(
                    () -> DebugStyle.success("Unlocked all ")
                            .m_7220_(Component.m_237113_(String.valueOf(22)).m_130940_(ChatFormatting.GOLD))
                            .m_7220_(Component.m_237113_(" codex pages for ALL players (shared progress).")
                                    .m_130940_(ChatFormatting.GRAY)),
                    true);
        } else {
            // Per-player mode grants the advancement only to the resolved player.
            HushAdvancements.grant(player, "codex_complete");
            src.m_288197_(
                    () -> DebugStyle.success("Unlocked all ")
                            .m_7220_(Component.m_237113_(String.valueOf(22)).m_130940_(ChatFormatting.GOLD))
                            .m_7220_(Component.m_237113_(" codex pages for ").m_130940_(ChatFormatting.GRAY))
                            .m_7220_(Component.m_237113_(player.m_7755_().getString()).m_130940_(ChatFormatting.WHITE))
                            .m_7220_(Component.m_237113_(" (per-player progress).").m_130940_(ChatFormatting.GRAY)),
                    true);
        }
        return 1;
    }
}
