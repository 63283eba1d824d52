/*
 * Draws custom boss health bars in place of the vanilla ones for a few named bosses. `render` runs
 * for each vanilla boss-bar event: it recognises the boss by its translation key, cancels the
 * vanilla bar and draws a restyled one, or hides it entirely. `renderPrimeval` and `renderOracle`
 * run after the whole GUI is drawn and find the boss themselves by scanning client entities in the
 * player's current arena. All three paths share `draw` for the framed bar and title, and `draw`
 * uses `diamond` for the end ornaments.
 */
package com.velnelia.client;

import com.velnelia.effect.ForthcomingSeals;
import com.velnelia.entity.ForthcomingFight;
import com.velnelia.entity.GridBoss;
import com.velnelia.tesseract.GridBossArenas;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.LerpingBossEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.neoforged.neoforge.client.event.CustomizeGuiOverlayEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;

public final class ChronoBossBar {
    private static final ResourceLocation TITLE_FONT = ResourceLocation.fromNamespaceAndPath("velnelia", "boss_title");
    private static final int WIDTH = 196;
    private static final int HEIGHT = 8;
    private static final int ICE = 0xFF85DFFC;
    private static final int BRASS = 0xFFD4A85A;
    private static final int EDGE = 0xFF574027;
    private static final int INK = 0xFF101D2B;

    private ChronoBossBar() {}

    /**
     * Only bars whose name is a translatable component can be matched by key; any other bar
     * returns without touching the event, so vanilla draws it unchanged.
     */
    public static void render(CustomizeGuiOverlayEvent.BossEventProgress event) {
        LerpingBossEvent bar = event.getBossEvent();
        if (!(bar.getName().getContents() instanceof TranslatableContents title)) {
            return;
        }
        String key = title.getKey();
        if (key.equals("entity.velnelia.primeval") || key.equals("entity.velnelia.forthcoming")) {
            // Cancelling with an increment of 0 hides the vanilla bar and leaves no gap for it, so
            // the next bar moves up into its slot.
            event.setCanceled(true);
            event.setIncrement(0);
            return;
        }
        boolean tesseract = key.equals("entity.velnelia.living_tesseract");
        if (!tesseract && !key.equals("entity.velnelia.rift_maker")) {
            return;
        }
        event.setCanceled(true);
        // An increment of 25 pushes the next boss bar 25 pixels lower to make room for this taller
        // design.
        event.setIncrement(25);
        int x = event.getX() + 91;
        // The bar's colour picks between two palettes per boss: YELLOW selects the second palette
        // for the tesseract boss, and BLUE selects it for the rift maker.
        boolean second = bar.getColor() == (tesseract ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.BLUE);
        int border = tesseract && !second ? ICE : BRASS;
        int face = tesseract ? (second ? 0xFFFFDF9A : 0xFFC6F6FF) : 0xFFFFE4A0;
        int sink = tesseract ? (second ? 0xFF84522A : 0xFF1E638D) : (second ? 0xFF284170 : 0xFF78402D);
        draw(event.getGuiGraphics(), x, event.getY() + 3, bar.getProgress(), bar.getName(), border, face, sink, tesseract ? face : ICE);
    }

    public static void renderPrimeval(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        // Nothing is drawn while the HUD is hidden, in creative or spectator mode, after death, or
        // outside the STASIS arena.
        if (minecraft.player == null || minecraft.options.hideGui || minecraft.player.isCreative()
                || minecraft.player.isSpectator() || !minecraft.player.isAlive()
                || GridBossArenas.isolated(minecraft.player.level()) != GridBossArenas.Arena.STASIS) {
            return;
        }
        GridBoss boss = null;
        for (Entity entity : minecraft.player.clientLevel.entitiesForRendering()) {
            // If several qualifying bosses contain the player, the one with the lowest health
            // wins, and ties go to the lowest entity id, so the chosen boss stays stable from
            // frame to frame.
            if (entity instanceof GridBoss candidate && candidate.arena() == GridBossArenas.Arena.STASIS && candidate.isAlive()
                    && candidate.containsCombatant(minecraft.player.getBoundingBox().getCenter())
                    && (boss == null || candidate.getHealth() < boss.getHealth()
                    || candidate.getHealth() == boss.getHealth() && candidate.getId() < boss.getId())) {
                boss = candidate;
            }
        }
        if (boss == null) return;
        // The colour is OR-ed with 0xFF000000 below to force full alpha, so the vulnerable value
        // 0x00FFFFFF ends up opaque white.
        int color = boss.vulnerable() ? 0x00FFFFFF : boss.primevalColor();
        int sink = boss.vulnerable() ? 0xFF7A8790 : switch (boss.seal()) {
            case 0 -> 0xFF86501E;
            case 1 -> 0xFF134575;
            default -> 0xFF627484;
        };
        GuiGraphics graphics = event.getGuiGraphics();
        // The bar is fixed 15 pixels from the top and centred on the screen, and its fill is
        // health divided by max health.
        draw(graphics, graphics.guiWidth() / 2, 15, boss.getHealth() / boss.getMaxHealth(),
                boss.getDisplayName(), 0xFF000000 | color, 0xFF000000 | color, sink, 0xFF000000 | color);
    }

    public static void renderOracle(RenderGuiEvent.Post event) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui || !minecraft.player.isAlive()
                || minecraft.player.isCreative() || minecraft.player.isSpectator()
                || GridBossArenas.isolated(minecraft.player.level()) != GridBossArenas.Arena.TACHYON) return;
        GridBoss boss = null;
        for (Entity entity : minecraft.player.clientLevel.entitiesForRendering()) {
            // Mirage copies are skipped, and among the real bosses the lowest entity id wins.
            if (entity instanceof GridBoss candidate && candidate.arena() == GridBossArenas.Arena.TACHYON && !candidate.oracleMirage()
                    && candidate.isAlive() && candidate.containsCombatant(minecraft.player.position())
                    && (boss == null || candidate.getId() < boss.getId())) {
                boss = candidate;
            }
        }
        if (boss == null) return;
        GuiGraphics g = event.getGuiGraphics();
        int x = g.guiWidth() / 2;
        int face = boss.vulnerable() ? 0xFFE0FBFF : 0xFF76DEFF;
        draw(g, x, 15, boss.getHealth() / boss.getMaxHealth(), boss.getDisplayName(),
                0xFF70C7FF, face, 0xFF1C407D, 0xFFD6F8FF);
        int reveal = boss.oracleReveal();
        // The seal row shows the collected seals plus the one being revealed. A negative reveal
        // adds nothing.
        int shown = boss.oracleSeals() | (reveal < 0 ? 0 : 1 << reveal);
        // Each icon slot is 20 pixels wide, an 18-pixel frame plus a 2-pixel gap, so three seals
        // need 60 pixels.
        int width = Integer.bitCount(shown) * 20, offset = x + 106;
        // The row sits right of the bar when it fits on screen, and is otherwise centred higher
        // up. For example, with a gui width of 320 the centre x is 160 and the offset is 266;
        // three seals end at 326, which is past 320, so the row is centred with left edge 130.
        boolean inside = offset + width <= g.guiWidth();
        int left = inside ? offset : x - width / 2;
        int top = g.guiHeight() - (inside ? 22 : 67);
        int position = left;
        // Seals are laid out in enum order, skipping any whose bit is absent from `shown`.
        for (ForthcomingSeals.Seal seal : ForthcomingSeals.Seal.values()) {
            if ((shown & seal.bit()) == 0) continue;
            // The seal being revealed gets a brighter frame than the others.
            g.fill(position, top, position + 18, top + 18,
                    reveal == seal.ordinal() ? 0xFF8DEAFF : 0xE3366592);
            g.fill(position + 1, top + 1, position + 17, top + 17, 0xF5121C36);
            g.blit(seal.icon(), position + 1, top + 1, 16, 16,
                    0f, 0f, 18, 18, 18, 18);
            position += 20;
        }
        if (boss.vulnerable()) {
            g.drawCenteredString(minecraft.font, Component.translatable("grid_boss.velnelia.oracle.vulnerable"), x, 29, 0xFFE0FDFF);
        }
        if (boss.oracleStage() == ForthcomingFight.CHOOSE) {
            g.drawCenteredString(minecraft.font, Component.translatable("grid_boss.velnelia.oracle.choose"), x, 32, 0xFFE0FDFF);
        }
        // Reveal is bounds-checked before indexing `values()`. Its title moves down to 41 when the
        // vulnerable line already occupies 29.
        if (reveal >= 0 && reveal < ForthcomingSeals.Seal.values().length) {
            g.drawCenteredString(minecraft.font, ForthcomingSeals.Seal.values()[reveal].title(), x, boss.vulnerable() ? 41 : 29, 0xFFDAF6FF);
        }
    }

    /**
     * `x` is the bar's centre and `y` its top edge. `ice` colours the title and the top of the
     * fill gradient, `floor` colours the bottom of the gradient, `edge` colours the top and bottom
     * rims and the diamonds, and `brass` colours the single centre pixel of each diamond.
     */
    private static void draw(GuiGraphics g, int x, int y, float percent, Component name, int edge, int ice, int floor, int brass) {
        int left = x - WIDTH / 2;
        int right = left + WIDTH;
        // Progress is clamped to 0..1 before scaling, so half health gives round(196 × 0.5) = 98
        // filled pixels.
        int fill = Math.round(WIDTH * Mth.clamp(percent, 0f, 1f));

        g.fill(left - 2, y - 2, right + 2, y + HEIGHT + 2, 0xEE050911);
        g.fill(left - 1, y - 1, right + 1, y + HEIGHT + 1, EDGE);
        g.fill(left, y, right, y + HEIGHT, INK);
        // The fill is a vertical gradient with a solid bottom row and a 1-pixel `ice` leading
        // edge, and it is skipped entirely at zero fill.
        if (fill > 0) {
            g.fillGradient(left, y, left + fill, y + HEIGHT - 1, ice, floor);
            g.fill(left, y + HEIGHT - 1, left + fill, y + HEIGHT, floor);
            g.fill(left + fill - 1, y, left + fill, y + HEIGHT, ice);
        }
        // Seven notches split the bar into eighths using integer division, so the first notch
        // lands at left + 24 and the fourth at left + 98.
        for (int i = 1; i < 8; i++) {
            int tick = left + WIDTH * i / 8;
            g.fill(tick, y, tick + 1, y + 2, 0x890D1C2D);
            g.fill(tick, y + HEIGHT - 2, tick + 1, y + HEIGHT, 0x890D1C2D);
        }
        g.fill(left, y - 1, right, y, edge);
        g.fill(left, y + HEIGHT, right, y + HEIGHT + 1, edge);
        for (int side : new int[]{-1, 1}) {
            // The anchors sit 101 pixels from centre, one pixel beyond the outer 2-pixel frame at
            // ±100. The diamonds are stacked from largest to smallest, so each ring shows as an
            // outline.
            int anchor = x + side * 101, midpoint = y + HEIGHT / 2;
            diamond(g, anchor, midpoint, 5, EDGE);
            diamond(g, anchor, midpoint, 4, edge);
            diamond(g, anchor, midpoint, 2, INK);
            g.fill(anchor, midpoint, anchor + 1, midpoint + 1, brass);
        }

        // The name is upper-cased with `Locale.ROOT` so the result does not depend on the user's
        // locale, then restyled with the boss title font.
        MutableComponent letters = Component.literal(name.getString().toUpperCase(Locale.ROOT))
                .withStyle(style -> style.withFont(TITLE_FONT));
        var font = Minecraft.getInstance().font;
        int startX = x - font.width(letters) / 2;
        int startY = y - 11;
        // Three dark copies offset left, right and down make an outline, and the final copy is
        // drawn on top in the face colour.
        g.drawString(font, letters, startX - 1, startY, 0xFF171421, false);
        g.drawString(font, letters, startX + 1, startY, 0xFF171421, false);
        g.drawString(font, letters, startX, startY + 1, 0xFF171421, false);
        g.drawString(font, letters, startX, startY, ice, false);
    }

    private static void diamond(GuiGraphics g, int x, int y, int radius, int color) {
        // Each row spans `radius - |row|` pixels on either side of the centre plus the centre
        // pixel, so radius 5 gives an 11-pixel middle row narrowing to a single pixel at the top
        // and bottom.
        for (int row = -radius; row <= radius; row++) {
            int width = radius - Math.abs(row);
            g.fill(x - width, y + row, x + width + 1, y + row + 1, color);
        }
    }
}
