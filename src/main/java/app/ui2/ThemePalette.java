/*
 * Holds the selectable color tables and the current theme colors as static fields that other code
 * reads. applySelection clamps the background and accent indices, copies a background row's six
 * base colors, derives lighter and accent-mixed tints with blendColor, and then calls
 * updateTextColors, which picks the text pair by surfaceIndex. For the first background, and for
 * the first accent as well, fixed values then replace some derived tints. Because the text step
 * reads accentColor, the accent must be set before it runs.
 */
package app.ui2;

import android.graphics.Color;

/** Color palettes and the currently applied theme colors. */
public abstract class ThemePalette {
    /**
     * Index-aligned with backgroundPalettes: both have 20 entries, so the name at index i labels
     * row i.
     */
    public static final String[] backgroundNames = {
        "Midnight", "Charcoal", "Ocean", "Black", "Forest", "Plum", "Slate",
        "Crimson", "Teal", "Mocha", "Twilight", "Graphite", "Rose", "Abyss",
        "Sapphire", "Olive", "Copper", "Lagoon", "Orchid", "Storm"
    };
    // {background, surface, border, divider, focus, selection}
    public static final int[][] backgroundPalettes = {
        {packRgb(8, 12, 22), packRgb(17, 25, 39), packRgb(24, 36, 52), packRgb(11, 17, 26), packRgb(19, 28, 41), packRgb(30, 41, 59)},
        {packRgb(16, 16, 18), packRgb(28, 28, 31), packRgb(40, 40, 44), packRgb(20, 20, 23), packRgb(32, 32, 36), packRgb(52, 52, 58)},
        {packRgb(4, 18, 32), packRgb(10, 32, 52), packRgb(16, 44, 68), packRgb(6, 24, 40), packRgb(12, 38, 60), packRgb(24, 56, 84)},
        {packRgb(0, 0, 0), packRgb(14, 14, 16), packRgb(26, 26, 30), packRgb(0, 0, 0), packRgb(16, 16, 18), packRgb(36, 36, 40)},
        {packRgb(6, 18, 14), packRgb(14, 32, 26), packRgb(22, 46, 38), packRgb(8, 22, 18), packRgb(16, 36, 30), packRgb(30, 60, 50)},
        {packRgb(18, 10, 24), packRgb(32, 20, 42), packRgb(46, 30, 58), packRgb(22, 13, 30), packRgb(36, 23, 48), packRgb(60, 40, 76)},
        {packRgb(20, 24, 30), packRgb(32, 38, 46), packRgb(44, 52, 62), packRgb(24, 29, 36), packRgb(36, 43, 52), packRgb(56, 66, 78)},
        {packRgb(22, 8, 12), packRgb(38, 16, 22), packRgb(54, 24, 32), packRgb(26, 10, 14), packRgb(42, 18, 25), packRgb(70, 32, 42)},
        {packRgb(4, 20, 22), packRgb(10, 36, 40), packRgb(16, 50, 56), packRgb(6, 25, 28), packRgb(12, 40, 44), packRgb(24, 66, 72)},
        {packRgb(22, 16, 12), packRgb(38, 29, 23), packRgb(52, 40, 32), packRgb(26, 19, 15), packRgb(42, 32, 25), packRgb(68, 53, 42)},
        {packRgb(12, 12, 30), packRgb(24, 24, 50), packRgb(34, 34, 68), packRgb(15, 15, 36), packRgb(27, 27, 56), packRgb(46, 46, 88)},
        {packRgb(24, 24, 24), packRgb(38, 38, 38), packRgb(52, 52, 52), packRgb(28, 28, 28), packRgb(42, 42, 42), packRgb(66, 66, 66)},
        {packRgb(24, 10, 18), packRgb(40, 20, 30), packRgb(56, 30, 42), packRgb(28, 13, 21), packRgb(44, 23, 34), packRgb(72, 40, 56)},
        {packRgb(2, 6, 14), packRgb(8, 16, 28), packRgb(14, 24, 40), packRgb(3, 9, 18), packRgb(10, 19, 32), packRgb(20, 32, 50)},
        {packRgb(6, 12, 36), packRgb(14, 24, 60), packRgb(22, 36, 82), packRgb(8, 15, 42), packRgb(16, 28, 66), packRgb(32, 50, 104)},
        {packRgb(16, 18, 8), packRgb(30, 33, 17), packRgb(43, 47, 26), packRgb(19, 21, 10), packRgb(33, 36, 19), packRgb(56, 60, 34)},
        {packRgb(24, 12, 6), packRgb(42, 24, 14), packRgb(58, 34, 22), packRgb(28, 14, 8), packRgb(46, 26, 16), packRgb(76, 46, 30)},
        {packRgb(2, 18, 28), packRgb(8, 34, 48), packRgb(14, 48, 66), packRgb(4, 22, 34), packRgb(10, 38, 54), packRgb(22, 62, 84)},
        {packRgb(24, 6, 26), packRgb(40, 14, 44), packRgb(56, 22, 60), packRgb(28, 8, 31), packRgb(44, 16, 48), packRgb(74, 34, 80)},
        {packRgb(14, 18, 24), packRgb(26, 32, 40), packRgb(38, 46, 56), packRgb(17, 22, 28), packRgb(29, 36, 44), packRgb(50, 60, 72)}
    };

    /**
     * Index-aligned with highlightColors, 11 each; applySelection clamps the accent choice to this
     * length and takes accentColor from highlightColors.
     */
    public static final String[] highlightNames = {"Mint", "Blue", "Purple", "Pink", "Lime", "Aqua", "Emerald", "Indigo", "Coral", "Magenta", "Silver"};
    public static final int[] highlightColors = {
        packRgb(100, 229, 203), packRgb(102, 178, 255), packRgb(181, 146, 255), packRgb(255, 128, 184),
        packRgb(186, 240, 96), packRgb(72, 220, 245), packRgb(74, 222, 128), packRgb(129, 140, 248), packRgb(255, 127, 120), packRgb(240, 110, 240), packRgb(214, 222, 232)
    };

    /**
     * Labels the six surfacePalettes rows by index; surfaceIndex selects one row.
     */
    public static final String[] paletteNames = {"White", "Bright", "Warm", "Cool", "Soft", "Tinted"};
    // {text, muted text}
    public static final int[][] surfacePalettes = {
        {packRgb(242, 247, 250), packRgb(151, 169, 185)},
        {packRgb(255, 255, 255), packRgb(200, 208, 216)},
        {packRgb(250, 240, 225), packRgb(190, 175, 155)},
        {packRgb(225, 240, 255), packRgb(150, 175, 200)},
        {packRgb(205, 212, 220), packRgb(130, 140, 152)},
        {packRgb(242, 247, 250), 0}                         // Tinted: muted text follows the accent
    };

    public static final String[] accentNames = {
        "Off", "Subtle", "Highlight", "White", "Silver", "Blue", "Cyan", "Teal", "Green", "Lime", "Purple", "Pink", "Red", "Coral"
    };
    /**
     * Opaque colors built by packRgb; for example packRgb(90, 160, 255) is 0xFF5AA0FF.
     */
    public static final int[] accentColors = {
        packRgb(240, 244, 248),      // White
        packRgb(160, 170, 182),      // Silver
        packRgb(90, 160, 255), packRgb(72, 220, 245), packRgb(45, 190, 170),
        packRgb(74, 222, 128), packRgb(186, 240, 96), packRgb(170, 130, 255),
        packRgb(255, 120, 180), packRgb(240, 80, 90), packRgb(255, 127, 120)
    };

    /**
     * These defaults equal what applySelection(0, 0) gives with surfaceIndex 0, so the theme looks
     * the same before any selection.
     */
    public static int backgroundColor = 0xFF080c16;
    public static int surfaceColor = 0xFF111927;
    public static int borderColor = 0xFF182434;
    public static int dividerColor = 0xFF0b111a;
    public static int focusColor = 0xFF131c29;
    public static int selectionColor = 0xFF1e293b;
    public static int cardColor = 0xFF233040;
    public static int panelColor = 0xFF354657;
    public static int sideColor = 0xFF243846;
    public static int overlayColor = 0xFF2a394b;
    public static int accentColor = 0xFF64e5cb;
    public static int accentSoftColor = 0xFF93ffe3;
    public static int focusRingColor = 0xFF172d36;
    public static int progressColor = 0xFF1e4645;
    public static int textColor = 0xFFf2f7fa;
    public static int textMutedColor = 0xFF97a9b9;
    public static int textStrongColor = 0xFFe2e8f0;
    public static int textSecondaryColor = 0xFF8a99ad;
    /**
     * applySelection writes backgroundIndex and accentIndex already clamped; surfaceIndex is not
     * clamped by updateTextColors, so it must stay in 0 to 5.
     */
    public static int backgroundIndex = 0;
    public static int surfaceIndex = 0;
    public static int accentIndex = 0;
    public static int paneBorder = 0;

    /**
     * Keeps the accent's RGB and replaces its alpha; alpha 128 with the default accent gives
     * 0x8064E5CB.
     */
    public static int accentWithAlpha(int alpha) {
        return Color.argb(alpha, Color.red(accentColor), Color.green(accentColor),
            Color.blue(accentColor));
    }

    public static int backgroundWithAlpha(int alpha) {
        return Color.argb(alpha, Color.red(backgroundColor), Color.green(backgroundColor),
            Color.blue(backgroundColor));
    }

    /**
     * Returns backgroundColor, not surfaceColor, with the given alpha.
     */
    public static int surface(int alpha) { return backgroundWithAlpha(alpha); }

    public static int accent(int alpha) { return accentWithAlpha(alpha); }

    /**
     * ORs full alpha with each channel shifted into place: (8, 12, 22) gives 0xFF080C16. Channels
     * are taken to be 0 to 255; a larger value would spill into the next channel's bits.
     */
    public static int packRgb(int r, int g, int b) {
        return 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    /** Applies the background and accent choices; both indices are clamped to the available palettes. */
    public static void applySelection(int backgroundMode, int accentChoice) {
        // Out-of-range choices are pulled to the nearest end: (25, -3) selects background 19 and
        // accent 0.
        backgroundIndex = Math.max(0, Math.min(backgroundPalettes.length - 1, backgroundMode));
        accentIndex = Math.max(0, Math.min(highlightColors.length - 1, accentChoice));
        // Each row holds six colors in the order background, surface, border, divider, focus,
        // selection.
        int[] surfacePalette = backgroundPalettes[backgroundIndex];
        backgroundColor = surfacePalette[0];
        surfaceColor = surfacePalette[1];
        borderColor = surfacePalette[2];
        dividerColor = surfacePalette[3];
        focusColor = surfacePalette[4];
        selectionColor = surfacePalette[5];
        // Tints mix a base color toward white; for the first row the surface (17, 25, 39) at 0.10
        // gives (41, 48, 61), which the fixed values below then replace.
        cardColor = blendColor(0.10f, surfaceColor, Color.WHITE);
        panelColor = blendColor(0.16f, borderColor, Color.WHITE);
        sideColor = blendColor(0.10f, borderColor, Color.WHITE);
        overlayColor = blendColor(0.12f, borderColor, Color.WHITE);
        accentColor = highlightColors[accentIndex];
        accentSoftColor = blendColor(0.45f, accentColor, Color.WHITE);
        // These two read accentColor, so they must come after it is assigned just above.
        focusRingColor = blendColor(0.18f, surfaceColor, accentColor);
        progressColor = blendColor(0.25f, focusColor, accentColor);
        // Runs last because the tinted muted text reads the accentColor just set.
        updateTextColors();
        // The first background keeps fixed colors; with the first accent as well, so do the accent tints.
        if (backgroundIndex == 0) {
            // These fixed values match the field defaults.
            cardColor = 0xFF233040;
            panelColor = 0xFF354657; sideColor = 0xFF243846; overlayColor = 0xFF2a394b;
            if (accentIndex == 0) {
                accentSoftColor = 0xFF93ffe3; focusRingColor = 0xFF172d36; progressColor = 0xFF1e4645;
            }
        }
    }

    /**
     * Sets the text pair from surfacePalettes[surfaceIndex]; row 0 keeps fixed strong and
     * secondary colors, and other rows darken text by 6% and muted text by 8%. The current
     * accentColor is used as it is, so changing only surfaceIndex and calling this keeps the
     * accent.
     */
    public static void updateTextColors() {
        int[] paletteChoice = surfacePalettes[surfaceIndex];
        textColor = paletteChoice[0];
        // A muted value of 0 means the muted text is tinted with the accent.
        int authoredMuted = paletteChoice[1];
        // With the default accent (100, 229, 203), a 0.55 blend from (151, 169, 185) gives (123,
        // 202, 195).
        textMutedColor = authoredMuted == 0
            ? blendColor(0.55f, 0xFF97a9b9, accentColor) : authoredMuted;
        if (surfaceIndex == 0) {
            textStrongColor = 0xFFe2e8f0; textSecondaryColor = 0xFF8a99ad;
        } else {
            textStrongColor = blendColor(0.06f, textColor, Color.BLACK);
            textSecondaryColor = blendColor(0.08f, textMutedColor, Color.BLACK);
        }
    }

    /**
     * Mixes each channel linearly: ratio 0 returns base and 1 returns overlay. The result is
     * always opaque because Color.rgb drops the input alphas.
     */
    public static int blendColor(float ratio, int base, int overlay) {
        float inverse = 1f - ratio;
        return Color.rgb(
            Math.round(Color.red(base) * inverse + Color.red(overlay) * ratio),
            Math.round(Color.green(base) * inverse + Color.green(overlay) * ratio),
            Math.round(Color.blue(base) * inverse + Color.blue(overlay) * ratio));
    }

}
