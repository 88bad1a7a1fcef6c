/*
 * Shows a client-side codex of 22 fragments whose unlocked state comes from a bit mask, in either
 * a detail view of one fragment's three sub-pages or an index view with category tabs and a grid
 * of slots. Every change of mode, category or mask goes through rebuildCodexWidgets, which clears
 * the widgets and builds the set for the current mode. Each frame draws the background and page
 * text, then the widgets, then a timed page-flip overlay, and finally any tooltip that a hovered
 * button stored in the shared tooltip fields during that frame. Navigation timestamps a flip;
 * while the flip runs, further page, index and key navigation is ignored. The client sanity value
 * scrambles words, reddens text and can add a whisper on page turns.
 */
package com.selranor.thehush.client.screen;

import com.selranor.thehush.client.HushClientState;
import com.selranor.thehush.init.ModSounds;
import com.selranor.thehush.util.HushCodexProgress;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.language.I18n;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.api.distmarker.OnlyIn;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Screen state is a small state machine: mode and activeCategory choose the widget set, while
 * subPage, fromSubPage, toSubPage and flipStartTime drive which text is drawn during and after a
 * flip.
 */
@OnlyIn(Dist.CLIENT)
public class HushPageScreen extends Screen {
    private static final ResourceLocation BG_TEXTURE =
            ResourceLocation.m_135820_("thehush:textures/gui/journal_bg.png");
    private static final ResourceLocation WIDGETS_TEXTURE =
            ResourceLocation.m_135820_("thehush:textures/gui/journal_widgets.png");

    /**
     * Panel size in GUI pixels; the panel is centred on screen and every other position is an
     * offset from its top-left corner.
     */
    private static final int PAGE_W = 210;
    private static final int PAGE_H = 235;

    private static final int PAD = 16;
    /**
     * Wrap width for page text: 210 - 2 * 16 = 178 pixels.
     */
    private static final int TEXT_W = PAGE_W - PAD * 2;
    private static final int PAGE_COUNT = 3;

    /**
     * Fragment count; variants run 0..21, with 0..9 forming the ECHOES category and 10..21 the
     * TRUTHS category.
     */
    private static final int VARIANT_COUNT = 22;

    /**
     * Index grid layout: at most five cells per row, each 26 x 20 with a 3-pixel gap.
     */
    private static final int GRID_COLS = 5;
    private static final int CELL_W = 26;
    private static final int CELL_H = 20;
    private static final int CELL_GAP = 3;

    private static final int COL_OVERLAY  = 0xD0040202;
    private static final int COL_TITLE = 0xFF690A0A;
    private static final int COL_DIVIDER = 0xFFB89658;
    private static final int COL_BODY = 0xFF22160C;
    private static final int COL_DIM = 0xFF6E5B47;
    private static final int COL_PAGENO = 0xFF4A3C2B;
    private static final int COL_BLOOD = 0xFF8A0000;

    public enum Mode { DETAIL, INDEX }
    public enum Category { ALL, ECHOES, TRUTHS }

    private Mode mode = Mode.DETAIL;
    private Category activeCategory = Category.ALL;

    /**
     * Fragment shown in detail mode; the index Read button also reopens this one.
     */
    private int variant;
    /**
     * Bit i set means fragment i is unlocked, as tested by HushCodexProgress.isBitSet.
     */
    private int unlockedMask;

    private int subPage = 0;
    private int panelX;
    private int panelY;
    /**
     * Makes the open sound play only on the first setup, not on later calls of the setup override.
     */
    private boolean firstInit = true;

    private int ticksOpen = 0;
    /**
     * -1 is a sentinel meaning no health has been sampled yet.
     */
    private float lastHealth = -1.0f;

    private int fromSubPage = 0;
    private int toSubPage = 0;
    /**
     * Zero means no flip has started, so isFlipping is false right after opening.
     */
    private long flipStartTime = 0;
    private boolean isFlipForward = true;
    private static final long FLIP_DURATION_MS = 380;

    /**
     * Filled by hovered buttons while widgets render and cleared at the start of every frame; the
     * list form wins over the single component.
     */
    @Nullable private Component activeTooltip = null;
    @Nullable private List<Component> activeTooltipList = null;

    public HushPageScreen(int variant, int unlockedMask) {
        super(Component.m_237115_("screen.thehush.codex.title"));
        this.variant = variant;
        this.unlockedMask = unlockedMask;
    }

    /**
     * Rebuilding is needed because each index slot captures its unlocked flag when it is built.
     */
    public void updateUnlockedMask(int mask) {
        this.unlockedMask = mask;
        rebuildCodexWidgets();
    }

    @Override
    protected void m_7856_() {
        // Centres the panel; for example on a 427 x 240 screen panelX = (427 - 210) / 2 = 108 and
        // panelY = (240 - 235) / 2 = 2.
        panelX = (this.f_96543_ - PAGE_W) / 2;
        panelY = (this.f_96544_ - PAGE_H) / 2;
        // A locked fragment can't be shown in detail, so the screen falls back to the index.
        if (mode == Mode.DETAIL && !isUnlocked(variant)) mode = Mode.INDEX;
        
        rebuildCodexWidgets();

        if (firstInit) {
            firstInit = false;
            playOpenSound();
        }
    }

    private void rebuildCodexWidgets() {
        // Clears the current widgets first so repeated rebuilds don't stack duplicate buttons.
        this.m_169413_();

        if (mode == Mode.DETAIL) {
            int btnW = 34, btnH = 16;
            // Buttons sit 12 pixels above the panel bottom: panelY + 235 - 16 - 12 = panelY + 207.
            int btnY = panelY + PAGE_H - btnH - 12;

            this.m_142416_(new AtmosphericButton(
                    panelX + PAD, btnY, btnW, btnH,
                    Component.m_237113_("\u25C4"), Component.m_237113_("Previous Page (A / \u2190)"),
                    this, b -> prevPage()));
            this.m_142416_(new AtmosphericButton(
                    panelX + PAGE_W - PAD - btnW, btnY, btnW, btnH,
                    Component.m_237113_("\u25BA"), Component.m_237113_("Next Page (D / \u2192)"),
                    this, b -> nextPage()));
            this.m_142416_(new AtmosphericButton(
                    panelX + (PAGE_W - btnW) / 2, btnY, btnW, btnH,
                    Component.m_237113_("\u2261"), Component.m_237113_("Codex Index (E / Esc)"),
                    this, b -> switchToIndex()));

        } else {
            int tabW = 46;
            int tabH = 15;
            int tabY = panelY + PAD + 14;
            int tabX0 = panelX + PAD;
            
            // Each tab captures the active category at build time, so switching categories must
            // rebuild the tabs to restyle them.
            this.m_142416_(new CategoryTabButton(
                    tabX0, tabY, tabW, tabH,
                    Component.m_237115_("screen.thehush.codex.tab_all"),
                    Category.ALL, activeCategory, b -> selectCategory(Category.ALL)));
            // Tabs are laid out left to right: ALL at tabX0 (46 wide), ECHOES at tabX0 + 51 and
            // TRUTHS at tabX0 + 104 (both 52 wide), ending at tabX0 + 156.
            this.m_142416_(new CategoryTabButton(
                    tabX0 + tabW + 5, tabY, tabW + 6, tabH,
                    Component.m_237115_("screen.thehush.codex.tab_echoes"),
                    Category.ECHOES, activeCategory, b -> selectCategory(Category.ECHOES)));
            this.m_142416_(new CategoryTabButton(
                    tabX0 + (tabW + 5) * 2 + 2, tabY, tabW + 6, tabH,
                    Component.m_237115_("screen.thehush.codex.tab_truths"),
                    Category.TRUTHS, activeCategory, b -> selectCategory(Category.TRUTHS)));

            List<Integer> slots = getFilteredVariants();
            // Grid width uses the filled column count so short lists stay centred; with five
            // columns gridW = 5 * 26 + 4 * 3 = 142, so gridX = panelX + 34.
            int cols = Math.min(GRID_COLS, slots.size());
            int gridW = cols * CELL_W + (cols - 1) * CELL_GAP;
            int gridX = panelX + (PAGE_W - gridW) / 2;
            int gridY = panelY + PAD + 34;

            for (int idx = 0; idx < slots.size(); idx++) {
                int slotVariant = slots.get(idx);
                // Cells fill row by row; in the ALL view index 7 lands at column 2 of row 1, and
                // the 22 entries need five rows.
                int col = idx % GRID_COLS;
                int row = idx / GRID_COLS;
                int x = gridX + col * (CELL_W + CELL_GAP);
                int y = gridY + row * (CELL_H + CELL_GAP);
                boolean slotUnlocked = isUnlocked(slotVariant);
                
                this.m_142416_(new IndexSlotButton(
                        x, y, CELL_W, CELL_H, slotVariant, slotUnlocked,
                        this, b -> openDetail(slotVariant)));
            }

            int btnW = 60;
            int btnH = 16;
            int btnY = panelY + PAGE_H - btnH - 12;
            // Read reopens the last detailed fragment; openDetail returns early if it is locked.
            this.m_142416_(new AtmosphericButton(
                    panelX + (PAGE_W - btnW) / 2, btnY, btnW, btnH,
                    Component.m_237115_("screen.thehush.codex.button_read"),
                    null, this, b -> openDetail(variant)));
        }
    }

    /**
     * Builds the ordered variant list for the active tab: ALL gives 22 entries, ECHOES 0..9 (10
     * entries) and TRUTHS 10..21 (12 entries).
     */
    private List<Integer> getFilteredVariants() {
        List<Integer> list = new ArrayList<>();
        for (int i = 0; i < VARIANT_COUNT; i++) {
            if (activeCategory == Category.ALL) {
                list.add(i);
            } else if (activeCategory == Category.ECHOES && i < 10) {
                list.add(i);
            } else if (activeCategory == Category.TRUTHS && i >= 10) {
                list.add(i);
            }
        }
        return list;
    }

    /**
     * True for 380 ms after the last triggerPageFlip; navigation methods check this to refuse
     * overlapping flips.
     */
    private boolean isFlipping() {
        return System.currentTimeMillis() - flipStartTime < FLIP_DURATION_MS;
    }

    /**
     * Reselecting the current tab does nothing, so no flip or sound plays.
     */
    private void selectCategory(Category cat) {
        if (activeCategory != cat) {
            activeCategory = cat;
            triggerPageFlip(true);
            rebuildCodexWidgets();
        }
    }

    private boolean isUnlocked(int v) {
        return HushCodexProgress.isBitSet(unlockedMask, v);
    }

    private void switchToIndex() {
        if (isFlipping()) return;
        mode = Mode.INDEX;
        triggerPageFlip(true);
        rebuildCodexWidgets();
    }

    /**
     * Resets to the first sub-page and makes from and to equal so the flip overlay redraws page 0
     * as the old page.
     */
    private void openDetail(int v) {
        if (!isUnlocked(v)) return;
        variant = v;
        subPage = 0;
        fromSubPage = 0;
        toSubPage = 0;
        mode = Mode.DETAIL;
        triggerPageFlip(true);
        rebuildCodexWidgets();
    }

    private void prevPage() {
        if (isFlipping()) return;
        // Drops widget focus before turning the page.
        this.m_7522_(null);
        fromSubPage = subPage;
        // floorMod wraps backwards: from page 0 the target is (0 - 1) mod 3 = 2.
        toSubPage = Math.floorMod(subPage - 1, PAGE_COUNT);
        // subPage jumps to the target at once; the animation reads fromSubPage to redraw the
        // departing page on top.
        subPage = toSubPage;
        triggerPageFlip(false);
    }

    private void nextPage() {
        if (isFlipping()) return;
        this.m_7522_(null);
        fromSubPage = subPage;
        toSubPage = Math.floorMod(subPage + 1, PAGE_COUNT);
        subPage = toSubPage;
        triggerPageFlip(true);
    }

    /**
     * Every flip records its direction and start time, plays the page sound and may add a whisper.
     */
    private void triggerPageFlip(boolean forward) {
        this.isFlipForward = forward;
        this.flipStartTime = System.currentTimeMillis();
        playPageTurnSound();
        checkLowSanityWhisper();
    }

    private void playOpenSound() {
        // Sounds play only while a client, its level and its sound manager are all present.
        if (f_96541_ != null && f_96541_.f_91073_ != null && f_96541_.m_91106_() != null) {
            f_96541_.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 0.9f));
        }
    }

    private void playPageTurnSound() {
        if (f_96541_ != null && f_96541_.f_91073_ != null && f_96541_.m_91106_() != null) {
            // Randomises pitch around 0.95: for a random value r in 0..1, pitch = 0.95 + (r - 0.5)
            // * 0.15, spanning 0.875 to just under 1.025.
            float pitch = 0.95f + (f_96541_.f_91073_.f_46441_.m_188501_() - 0.5f) * 0.15f;
            f_96541_.m_91106_().m_120367_(
                    SimpleSoundInstance.m_119752_(ModSounds.HUSH_CODEX_FLIP.get(), pitch));
        }
    }

    /**
     * Below 30 sanity each flip has a 35% chance of an extra whisper at volume-independent pitch
     * 0.6.
     */
    private void checkLowSanityWhisper() {
        float sanity = HushClientState.getSanity();
        if (sanity < 30f && f_96541_ != null && f_96541_.f_91073_ != null && f_96541_.m_91106_() != null) {
            if (f_96541_.f_91073_.f_46441_.m_188501_() < 0.35f) {
                f_96541_.m_91106_().m_120367_(
                        SimpleSoundInstance.m_119752_(ModSounds.HUSH_WHISPER.get(), 0.6f));
            }
        }
    }

    @Override
    public void m_86600_() {
        super.m_86600_();
        // ticksOpen drives the word scrambling and the accent colour pulse.
        ticksOpen++;
        
        // Taking damage closes the codex
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            float hp = f_96541_.f_91074_.m_21223_();
            // The first tick only records health; later ticks compare against the previous sample.
            if (lastHealth == -1.0f) {
                lastHealth = hp;
            } else if (hp < lastHealth) {
                // Returns straight after closing so lastHealth is not updated on a closing screen.
                this.m_7379_();
                return;
            }
            // Healing raises the baseline, so only a drop below the last tick's value closes the
            // codex.
            lastHealth = hp;
        }
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Inherited key handling runs first and wins if it consumes the key.
        if (super.m_7933_(keyCode, scanCode, modifiers)) return true;
        if (mode == Mode.DETAIL) {
            // GLFW key codes: 263 is the left arrow and 65 is A, matching the Previous button's
            // hint.
            if (keyCode == 263 || keyCode == 65) { 
                prevPage();
                return true;
            }
            // 262 is the right arrow and 68 is D, matching the Next button's hint.
            if (keyCode == 262 || keyCode == 68) {
                nextPage();
                return true;
            }
        }
        // A key that matches this key mapping from the client options closes the screen in either
        // mode.
        if (f_96541_ != null && f_96541_.f_91066_.f_92092_.m_90832_(keyCode, scanCode)) {
            this.m_7379_();
            return true;
        }
        return false;
    }

    @Override
    public void m_88315_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partial) {
        // Tooltips are reset each frame so a tooltip disappears as soon as its button stops being
        // hovered.
        activeTooltip = null;
        activeTooltipList = null;
        gfx.m_280509_(0, 0, f_96543_, f_96544_, COL_OVERLAY);
        
        int bgX = panelX - 16;
        int bgY = panelY - 10;
        // The background texture extends 16 pixels left and 10 pixels above the panel, drawing a
        // 242 x 255 region from a 256 x 256 texture.
        gfx.m_280163_(BG_TEXTURE, bgX, bgY, 0f, 0f, PAGE_W + 32, PAGE_H + 20, 256, 256);

        if (mode == Mode.DETAIL) renderDetail(gfx);
        else                      renderIndex(gfx);

        gfx.m_280163_(WIDGETS_TEXTURE, panelX + PAGE_W - 28, panelY - 4, 130f, 0f, 12, 40, 256, 256);

        // Widgets draw after the page text, and the flip overlay draws after the widgets so the
        // departing page covers them.
        super.m_88315_(gfx, mouseX, mouseY, partial);
        renderPageFlipAnimation(gfx);

        // Tooltips are held back while the flip overlay is running.
        if (!isFlipping()) {
            if (activeTooltipList != null && !activeTooltipList.isEmpty()) {
                gfx.m_280666_(f_96547_, activeTooltipList, mouseX, mouseY);
            } else if (activeTooltip != null) {
                gfx.m_280557_(f_96547_, activeTooltip, mouseX, mouseY);
            }
        }
    }

    private void renderDetail(GuiGraphics gfx) {
        // During a flip the destination page is drawn underneath, and the overlay redraws the
        // departing page over the part not yet swept.
        if (isFlipping()) {
            renderDetailContent(gfx, toSubPage);
        } else {
            renderDetailContent(gfx, subPage);
        }
    }

    private void renderDetailContent(GuiGraphics gfx, int targetSubPage) {
        int textX = panelX + PAD;
        int y = panelY + PAD;

        String title = pageTitleFor(targetSubPage);
        renderHeaderWithDropCap(gfx, title, textX, y);
        // Advances past the title line plus 5 pixels before the one-pixel divider.
        y += f_96547_.f_92710_ + 5;

        gfx.m_280509_(textX, y, panelX + PAGE_W - PAD, y + 1, COL_DIVIDER);
        y += 8;

        renderContentFor(gfx, textX, y, targetSubPage);

        // Labels are 1-based; variant 4 on sub-page 1 reads "Fragment 5  -  Page 2 / 3".
        String pageNum = "Fragment " + (variant + 1) + "  -  Page " + (targetSubPage + 1) + " / " + PAGE_COUNT;
        int numW = f_96547_.m_92895_(pageNum);
        gfx.m_280056_(f_96547_, pageNum, panelX + (PAGE_W - numW) / 2, panelY + PAGE_H - 42, COL_PAGENO, false);
    }

    private void renderHeaderWithDropCap(GuiGraphics gfx, String title, int x, int y) {
        // Null or empty titles draw nothing, which also keeps substring(0, 1) from failing.
        if (title == null || title.isEmpty()) return;
        
        String firstChar = title.substring(0, 1);
        String rest = title.length() > 1 ? title.substring(1) : "";
        
        // The first character is drawn 1.28 times larger inside a pushed pose, so the scale
        // doesn't leak into later drawing.
        gfx.m_280168_().m_85836_();
        gfx.m_280168_().m_252880_(x, y - 1, 0);
        gfx.m_280168_().m_85841_(1.28f, 1.28f, 1.0f);
        gfx.m_280056_(f_96547_, firstChar, 0, 0, COL_TITLE, false);
        gfx.m_280168_().m_85849_();
        
        // The rest of the title starts after the scaled first glyph, truncated to an int; a
        // 6-pixel glyph gives 7, so the rest starts at x + 8 and 2 pixels lower.
        int dropCapW = (int) (f_96547_.m_92895_(firstChar) * 1.28f);
        gfx.m_280056_(f_96547_, rest, x + dropCapW + 1, y + 2, COL_TITLE, false);
    }

    private void renderIndex(GuiGraphics gfx) {
        int textX = panelX + PAD;
        int y = panelY + PAD;

        String title = I18n.m_118938_("screen.thehush.codex.index_title");
        renderHeaderWithDropCap(gfx, title, textX, y);
        y += f_96547_.f_92710_ + 5;

        gfx.m_280509_(textX, y, panelX + PAGE_W - PAD, y + 1, COL_DIVIDER);

        // Counts only the low 22 bits, one per fragment; a mask of 0b1011 gives 3.
        int unlockedCount = Integer.bitCount(unlockedMask & 0x3FFFFF);
        String progressStr = I18n.m_118938_("screen.thehush.codex.progress", unlockedCount, VARIANT_COUNT);
        int progW = f_96547_.m_92895_(progressStr);
        gfx.m_280056_(f_96547_, progressStr, panelX + (PAGE_W - progW) / 2, panelY + PAGE_H - 42, COL_PAGENO, false);
    }

    private String pageTitleFor(int targetSubPage) {
        // Any sub-page other than 0 or 1 falls to the third title.
        return switch (targetSubPage) {
            case 0 -> I18n.m_118938_("screen.thehush.codex.page_title.0");
            case 1 -> I18n.m_118938_("screen.thehush.codex.page_title.1");
            default -> I18n.m_118938_("screen.thehush.codex.page_title.2");
        };
    }

    private void renderContentFor(GuiGraphics gfx, int x, int y, int targetSubPage) {
        switch (targetSubPage) {
            case 0  -> renderPageVariant(gfx, x, y);
            case 1  -> renderPageEchoes(gfx, x, y);
            default -> renderPageTruth(gfx, x, y);
        }
    }

    /**
     * Each text block passes its own salt (0 to 5) to applySanityGlitches so blocks scramble
     * different word positions.
     */
    private int renderPageVariant(GuiGraphics gfx, int x, int y) {
        // The variant text is scrambled before being inserted into the formatted variant line.
        String line = Component.m_237115_("item.thehush.cursed_page.variant_" + variant).getString();
        line = applySanityGlitches(line, 0);
        y = drawWrapped(gfx, I18n.m_118938_("screen.thehush.codex.variant_line", line), x, y, getBodyTextColor());
        y += 12;
        String footer = I18n.m_118938_("screen.thehush.codex.variant_footer." + variant);
        footer = applySanityGlitches(footer, 1);
        y = drawWrapped(gfx, footer, x, y, COL_DIM);
        return y;
    }

    private int renderPageEchoes(GuiGraphics gfx, int x, int y) {
        String echo = I18n.m_118938_("screen.thehush.codex.echoes." + variant);
        echo = applySanityGlitches(echo, 2);
        y = drawWrapped(gfx, echo, x, y, getBodyTextColor());
        y += 10;
        String footer = I18n.m_118938_("screen.thehush.codex.echoes_footer." + variant);
        footer = applySanityGlitches(footer, 3);
        y = drawWrapped(gfx, footer, x, y, getDynamicAccentColor());
        return y;
    }

    private int renderPageTruth(GuiGraphics gfx, int x, int y) {
        String truth = I18n.m_118938_("screen.thehush.codex.truth." + variant);
        truth = applySanityGlitches(truth, 4);
        y = drawWrapped(gfx, truth, x, y, getBodyTextColor());
        y += 10;
        String footer = I18n.m_118938_("screen.thehush.codex.truth_footer." + variant);
        footer = applySanityGlitches(footer, 5);
        y = drawWrapped(gfx, footer, x, y, getDynamicAccentColor());
        return y;
    }

    // Below 50 sanity, longer words are randomly shown as obfuscated text
    private String applySanityGlitches(String input, int salt) {
        float sanity = HushClientState.getSanity();
        if (sanity >= 50f) return input;

        float chance = (50f - sanity) / 100.0f;
        // Splitting on single spaces keeps empty entries from repeated spaces, so rejoining with
        // one space restores the original spacing.
        String[] words = input.split(" ");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < words.length; i++) {
            if (i > 0) sb.append(" ");
            float roll = (float) Math.abs(Math.sin(ticksOpen * 0.05 + i * 1.7 + salt));
            if (roll < chance && words[i].length() > 3) {
                // Wraps the word in the scrambling format code and resets formatting after it.
                sb.append("§k").append(words[i]).append("§r");
            } else {
                sb.append(words[i]);
            }
        }
        return sb.toString();
    }

    private int getBodyTextColor() {
        float sanity = HushClientState.getSanity();
        if (sanity < 25f) {
            return COL_BLOOD;
        }
        return COL_BODY;
    }

    private int getDynamicAccentColor() {
        float sanity = HushClientState.getSanity();
        if (sanity < 25f) {
            return COL_BLOOD;
        }
        // Outside blood mode, the first 3 of every 30 ticks flash a dark red.
        if (ticksOpen % 30 < 3) {
            return 0xFF4A0000;
        }
        double sin = Math.sin(ticksOpen * 0.15);
        // Red pulses between 95 and 185 with zero green and blue; at tick 10, sin(1.5) is about
        // 0.997, so red = 140 + 44 = 184 and the colour is 0xFFB80000.
        int red = 140 + (int) (45 * sin);
        return 0xFF000000 | (red << 16);
    }

    /**
     * Splits the text to TEXT_W and draws each line with 2 pixels of extra spacing, returning the
     * y just below the last line.
     */
    private int drawWrapped(GuiGraphics gfx, String text, int x, int y, int color) {
        for (FormattedText line : f_96547_.m_92865_()
                .m_92414_(FormattedText.m_130775_(text), TEXT_W, Style.f_131099_)) {
            gfx.m_280649_(f_96547_, Language.m_128107_().m_5536_(line), x, y, color, false);
            y += f_96547_.f_92710_ + 2;
        }
        return y;
    }

    private void renderPageFlipAnimation(GuiGraphics gfx) {
        long elapsed = System.currentTimeMillis() - flipStartTime;
        // No overlay once 380 ms have passed, which is also the state before any flip.
        if (elapsed >= FLIP_DURATION_MS) return;

        // progress runs 0..1 over the flip; the cosine easing makes the sweep slow at both ends,
        // so at 190 ms progress is 0.5 and smoothProgress is 0.5.
        float progress = Math.min(1.0f, elapsed / (float) FLIP_DURATION_MS);
        int pageLeft = panelX + PAD - 2;
        int pageRight = panelX + PAGE_W - PAD + 2;
        int pageTop = panelY + PAD - 4;
        int pageBottom = panelY + PAGE_H - 10;
        // Sweep area is panelX + 14 to panelX + 196, 182 pixels wide; at half progress sweepW is
        // 91.
        int pageW = pageRight - pageLeft;

        float smoothProgress = (float) (0.5 - 0.5 * Math.cos(progress * Math.PI));
        int sweepW = (int) (pageW * smoothProgress);

        if (isFlipForward) {
            // Forward flips move the fold from the right edge to the left; everything left of
            // foldX is still the departing page.
            int foldX = pageRight - sweepW;
            int shadowWidth = Math.min(28, foldX - pageLeft);
            if (shadowWidth > 0) {
                for (int i = 0; i < shadowWidth; i++) {
                    float shadowRatio = 1.0f - (float)i / shadowWidth;
                    // Shadow alpha fades from 120 at the fold outward and is scaled by
                    // sin(progress * pi), so it is zero at both ends of the flip and strongest
                    // mid-way.
                    int shadowAlpha = (int) (120.0f * shadowRatio * Math.sin(progress * Math.PI));
                    if (shadowAlpha > 0) {
                        gfx.m_280509_(foldX - shadowWidth + i, pageTop, foldX - shadowWidth + i + 1, pageBottom, shadowAlpha << 24);
                    }
                }
            }

            if (foldX > pageLeft) {
                // Scissors to the unswept strip, fills it with parchment and redraws the departing
                // sub-page inside it; index mode gets only the blank parchment.
                gfx.m_280588_(pageLeft, pageTop, foldX, pageBottom);
                gfx.m_280509_(pageLeft, pageTop, foldX, pageBottom, 0xFFF5EAD6);
                if (mode == Mode.DETAIL) renderDetailContent(gfx, fromSubPage);
                gfx.m_280618_();
            }

            // Inner shadow falls on the newly revealed side, at most 18 pixels and never wider
            // than the swept part.
            int innerShadowW = Math.min(18, sweepW);
            if (innerShadowW > 0) {
                for (int i = 0; i < innerShadowW; i++) {
                    float ratio = 1.0f - (float)i / innerShadowW;
                    int alpha = (int) (100.0f * ratio * Math.sin(progress * Math.PI));
                    if (alpha > 0) {
                        gfx.m_280509_(foldX + i, pageTop, foldX + i + 1, pageBottom, (alpha << 24) | 0x4A3C2B);
                    }
                }
            }

            if (foldX > pageLeft && foldX < pageRight) {
                // Curl highlight is up to 8 pixels just behind the fold; at i = 0 the colour is
                // alpha 128 with RGB (208, 178, 148), brightening towards 255 as i rises.
                int curlWidth = Math.min(8, foldX - pageLeft - 1);
                for (int i = 0; i < curlWidth; i++) {
                    float ratio = (float)i / curlWidth;
                    int brightness = 208 + (int)(48 * ratio);
                    int alpha = (int)(128 - 48 * ratio);
                    int color = (alpha << 24) | (brightness << 16) | ((brightness - 30) << 8) | (brightness - 60);
                    gfx.m_280509_(foldX - i - 1, pageTop, foldX - i, pageBottom, color);
                }
            }

        } else {
            // Backward flips mirror the forward case: the fold moves left to right and the
            // departing page is the part right of foldX.
            int foldX = pageLeft + sweepW;
            int shadowWidth = Math.min(28, pageRight - foldX);
            if (shadowWidth > 0) {
                for (int i = 0; i < shadowWidth; i++) {
                    float shadowRatio = 1.0f - (float)i / shadowWidth;
                    int shadowAlpha = (int) (120.0f * shadowRatio * Math.sin(progress * Math.PI));
                    if (shadowAlpha > 0) {
                        gfx.m_280509_(foldX + i, pageTop, foldX + i + 1, pageBottom, shadowAlpha << 24);
                    }
                }
            }

            if (foldX < pageRight) {
                gfx.m_280588_(foldX, pageTop, pageRight, pageBottom);
                gfx.m_280509_(foldX, pageTop, pageRight, pageBottom, 0xFFF5EAD6);
                if (mode == Mode.DETAIL) renderDetailContent(gfx, fromSubPage);
                gfx.m_280618_();
            }

            int innerShadowW = Math.min(18, sweepW);
            if (innerShadowW > 0) {
                for (int i = 0; i < innerShadowW; i++) {
                    float ratio = 1.0f - (float)i / innerShadowW;
                    int alpha = (int) (100.0f * ratio * Math.sin(progress * Math.PI));
                    if (alpha > 0) {
                        gfx.m_280509_(foldX - innerShadowW + i, pageTop, foldX - innerShadowW + i + 1, pageBottom, (alpha << 24) | 0x4A3C2B);
                    }
                }
            }

            if (foldX > pageLeft && foldX < pageRight) {
                // Width is capped by the remaining departing strip, mirroring the forward
                // calculation.
                int curlWidth = Math.min(8, pageRight - foldX - 1);
                for (int i = 0; i < curlWidth; i++) {
                    float ratio = (float)i / curlWidth;
                    int brightness = 208 + (int)(48 * ratio);
                    int alpha = (int)(128 - 48 * ratio);
                    int color = (alpha << 24) | (brightness << 16) | ((brightness - 30) << 8) | (brightness - 60);
                    gfx.m_280509_(foldX + i, pageTop, foldX + i + 1, pageBottom, color);
                }
            }
        }
    }

    /**
     * Dark framed button with a centred label; its optional hover text is passed to the screen,
     * which draws it after the flip overlay.
     */
    @OnlyIn(Dist.CLIENT)
    private static class AtmosphericButton extends net.minecraft.client.gui.components.Button {
        private final HushPageScreen parentScreen;
        @Nullable private final Component hoverTooltip;

        AtmosphericButton(int x, int y, int width, int height,
                          Component label, @Nullable Component hoverTooltip,
                          HushPageScreen parentScreen, OnPress onPress) {
            super(x, y, width, height, label, onPress, f_252438_);
            this.hoverTooltip  = hoverTooltip;
            this.parentScreen = parentScreen;
        }

        AtmosphericButton(int x, int y, int width, int height,
                          Component label,
                          HushPageScreen parentScreen, OnPress onPress) {
            // Convenience form for buttons with no hover text.
            this(x, y, width, height, label, null, parentScreen, onPress);
        }

        @Override
        public void m_87963_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partial) {
            boolean hovered = this.m_274382_();
            // Every colour has a hovered and an idle value chosen from the same hover flag.
            int borderColor = hovered ? 0xFF8A0000 : 0xFF3D2717;
            int innerBorder = hovered ? 0xFFB89658 : 0xFF5C4C3B;
            int fillColor  = hovered ? 0xFF4A0A0A : 0xFF22160C;
            int textColor  = hovered ? 0xFFFFF0C2 : 0xFFD9C89F;
            int x0 = this.m_252754_();
            int y0 = this.m_252907_();
            int x1 = x0 + f_93618_;
            int y1 = y0 + f_93619_;
            gfx.m_280509_(x0, y0, x1, y1, fillColor);
            gfx.m_280509_(x0, y0, x1, y0 + 1, borderColor);
            gfx.m_280509_(x0, y1 - 1, x1, y1, borderColor);
            gfx.m_280509_(x0, y0, x0 + 1, y1, borderColor);
            gfx.m_280509_(x1 - 1, y0, x1, y1, borderColor);
            // Inner highlight lines sit one pixel inside the top and bottom borders.
            gfx.m_280509_(x0 + 1, y0 + 1, x1 - 1, y0 + 2, innerBorder);
            gfx.m_280509_(x0 + 1, y1 - 2, x1 - 1, y1 - 1, innerBorder);
            int txtX = x0 + (f_93618_ - Minecraft.m_91087_().f_91062_.m_92852_(this.m_6035_())) / 2;
            // Centres an 8-pixel glyph height vertically; a 16-pixel button puts text 4 pixels
            // down.
            int txtY = y0 + (f_93619_ - 8) / 2;
            gfx.m_280614_(Minecraft.m_91087_().f_91062_, this.m_6035_(), txtX, txtY, textColor, false);
            if (hovered && hoverTooltip != null) {
                // Hands the tooltip to the screen instead of drawing it here, because the screen
                // draws tooltips last and skips them while flipping.
                parentScreen.activeTooltip = hoverTooltip;
            }
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class CategoryTabButton extends net.minecraft.client.gui.components.Button {
        private final Category category;
        private final Category activeCategory;

        CategoryTabButton(int x, int y, int width, int height, Component label, Category category, Category activeCategory, OnPress onPress) {
            super(x, y, width, height, label, onPress, f_252438_);
            this.category = category;
            this.activeCategory = activeCategory;
        }

        @Override
        public void m_87963_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partial) {
            boolean active = (category == activeCategory);
            boolean hovered = this.m_274382_();
            
            // Active state takes precedence over hover for all three colours.
            int borderColor = active ? 0xFF8A0000 : (hovered ? 0xFF6E5B47 : 0xFF4A3C2B);
            int fillColor   = active ? 0xFFF5EAD6 : (hovered ? 0xFFEAD8B5 : 0xFFD6C5A2);
            int textColor   = active ? 0xFF8A0000 : (hovered ? 0xFF22160C : 0xFF5C4C3B);
            
            int x0 = this.m_252754_();
            int y0 = this.m_252907_();
            int x1 = x0 + f_93618_;
            int y1 = y0 + f_93619_;

            gfx.m_280509_(x0, y0, x1, y1, fillColor);
            gfx.m_280509_(x0, y0, x1, y0 + 1, borderColor);
            gfx.m_280509_(x0, y0, x0 + 1, y1, borderColor);
            gfx.m_280509_(x1 - 1, y0, x1, y1, borderColor);
            
            // The active tab stays open at the bottom
            if (!active) {
                gfx.m_280509_(x0, y1 - 1, x1, y1, borderColor);
            }

            int txtX = x0 + (f_93618_ - Minecraft.m_91087_().f_91062_.m_92852_(this.m_6035_())) / 2;
            int txtY = y0 + (f_93619_ - 8) / 2;
            gfx.m_280614_(Minecraft.m_91087_().f_91062_, this.m_6035_(), txtX, txtY, textColor, false);
        }
    }

    @OnlyIn(Dist.CLIENT)
    private static class IndexSlotButton extends net.minecraft.client.gui.components.Button {
        private final int slotVariant;
        private final boolean unlocked;
        private final HushPageScreen parentScreen;

        IndexSlotButton(int x, int y, int width, int height,
                        int slotVariant, boolean unlocked,
                        HushPageScreen parentScreen, OnPress onPress) {
            // Built with an empty message because the label is computed and drawn in the render
            // override.
            super(x, y, width, height, Component.m_237119_(), onPress, f_252438_);
            this.slotVariant = slotVariant;
            this.unlocked    = unlocked;
            this.parentScreen = parentScreen;
        }

        @Override
        public void m_87963_(@NotNull GuiGraphics gfx, int mouseX, int mouseY, float partial) {
            boolean hovered = this.m_274382_();
            final int borderColor;
            final int fillColor;
            final int textColor;

            if (unlocked) {
                borderColor = hovered ? 0xFF8A0000 : 0xFFB89658;
                fillColor   = hovered ? 0xFFFFF8E6 : 0xFFF0E4C8;
                textColor   = hovered ? 0xFF8A0000 : 0xFF4A0000;
            } else {
                borderColor = hovered ? 0xFF6E5B47 : 0xFF3D2717;
                fillColor   = hovered ? 0xFF2A1C12 : 0xFF1C120B;
                textColor   = hovered ? 0xFF8A7763 : 0xFF5C4C3B;
            }

            int x0 = this.m_252754_();
            int y0 = this.m_252907_();
            int x1 = x0 + f_93618_;
            int y1 = y0 + f_93619_;
            gfx.m_280509_(x0, y0, x1, y1, fillColor);
            gfx.m_280509_(x0, y0, x1, y0 + 1, borderColor);
            gfx.m_280509_(x0, y1 - 1, x1, y1, borderColor);
            gfx.m_280509_(x0, y0, x0 + 1, y1, borderColor);
            gfx.m_280509_(x1 - 1, y0, x1, y1, borderColor);

            String label = unlocked ? String.valueOf(slotVariant + 1) : "?";
            int txtX = x0 + (f_93618_ - Minecraft.m_91087_().f_91062_.m_92895_(label)) / 2;
            int txtY = y0 + (f_93619_ - 8) / 2;
            gfx.m_280056_(Minecraft.m_91087_().f_91062_, label, txtX, txtY, textColor, false);

            if (hovered) {
                // The tooltip list is built each frame while hovered and overrides any
                // single-component tooltip.
                renderSlotTooltip(gfx, mouseX, mouseY);
            }
        }

        private void renderSlotTooltip(GuiGraphics gfx, int mouseX, int mouseY) {
            List<Component> tooltip = new ArrayList<>();
            if (unlocked) {
                tooltip.add(Component.m_237110_("screen.thehush.codex.fragment_slot", slotVariant + 1)
                        .m_130944_(ChatFormatting.GOLD, ChatFormatting.BOLD));
                String teaser = Component.m_237115_("item.thehush.cursed_page.variant_" + slotVariant).getString();
                // Long teasers are cut to 36 characters plus "...", so a 50-character teaser
                // becomes 39 characters.
                if (teaser.length() > 36) teaser = teaser.substring(0, 36) + "...";
                tooltip.add(Component.m_237113_("\"" + teaser + "\"")
                        .m_130944_(ChatFormatting.ITALIC, ChatFormatting.GRAY));
                tooltip.add(Component.m_237115_("screen.thehush.codex.click_to_read")
                        .m_130940_(ChatFormatting.DARK_GREEN));
            } else {
                tooltip.add(Component.m_237110_("screen.thehush.codex.locked_slot", slotVariant + 1)
                        .m_130944_(ChatFormatting.DARK_GRAY, ChatFormatting.BOLD));
                tooltip.add(Component.m_237115_("screen.thehush.codex.locked_title")
                        .m_130940_(ChatFormatting.GRAY));
                tooltip.add(Component.m_237115_("screen.thehush.codex.locked_desc")
                        .m_130940_(ChatFormatting.RED));
            }
            // The screen draws this list at the end of its frame, after the flip overlay, and only
            // when no flip is running.
            parentScreen.activeTooltipList = tooltip;
        }
    }
}
