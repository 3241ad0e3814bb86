/*
 * Backs a RecyclerView with the controller's visibleChannels list, building each row in code and
 * filling it with a numbered title, the current programme and its progress, a live badge and a
 * focus-dependent background. A full bind runs bindRow, then replaces the focus, click, long-click
 * and key listeners and resets scale and elevation; a bind with the progress_refresh payload runs
 * bindRow alone. Row content reads the controller's shared state: seenIds, searchText, the
 * programme cache and the current playlist item.
 */
package app.ui2;

import static app.ui2.ProviderHelper.createTextView;
import static app.ui2.ProviderHelper.dpToPx;
import static app.ui2.ProviderHelper.normalizeCountry;
import static app.ui2.ProviderHelper.roundedBackground;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;

import app.model.ParsedTitle;
import tv.nova.player.MainActivity;

public final class ProgramListAdapter extends RecyclerView.Adapter<ProgramViewHolder> {
    /**
     * Supplies the channel list, the activity used for sizes, and the shared state read on every
     * bind; adapter positions index straight into its visibleChannels.
     */
    public final ChannelListController host;

    public ProgramListAdapter(ChannelListController controller) {
        this.host = controller;
    }

    @Override
    public void onBindViewHolder(ProgramViewHolder holder, int position) {
        bind((ProgramViewHolder) holder, position);
    }

    @Override
    public void onBindViewHolder(ProgramViewHolder holder, int position, List<Object> list) {
        ProgramViewHolder row = (ProgramViewHolder) holder;
        // A progress refresh only rebinds the row content, not the listeners
        if (list.contains("progress_refresh")) {
            bindRow(row, this.host.visibleChannels.get(position), position);
        } else {
            bind(row, position);
        }
    }

    @Override
    public int getItemCount() {
        return this.host.visibleChannels.size();
    }

    @Override
    public ProgramViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ChannelListController controller = this.host;
        MainActivity mainActivity = controller.activity;
        int horizontalPadding = dpToPx(mainActivity, 12.0f);
        int verticalGap = dpToPx(mainActivity, 6.0f);
        dpToPx(mainActivity, 2.0f);
        LinearLayout itemLayout = new LinearLayout(mainActivity);
        // Orientation 0 is horizontal and gravity 16 centers children vertically; each row fills
        // the width at a fixed 68dp height with a 6dp gap below it.
        itemLayout.setOrientation(0);
        itemLayout.setGravity(16);
        itemLayout.setFocusable(true);
        itemLayout.setClickable(true);
        itemLayout.setPaddingRelative(dpToPx(mainActivity, 8.0f), 0, 0, 0);
        RecyclerView.LayoutParams itemLayoutLayoutParams = new RecyclerView.LayoutParams(-1, dpToPx(mainActivity, 68.0f));
        itemLayoutLayoutParams.bottomMargin = verticalGap;
        itemLayout.setLayoutParams(itemLayoutLayoutParams);
        FrameLayout positionFrame = new FrameLayout(mainActivity);
        Drawable background = roundedBackground(ThemePalette.dividerColor, dpToPx(mainActivity, 8.0f), dpToPx(mainActivity, 1.0f), ThemePalette.selectionColor);
        positionFrame.setBackground(background);
        TextView positionText = createTextView(mainActivity, "", 14, ThemePalette.textSecondaryColor, true);
        positionText.setGravity(17);
        positionFrame.addView(positionText, new FrameLayout.LayoutParams(-1, -1));
        ImageView logoView = new ImageView(mainActivity);
        logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int logoPadding = dpToPx(mainActivity, 4.0f);
        logoView.setPadding(logoPadding, logoPadding, logoPadding, logoPadding);
        positionFrame.addView(logoView, new FrameLayout.LayoutParams(-1, -1));
        LinearLayout infoLayout = new LinearLayout(mainActivity);
        infoLayout.setOrientation(1);
        infoLayout.setGravity(16);
        infoLayout.setPaddingRelative(horizontalPadding, 0, horizontalPadding, 0);
        // Width 0 with weight 1 gives the text column all horizontal space left in the row.
        itemLayout.addView(infoLayout, new LinearLayout.LayoutParams(0, -1, 1.0f));
        LinearLayout titleLayout = new LinearLayout(mainActivity);
        titleLayout.setOrientation(0);
        titleLayout.setGravity(16);
        infoLayout.addView(titleLayout, new LinearLayout.LayoutParams(-1, -2));
        TextView infoText = createTextView(mainActivity, "", 16, -1, true);
        // Long titles scroll as a marquee with no repeat limit (-1); TextView runs a marquee only
        // while the view is selected or focused, which bind drives through setSelected.
        infoText.setSingleLine(true);
        infoText.setEllipsize(TextUtils.TruncateAt.MARQUEE);
        infoText.setMarqueeRepeatLimit(-1);
        infoText.setHorizontallyScrolling(true);
        titleLayout.addView(infoText, new LinearLayout.LayoutParams(0, -2, 1.0f));
        TextView subtitleText = createTextView(mainActivity, "LIVE", 10, ThemePalette.accentColor, true);
        int previewWidth = dpToPx(mainActivity, 6.0f);
        int previewHeight = dpToPx(mainActivity, 2.0f);
        subtitleText.setPaddingRelative(previewWidth, previewHeight, dpToPx(mainActivity, 6.0f), dpToPx(mainActivity, 2.0f));
        Drawable backgroundDrawable = roundedBackground(ThemePalette.progressColor, dpToPx(mainActivity, 6.0f), 0, 0);
        subtitleText.setBackground(backgroundDrawable);
        LinearLayout.LayoutParams subtitleParams = new LinearLayout.LayoutParams(-2, -2);
        subtitleParams.setMarginStart(dpToPx(mainActivity, 6.0f));
        // The LIVE badge starts hidden (8 is GONE) and is shown only by bindRow.
        subtitleText.setVisibility(8);
        titleLayout.addView(subtitleText, subtitleParams);
        TextView timeText = createTextView(mainActivity, "", 13, ThemePalette.textSecondaryColor, false);
        timeText.setSingleLine(true);
        timeText.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams timeParams = new LinearLayout.LayoutParams(-1, -2);
        timeParams.topMargin = dpToPx(mainActivity, 2.0f);
        infoLayout.addView(timeText, timeParams);
        // A horizontal determinate bar with max 100, so the percentage computed in bindRow maps
        // directly onto it.
        ProgressBar progressBar = new ProgressBar(mainActivity, null, android.R.attr.progressBarStyleHorizontal);
        progressBar.setIndeterminate(false);
        progressBar.setMax(100);
        progressBar.setProgressTintList(ColorStateList.valueOf(ThemePalette.accentColor));
        progressBar.setProgressBackgroundTintList(ColorStateList.valueOf(ThemePalette.selectionColor));
        LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(-1, dpToPx(mainActivity, 3.0f));
        progressParams.topMargin = dpToPx(mainActivity, 4.0f);
        infoLayout.addView(progressBar, progressParams);
        // The title text becomes titleView, the LIVE label becomes liveBadge, and the line under
        // the title becomes infoView.
        return new ProgramViewHolder(itemLayout, infoText, subtitleText, timeText, progressBar);
    }

    /**
     * Focus takes precedence over playing when choosing fill and stroke colors; either state
     * widens the stroke from 1dp to 2dp, and every state uses a 12dp corner radius.
     */
    public void applyFocusStyle(View v, boolean isFocused, boolean isPlaying) {
        int fillColor = isFocused ? ThemePalette.progressColor : isPlaying ? ChannelListController.DARK_COLOR : ThemePalette.focusColor;
        int strokeColor = isFocused ? ThemePalette.accentColor : isPlaying ? ChannelListController.ACCENT_COLOR : ThemePalette.cardColor;
        MainActivity mainActivity = this.host.activity;
        boolean shouldUseFullStroke = isFocused || isPlaying;
        float strokeWidthDp = shouldUseFullStroke ? 2.0f : 1.0f;
        int strokeWidthPx = dpToPx(mainActivity, strokeWidthDp);
        ChannelListController controller = this.host;
        int radiusPx = dpToPx(controller.activity, 12.0f);
        Drawable background = roundedBackground(fillColor, radiusPx, strokeWidthPx, strokeColor);
        v.setBackground(background);
    }

    /**
     * Fills one row's content without touching its listeners, so it can run on every progress
     * refresh; the current time is read once and shared by the programme lookup, the progress
     * value and the live check.
     */
    public void bindRow(ProgramViewHolder row, MovieItem ch, int position) {
        long now = System.currentTimeMillis();
        ChannelListController controller = this.host;
        String favMarker = controller.state.seenIds.contains(ch.id) ? "  \u2605" : "";
        ParsedTitle parsed = ChannelNameParser.parseTitle(ch.name);
        // Position 0 for a channel in seenIds whose parsed name is News gives 01   News  ★;
        // numbers are 1-based and padded to two digits.
        String chLeft = String.format(Locale.US, "%02d   %s%s", Integer.valueOf(position + 1), parsed.name, favMarker);
        String desc = parsed.description;
        if (desc.isEmpty()) {
            row.titleView.setText(chLeft);
        } else {
            String combined = chLeft + "   " + desc;
            SpannableString text = new SpannableString(combined);
            // The description begins after the three joining spaces: a chLeft of length 9 puts it
            // at index 12, and from there to the end it is shrunk to 72%, given the secondary
            // color and set to normal style (StyleSpan 0).
            int dimStart = chLeft.length() + 3;
            text.setSpan(new RelativeSizeSpan(0.72f), dimStart, text.length(), 0);
            text.setSpan(new ForegroundColorSpan(ThemePalette.textSecondaryColor), dimStart, text.length(), 0);
            text.setSpan(new StyleSpan(0), dimStart, text.length(), 0);
            row.titleView.setText(text);
        }
        String channelId = ch.epgId;
        // Channels with an empty EPG id get no programme lookup and take the no-programme branch.
        Programme programme = channelId.isEmpty() ? null : controller.state.cacheHelper.currentProgramme(channelId, now);
        if (programme == null) {
            String searchText = controller.state.searchText;
            // Without a programme, the line under the title shows the normalized category only on
            // a special or favorites tab; otherwise it is hidden, and the progress bar is always
            // hidden.
            boolean isSpecialTab = ChannelListController.isSpecialCategory(searchText) || "\u2605 FAVORITES".equals(controller.state.searchText);
            String label = "";
            if (isSpecialTab && ch.category != null) {
                label = normalizeCountry(ch.category);
            }
            row.infoView.setText(label);
            row.infoView.setVisibility(label.isEmpty() ? 8 : 0);
            row.progressBar.setProgress(0);
            row.progressBar.setVisibility(8);
        } else {
            row.infoView.setText(programme.title);
            row.infoView.setVisibility(0);
            long stop = programme.stop;
            long start = programme.start;
            long duration = stop - start;
            long elapsed;
            int displayProgress;
            // Progress is 0 for a non-positive duration or before the start, 100 once the
            // programme has run its length, and otherwise a truncated percentage: start 1000, stop
            // 5000 and now 2000 give 1000 * 100 / 4000 = 25, with the product taken in long.
            if (duration > 0L && (elapsed = now - start) > 0L) {
                displayProgress = elapsed >= duration ? 100 : (int) (elapsed * 100L / duration);
            } else {
                displayProgress = 0;
            }
            row.progressBar.setProgress(displayProgress);
            row.progressBar.setVisibility(0);
        }
        String category = controller.state.searchText;
        // The badge shows only on a sports category tab and only when scoreMatch returns exactly 1
        // for this channel at this time.
        boolean live = SportsClassifier.SPORT_CATEGORIES.contains(category) && SportsClassifier.scoreMatch(controller.state.searchText, ch, controller.state.cacheHelper, now) == 1;
        row.liveBadge.setVisibility(live ? 0 : 8);
        View itemView = row.itemView;
        boolean isFocused = itemView.hasFocus();
        MovieItem playlist = controller.state.currentPlaylist;
        // Matching by id against the current playlist item keeps the playing row highlighted after
        // each rebind.
        boolean isPlaying = playlist != null && ch.id.equals(playlist.id);
        applyFocusStyle(itemView, isFocused, isPlaying);
    }

    /**
     * A full bind is for when the row may now hold a different channel: the listeners are replaced
     * so they capture this item and holder, not the ones the reused view last showed.
     */
    public void bind(ProgramViewHolder row, int position) {
        ChannelListController controller = host;
        MovieItem item = controller.visibleChannels.get(position);
        bindRow(row, item, position);
        row.itemView.setOnFocusChangeListener(new FocusHighlightListener(this, item, row, 0));
        View itemView = row.itemView;
        // Cancelling any running property animation keeps it from finishing later and overriding
        // the values set next, which match the current focus: scale 1.02 with 4dp Z when focused,
        // 1.0 with 0 otherwise.
        itemView.animate().cancel();
        boolean hasFocus = itemView.hasFocus();
        float scale = hasFocus ? 1.02f : 1.0f;
        itemView.setScaleX(scale);
        itemView.setScaleY(scale);
        itemView.setTranslationZ(hasFocus ? dpToPx(controller.activity, 4.0f) : 0.0f);
        // Selecting the title starts its marquee, and only the focused row is selected.
        row.titleView.setSelected(hasFocus);
        itemView.setOnClickListener(new ViewClickHandler(this, item, 2));
        itemView.setOnLongClickListener(new ItemLongClickListener(this, item, 1));
        itemView.setOnKeyListener(new KeyHandler(this, row, 2));
    }
}
