/*
 * Draws the rows for three list screens, and the int kind chosen at construction decides which
 * one. Kind 0 shows MovieItem entries for a PageController, with a star on seen ids and a
 * long-press favourite toggle. Kind 1 shows category names for a ChannelListController, with
 * position, count and selection or focus styling. Any other kind shows plain String rows for a
 * SeriesScreen. The kind fixes both the runtime type of owner and the type of each item, so the
 * casts in getView hold only when kind and owner are paired this way.
 */
package app.ui2;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;

import app.ui.PageController;
import tv.nova.player.MainActivity;

public final class ChoiceAdapter extends ArrayAdapter {
    /**
     * 0 means movie rows, 1 means category rows, and any other value means series rows. It is read
     * on every getView call to choose the branch.
     */
    public final int kind;
    /**
     * Must be a PageController for kind 0, a ChannelListController for kind 1 and a SeriesScreen
     * otherwise. Otherwise getView throws ClassCastException.
     */
    public final Object owner;

    /**
     * Resource id 0 is passed because getView builds every row itself and never inflates a layout.
     */
    public ChoiceAdapter(Object owner, Context context, ArrayList items, int kind) {
        super(context, 0, items);
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final View getView(int position, View view, ViewGroup parent) {
        Object inst = owner;
        switch (kind) {
            // PageController.owner must be the MainActivity and its primary field the
            // ChannelListState that holds seenIds.
            case 0:
                TextView catView = (view instanceof TextView) ? (TextView) view : new TextView((MainActivity) ((PageController) inst).owner);
                MovieItem item = (MovieItem) getItem(position);
                boolean isSeen = ((ChannelListState) ((PageController) inst).primary).seenIds.contains(item.id);
                String starMark = "  ★";
                // Position 0 with name "Alpha" and a seen id gives "01   Alpha  ★". Position 11
                // with an unseen id gives "12   Alpha". Past 99 the number simply grows wider.
                catView.setText(String.format(Locale.US, "%02d   %s%s", position + 1, item.name, isSeen ? starMark : ""));
                catView.setTextColor(ThemePalette.textColor);
                catView.setTextSize(14.0f);
                catView.setSingleLine(true);
                catView.setEllipsize(TextUtils.TruncateAt.END);
                catView.setTypeface(Typeface.create("sans-serif-medium", 0));
                // Gravity value 16 is CENTER_VERTICAL, so the single line sits in the middle of
                // the 54dp minimum height.
                catView.setGravity(16);
                MainActivity catAct = (MainActivity) ((PageController) inst).owner;
                int catPad = ProviderHelper.dpToPx(catAct, 12.0f);
                catView.setPaddingRelative(catPad, 0, catPad, 0);
                catView.setMinHeight(ProviderHelper.dpToPx(catAct, 54.0f));
                catView.setFocusable(true);
                catView.setClickable(true);
                catView.setBackground(ProviderHelper.buildRoundedBackground(ThemePalette.surfaceColor, ProviderHelper.dpToPx(catAct, 11.0f), ProviderHelper.dpToPx(catAct, 1.0f), ThemePalette.cardColor));
                // Kind 0 tells the focus listener which styling to apply when the row gains or
                // loses focus.
                catView.setOnFocusChangeListener(new FocusBackgroundListener(this, catView, 0));
                catView.setOnClickListener(new ViewClickHandler(this, item, 0));
                // These calls come after setOnClickListener, which on Android makes a view
                // clickable. So the row ends up neither focusable nor clickable, while the
                // listeners stay attached.
                catView.setFocusable(false);
                catView.setClickable(false);
                // Added after the clickable reset, so the view still becomes long-clickable and a
                // long press toggles the favourite through ItemLongClickListener kind 0.
                catView.setOnLongClickListener(new ItemLongClickListener(this, item, 0));
                return catView;
            case 1:
                String value = (String) getItem(position);
                TextView channelView = (view instanceof TextView) ? (TextView) view : new TextView(((ChannelListController) inst).activity);
                // Sport and special categories keep their raw name, with no number or count, and
                // are drawn bold in the accent colour.
                boolean isSport = SportsClassifier.SPORT_CATEGORIES.contains(value) || ChannelListController.isSpecialCategory(value);
                String label;
                if (isSport) {
                    label = value;
                } else {
                    String normCountry = ProviderHelper.normalizeCountry(value);
                    LinkedHashMap countryCounts = ((ChannelListController) inst).countsByCategory;
                    // A category missing from countsByCategory gets no count suffix at all, which
                    // is different from a count of zero.
                    Integer count = countryCounts.containsKey(value) ? (Integer) countryCounts.get(value) : null;
                    int pos = ((ChannelListController) inst).categoryNames.indexOf(value);
                    // The prefix is the 1-based position in categoryNames. It is left out when the
                    // name is not there.
                    String posPrefix = pos >= 0 ? (pos + 1) + "   " : "";
                    // A null or empty normalised country falls back to the raw category string.
                    String displayName = (normCountry != null && !normCountry.isEmpty()) ? normCountry : value;
                    // With index 2, display name "France" and count 40, the label is "3   France
                    // ·  40". With no count it is "3   France".
                    label = count == null ? (posPrefix + displayName)
                            : (posPrefix + displayName + "  ·  " + count);
                }
                channelView.setText(label);
                channelView.setTextColor(isSport ? ThemePalette.accentColor : ThemePalette.textStrongColor);
                channelView.setTextSize(14.0f);
                channelView.setSingleLine(true);
                channelView.setEllipsize(TextUtils.TruncateAt.END);
                channelView.setTypeface(Typeface.create("sans-serif-medium", isSport ? Typeface.BOLD : 0));
                channelView.setGravity(16);
                MainActivity channelAct = ((ChannelListController) inst).activity;
                int channelPad = ProviderHelper.dpToPx(channelAct, 10.0f);
                int channelEndPad = ProviderHelper.dpToPx(channelAct, 8.0f);
                channelView.setPaddingRelative(channelPad, 0, channelEndPad, 0);
                channelView.setMinHeight(ProviderHelper.dpToPx(channelAct, 48.0f));
                // A category counts as selected when it equals the state's searchText. That
                // selection changes the fill, the stroke colour and the stroke width.
                boolean isSelected = value.equals(((ChannelListController) inst).state.searchText);
                boolean hasFocus = channelView.hasFocus();
                // Focus takes precedence over selection, and selection over the default. Focused
                // rows get the progress fill with accent stroke, selected rows the dark fill with
                // accent-colour stroke, and other rows the border fill with card stroke.
                int startColor = hasFocus ? ThemePalette.progressColor : (isSelected ? ChannelListController.DARK_COLOR : ThemePalette.borderColor);
                int radius = ProviderHelper.dpToPx(channelAct, 9.0f);
                // Focused or selected rows get a 2dp stroke, and all other rows 1dp.
                float strokeWidth = hasFocus || isSelected ? 2.0f : 1.0f;
                int strokePx = ProviderHelper.dpToPx(channelAct, strokeWidth);
                int strokeColor = hasFocus ? ThemePalette.accentColor : (isSelected ? ChannelListController.ACCENT_COLOR : ThemePalette.cardColor);
                Drawable channelBg = ProviderHelper.buildRoundedBackground(startColor, radius, strokePx, strokeColor);
                channelView.setBackground(channelBg);
                channelView.setFocusable(true);
                channelView.setClickable(true);
                // isSelected is passed so the focus listener can restore the selected look when
                // focus leaves.
                channelView.setOnFocusChangeListener(new FocusStyleListener(this, channelView, isSelected));
                channelView.setOnClickListener(new ViewClickHandler(this, value, 1));
                // As in kind 0, the row ends neither focusable nor clickable after its listeners
                // are attached.
                channelView.setFocusable(false);
                channelView.setClickable(false);
                return channelView;
            default:
                // Series rows carry only the row style. Item clicks come from the ItemClickHandler
                // that SeriesScreen sets on its ListView.
                TextView seriesView = (view instanceof TextView) ? (TextView) view : new TextView(((SeriesScreen) inst).activity);
                // The two leading spaces indent the text in addition to the 14dp padding.
                seriesView.setText("  " + (String) getItem(position));
                seriesView.setTextColor(ThemePalette.textColor);
                seriesView.setTextSize(17.0f);
                seriesView.setTypeface(Typeface.create("sans-serif-medium", 0));
                seriesView.setGravity(16);
                int seriesPad = ProviderHelper.dpToPx(((SeriesScreen) inst).activity, 14.0f);
                seriesView.setPaddingRelative(seriesPad, 0, seriesPad, 0);
                seriesView.setMinHeight(ProviderHelper.dpToPx(((SeriesScreen) inst).activity, 54.0f));
                int seriesRadius = ProviderHelper.dpToPx(((SeriesScreen) inst).activity, 11.0f);
                int seriesStrokePx = ProviderHelper.dpToPx(((SeriesScreen) inst).activity, 1.0f);
                Drawable seriesBg = ProviderHelper.buildRoundedBackground(ThemePalette.surfaceColor, seriesRadius, seriesStrokePx, ThemePalette.cardColor);
                seriesView.setBackground(seriesBg);
                seriesView.setFocusable(false);
                seriesView.setClickable(false);
                return seriesView;
        }
    }
}
