package com.selranor.thehush.command;

import com.mojang.brigadier.CommandDispatcher;
import com.selranor.thehush.config.HushConfigDiagnostics;
import com.selranor.thehush.util.HushDormancy;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;

/**
 * The /hush admin command, always registered (unlike /hushdebug):
 * config status prints the config diagnostic report, and dormancy reports, banishes or awakens the
 * Hush server-wide. Both need operator level 2.
 */
public class HushCommand {

    private static MutableComponent prefix() {
        return Component.m_237113_("[Hush] ").m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD);
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(Commands.m_82127_("hush")
                .requires(src -> src.m_6761_(2)) // Operator level 2

                .then(Commands.m_82127_("config")
                        .then(Commands.m_82127_("status")
                                .executes(ctx -> showConfigStatus(ctx.getSource()))))

                // dormancy alone reports the state; active awakens the Hush and dormant banishes it.
                .then(Commands.m_82127_("dormancy")
                        .executes(ctx -> showDormancy(ctx.getSource()))
                        .then(Commands.m_82127_("active")
                                .executes(ctx -> setDormancy(ctx.getSource(), false)))
                        .then(Commands.m_82127_("dormant")
                                .executes(ctx -> setDormancy(ctx.getSource(), true)))));
    }

    private static int showConfigStatus(CommandSourceStack src) {
        String report = HushConfigDiagnostics.generateDiagnosticReport();
        for (String line : report.split("\n")) {
            src.m_288197_(() -> Component.m_237113_(line).m_130940_(ChatFormatting.GRAY), false);
        }
        return 1;
    }

    private static int showDormancy(CommandSourceStack src) {
        boolean dormant = HushDormancy.isDormant(src.m_81372_());
        src.m_288197_(() -> prefix().m_7220_(Component.m_237113_(dormant
                        ? "The Hush is dormant."
                        : "The Hush is active.").m_130940_(ChatFormatting.GRAY)), false);
        return dormant ? 1 : 0;
    }

    /**
     * HushDormancy stores the state in the overworld's ritual data, so the source's level does not
     * matter. Setting the state it already has changes nothing and reports so.
     */
    private static int setDormancy(CommandSourceStack src, boolean dormant) {
        ServerLevel level = src.m_81372_();
        if (HushDormancy.isDormant(level) == dormant) {
            src.m_81352_(prefix().m_7220_(Component.m_237113_(dormant
                    ? "The Hush is already dormant."
                    : "The Hush is already active.").m_130940_(ChatFormatting.RED)));
            return 0;
        }
        HushDormancy.setDormant(level, dormant, HushDormancy.Cause.COMMAND);
        src.m_288197_(() -> prefix().m_7220_(Component.m_237113_(dormant
                        ? "The Hush has been banished."
                        : "The Hush has been awakened.").m_130940_(ChatFormatting.GREEN)), true);
        return 1;
    }
}
