/*
 * Opens one settings dialog or flips one toggle, chosen by kind. Each choice dialog lists fixed
 * labels, preselects the current stored or palette value, and hands the pick to a
 * SettingsChoiceListener whose own kind tells what to save: 6 video player, 2 smoothness, 4
 * quality, 3 theme, 1 highlight, 0 pane border, 5 text color. Kinds 3 and 4 instead invert a
 * boolean preference and rebuild the settings content at once. CANCEL closes a dialog without a
 * change.
 */
package app.ui2;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.os.Handler;
import android.view.View;

import tv.nova.player.MainActivity;

public final class SettingsDialogRunnable implements Runnable {

    public final SettingsView settings;
    public final int kind;

    public SettingsDialogRunnable(SettingsView settings, int kind) {
        this.kind = kind;
        this.settings = settings;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity activity = settings.activity;
                // The preselected row is the stored index from getVideoPlayer, so the row order
                // must follow the stored values.
                new AlertDialog.Builder(activity).setTitle("Video player")
                        .setSingleChoiceItems(new String[]{"Built-in  \u00b7  recommended, keeps the live preview",
                                "VLC  \u00b7  opens every channel, movie and episode in VLC"},
                                ProviderHelper.getVideoPlayer(activity), new SettingsChoiceListener(settings, 6))
                        .setNegativeButton("CANCEL", null).show();
                break;
            }
            case 1: {
                // One row per profile plus a fourth for Auto, which has no array entry.
                String[] items = new String[PlaybackUtils.smoothnessProfiles.length + 1];
                for (int index = 0; index < PlaybackUtils.smoothnessProfiles.length; index++) {
                    BufferProfile profile = PlaybackUtils.smoothnessProfiles[index];
                    // Integer division drops the remainder, so a 15500 ms offset shows as 15
                    // seconds.
                    items[index] = profile.name + "  \u00b7  about " + profile.liveOffsetMs / 1000
                            + " seconds behind live";
                }
                // Index 3 is correct only while the array holds exactly three profiles.
                items[3] = "Auto  \u00b7  starts Balanced; raises after stalls";
                MainActivity activity = settings.activity;
                // getSmoothnessProfile clamps to 0..3, so the preselected row always exists.
                new AlertDialog.Builder(activity).setTitle("Playback smoothness")
                        .setSingleChoiceItems(items, PlaybackUtils.getSmoothnessProfile(activity),
                                new SettingsChoiceListener(settings, 2))
                        .setNegativeButton("CANCEL", null).show();
                break;
            }
            case 2:
                // Row 0, Auto, is preselected when nothing is stored.
                new AlertDialog.Builder(settings.activity).setTitle("Video quality")
                        .setSingleChoiceItems(new String[]{"Auto \u00b7 adapt to connection", "Up to 480p",
                                "Up to 720p", "Up to 1080p"}, settings.prefs().getInt("quality_override", 0),
                                new SettingsChoiceListener(settings, 4))
                        .setNegativeButton("CANCEL", null).show();
                break;
            case 3:
                SharedPreferences prefs = settings.prefs();
                // prefer_hls reads as true when unset, so the first toggle stores false.
                boolean prefer = !prefs.getBoolean("prefer_hls", true);
                prefs.edit().putBoolean("prefer_hls", prefer).apply();
                // Every remembered working format, in memory and in prefs, is dropped whenever
                // this preference changes.
                PlaybackUtils.clearWorkingFormats(settings.activity);
                // Rebuild so the toggle's new state is visible immediately.
                settings.rebuildContent();
                break;
            case 4:
                SharedPreferences prefs2 = settings.prefs();
                // current holds the old value and the new state is its inverse, so enabling makes
                // the overlay visible.
                boolean current = prefs2.getBoolean("debug_overlay", false);
                settings.prefs().edit().putBoolean("debug_overlay", !current).apply();
                LivePlaybackController overlay = settings.model.serviceContext.playerController;
                View overlayView = overlay.debugOverlay;
                // The preference is saved even when no overlay view exists; only the live overlay
                // update is skipped.
                if (overlayView != null) {
                    overlayView.setVisibility(current ? View.GONE : View.VISIBLE);
                    Handler handler = overlay.handler;
                    Runnable updater = overlay.overlayUpdater;
                    // Removing first keeps the updater from being queued twice; when disabling,
                    // the removal alone stops further updates.
                    handler.removeCallbacks(updater);
                    if (!current) {
                        handler.post(updater);
                    }
                }
                // Re-render so the toggle's state shows right away
                settings.rebuildContent();
                break;
            case 5: {
                // Row positions are theme indexes, and the row preselected is
                // ThemePalette.backgroundIndex.
                String[] themes = {"Midnight  \u00b7  dark navy (default)", "Charcoal  \u00b7  neutral dark gray",
                        "Ocean  \u00b7  deep blue", "Black  \u00b7  pure black for OLED screens",
                        "Forest  \u00b7  deep green", "Plum  \u00b7  deep purple", "Slate  \u00b7  soft blue-gray",
                        "Crimson  \u00b7  deep wine red", "Teal  \u00b7  dark blue-green",
                        "Mocha  \u00b7  dark coffee brown", "Twilight  \u00b7  deep indigo",
                        "Graphite  \u00b7  neutral mid gray", "Rose  \u00b7  dark dusky rose",
                        "Abyss  \u00b7  near-black blue", "Sapphire  \u00b7  rich royal blue",
                        "Olive  \u00b7  dark olive green", "Copper  \u00b7  dark rust brown",
                        "Lagoon  \u00b7  deep cyan blue", "Orchid  \u00b7  dark magenta",
                        "Storm  \u00b7  dark steel gray"};
                new AlertDialog.Builder(settings.activity).setTitle("Theme")
                        .setSingleChoiceItems(themes, ThemePalette.backgroundIndex, new SettingsChoiceListener(settings, 3))
                        .setNegativeButton("CANCEL", null).show();
                break;
            }
            case 6: {
                // Cloned so that the appended " (default)" changes only this dialog's labels, not
                // ThemePalette.highlightNames.
                String[] highlights = (String[]) ThemePalette.highlightNames.clone();
                highlights[0] = highlights[0] + " (default)";
                new AlertDialog.Builder(settings.activity).setTitle("Highlight color")
                        .setSingleChoiceItems(highlights, ThemePalette.accentIndex,
                                new SettingsChoiceListener(settings, 1))
                        .setNegativeButton("CANCEL", null).show();
                break;
            }
            case 7: {
                // Cloned from accentNames with the first three labels replaced, so it needs at
                // least three entries; any further entries keep their accent names.
                String[] borders = (String[]) ThemePalette.accentNames.clone();
                borders[0] = "Off  \u00b7  no outline (default)";
                borders[1] = "Subtle  \u00b7  thin line in the theme color";
                borders[2] = "Highlight  \u00b7  thin line in the highlight color";
                new AlertDialog.Builder(settings.activity).setTitle("Pane border")
                        .setSingleChoiceItems(borders, ThemePalette.paneBorder,
                                new SettingsChoiceListener(settings, 0))
                        .setNegativeButton("CANCEL", null).show();
                break;
            }
            default: {
                // The preselected row is ThemePalette.surfaceIndex, so these six labels follow its
                // index order.
                String[] textColors = {"White  \u00b7  default", "Bright  \u00b7  pure white, more contrast",
                        "Warm  \u00b7  soft cream", "Cool  \u00b7  ice blue",
                        "Soft  \u00b7  gentler gray, less glare",
                        "Tinted  \u00b7  secondary text in the highlight color"};
                new AlertDialog.Builder(settings.activity).setTitle("Text color")
                        .setSingleChoiceItems(textColors, ThemePalette.surfaceIndex,
                                new SettingsChoiceListener(settings, 5))
                        .setNegativeButton("CANCEL", null).show();
                break;
            }
        }
    }
}
