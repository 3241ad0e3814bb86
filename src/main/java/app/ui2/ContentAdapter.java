/*
 * Drives a RecyclerView over host.visibleItems, where position 0 becomes a wide featured banner
 * while no search is pending and every other position becomes a fixed-size poster card.
 * onCreateViewHolder builds each layout in code, and onBindViewHolder finds the child views again:
 * a View[] tag for the banner and child indices for the card. Binding also writes the banner's
 * poster and play button back into the host, so the host and this adapter share that state. The
 * focused look set during binding copies the values FocusHighlighter kind 3 animates to, so a card
 * rebound while it has focus looks the same.
 */
package app.ui2;

import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.WorkTask;
import tv.nova.player.MainActivity;

/**
 * Both view types come from one ViewHolder class, so the layout a holder has is known only from
 * the item type it was created with.
 */
public final class ContentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Supplies the item list, the search and favorites state and the activity; binding also stores
     * banner views back into it.
     */
    public final MovieBrowserView host;
    /**
     * Card poster size in pixels; the width also caps the title and subtitle, so text ellipsizes
     * at the poster's edge.
     */
    public final int cardWidth;

    public final int cardHeight;

    public ContentAdapter(MovieBrowserView host, int cardWidth, int cardHeight) {
        this.host = host;
        this.cardWidth = cardWidth;
        this.cardHeight = cardHeight;
    }

    @Override
    public final int getItemCount() {
        // The count is read from the host list each time, and nothing is cached here.
        return host.visibleItems.size();
    }

    // Type 0 is the featured banner at the top while no search query is active.
    @Override
    public final int getItemViewType(int position) {
        // Example: with an empty pendingSearch and 20 items, position 0 gives 0 and positions 1 to
        // 19 give 1. Once a query is pending, every position, including 0, is a card.
        if (position == 0 && host.state.pendingSearch.isEmpty() && !host.visibleItems.isEmpty()) {
            return 0;
        }

        return 1;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        MovieBrowserView browser = host;
        // The item at position 0 is shown only as the banner when type 0 applies, never as a card
        // as well.
        MovieItem item = (MovieItem) browser.visibleItems.get(position);
        // The type is worked out again from the current state, and it decides whether the tag or
        // the child indices are used to find the views.
        int itemType = getItemViewType(position);
        View itemView = holder.itemView;
        MainActivity activity = browser.activity;

        if (itemType == 0) {
            // The indices follow the array order set in onCreateViewHolder: poster, title,
            // description, play chip, details chip.
            View[] views = (View[]) itemView.getTag();
            ImageView poster = (ImageView) views[0];
            TextView title = (TextView) views[1];
            TextView subtitle = (TextView) views[2];

            // Kept on the host so the browser can reach the banner that is bound right now.
            browser.posterView = poster;
            browser.bannerPlayButton = views[3];

            title.setText(TitleParser.cleanTitle(item.name));
            // Cleared so a reused banner does not show the last item's text.
            subtitle.setText("");

            // The poster is reset before any new load, so a reused view never keeps the last
            // item's image; an item with a null or empty imageUrl stays blank.
            ProviderHelper.clearImage(poster);
            poster.setImageDrawable(null);
            poster.setTag(null);

            if (item.imageUrl != null && !item.imageUrl.isEmpty()) {
                ProviderHelper.loadPoster(activity, poster, item.imageUrl);
            }

            // views[3] is the PLAY chip and views[4] the MORE INFO chip, so listener kinds 0 and 1
            // tell the two banner actions apart; cards use kind 2.
            views[3].setOnClickListener(new ItemClickListener(browser, item, 0));
            views[4].setOnClickListener(new ItemClickListener(browser, item, 1));
            // The task gets the banner's poster and description views together with the item.
            browser.ensureDetails(item, new WorkTask(browser, poster, item, subtitle, 9));
        } else {
            LinearLayout card = (LinearLayout) itemView;
            ImageView poster = (ImageView) card.getChildAt(0);
            TextView title = (TextView) card.getChildAt(1);
            TextView subtitle = (TextView) card.getChildAt(2);

            // Stops any scale animation left from FocusHighlighter, so it cannot override the
            // values set just below.
            card.animate().cancel();

            boolean focused = card.hasFocus();

            // 1.05 scale and 8dp elevation match FocusHighlighter kind 3, so a card that is
            // rebound while focused looks the same as one that just took focus.
            card.setScaleX(focused ? 1.05F : 1.0F);
            card.setScaleY(focused ? 1.05F : 1.0F);
            card.setTranslationZ(focused ? ProviderHelper.dpToPx(activity, 8.0F) : 0.0F);
            // A star prefix marks items whose id is in host.state.seenIds.
            title.setText((browser.state.seenIds.contains(item.id) ? "★ " : "")
                    + TitleParser.cleanTitle(item.name));

            // Example: year 2019 with language "EN" gives "2019  ·  EN"; year 0 gives "EN"; an
            // empty language gives "2019"; both missing leave the subtitle empty.
            String detail = TitleParser.detectLanguage(item);
            String year = item.year > 0 ? String.valueOf(item.year) : "";

            if (!year.isEmpty()) {
                detail = detail.isEmpty() ? year : year + "  ·  " + detail;
            }

            subtitle.setText(detail);

            ProviderHelper.clearImage(poster);
            poster.setImageDrawable(null);
            poster.setTag(null);

            if (item.imageUrl != null && !item.imageUrl.isEmpty()) {
                ProviderHelper.loadPoster(activity, poster, item.imageUrl);
            }

            card.setOnClickListener(new ItemClickListener(browser, item, 2));
            // The long-click handler also gets the title view, the view that carries the star
            // prefix.
            card.setOnLongClickListener(new FavoriteLongClick(browser, item, title));
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int itemType) {
        View itemView;
        MovieBrowserView browser = host;

        if (itemType == 0) {
            MainActivity activity = browser.activity;
            FrameLayout hero = new FrameLayout(activity);
            // The banner is a fixed 190dp high and spans the full width.
            int heroHeight = ProviderHelper.dpToPx(activity, 190.0F);

            hero.setLayoutParams(new RecyclerView.LayoutParams(-1, heroHeight));
            hero.setBackgroundColor(ThemePalette.surfaceColor);

            int radius = ProviderHelper.dpToPx(activity, 16.0F);

            // Clipping to the 16dp rounded outline also rounds the poster, which fills the frame.
            hero.setOutlineProvider(new RoundedOutlineProvider(radius));
            hero.setClipToOutline(true);

            ImageView poster = new ImageView(activity);

            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            hero.addView(poster, new FrameLayout.LayoutParams(-1, -1));

            View scrim = new View(activity);
            GradientDrawable.Orientation orientation = GradientDrawable.Orientation.LEFT_RIGHT;
            // Alpha falls from 245 on the left to 30 on the right, so the left side, where the
            // text block sits, is mostly covered and the right shows the poster.
            int[] colors = {
                    ThemePalette.backgroundWithAlpha(245),
                    ThemePalette.backgroundWithAlpha(200),
                    ThemePalette.backgroundWithAlpha(30)
            };

            scrim.setBackground(new GradientDrawable(orientation, colors));
            hero.addView(scrim, new FrameLayout.LayoutParams(-1, -1));

            LinearLayout textBlock = new LinearLayout(activity);

            // 1 is VERTICAL, and gravity 16 is CENTER_VERTICAL, which centres the text block
            // vertically in the banner.
            textBlock.setOrientation(1);
            textBlock.setGravity(16);
            textBlock.setPaddingRelative(ProviderHelper.dpToPx(activity, 26.0F),
                    ProviderHelper.dpToPx(activity, 14.0F), ProviderHelper.dpToPx(activity, 26.0F),
                    ProviderHelper.dpToPx(activity, 14.0F));
            textBlock.addView(ProviderHelper.createTextView(activity, "FEATURED", 11, ThemePalette.accentColor, true));

            TextView title = ProviderHelper.createTextView(activity, "", 24, ThemePalette.textColor, true);

            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            // The title is capped at 560dp wide and ellipsizes on one line.
            textBlock.addView(title, new LinearLayout.LayoutParams(ProviderHelper.dpToPx(activity, 560.0F), -2));

            TextView description = ProviderHelper.createTextView(activity, "", 13, Color.rgb(200, 212, 222), false);

            description.setMaxLines(2);
            description.setEllipsize(TextUtils.TruncateAt.END);
            // Gravity 48 is TOP, so short descriptions start at the top of their two-line box.
            description.setGravity(48);
            textBlock.addView(description, new LinearLayout.LayoutParams(ProviderHelper.dpToPx(activity, 560.0F), -2));

            LinearLayout buttons = new LinearLayout(activity);

            // 0 is HORIZONTAL, which puts the two chips side by side.
            buttons.setOrientation(0);

            TextView playButton = ProviderHelper.createFocusChip(activity, "▶  PLAY", true);
            TextView detailsButton = ProviderHelper.createFocusChip(activity, "MORE INFO", false);

            buttons.addView(playButton, new LinearLayout.LayoutParams(
                    ProviderHelper.dpToPx(activity, 130.0F), ProviderHelper.dpToPx(activity, 38.0F)));

            ViewGroup.MarginLayoutParams detailsParams = new LinearLayout.LayoutParams(
                    ProviderHelper.dpToPx(activity, 130.0F), ProviderHelper.dpToPx(activity, 38.0F));

            detailsParams.setMarginStart(ProviderHelper.dpToPx(activity, 10.0F));
            buttons.addView(detailsButton, detailsParams);

            LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(-2, -2);

            buttonLayout.topMargin = ProviderHelper.dpToPx(activity, 10.0F);
            textBlock.addView(buttons, buttonLayout);
            hero.addView(textBlock, new FrameLayout.LayoutParams(-1, -1));
            // onBindViewHolder depends on this array order; adding or reordering views here must
            // change the indices there too.
            hero.setTag(new View[]{poster, title, description, playButton, detailsButton});

            itemView = hero;
        } else {
            MainActivity activity = browser.activity;
            LinearLayout card = new LinearLayout(activity);

            card.setOrientation(1);

            int padding = ProviderHelper.dpToPx(activity, 5.0F);

            card.setPaddingRelative(
                    padding,
                    padding,
                    padding,
                    ProviderHelper.dpToPx(activity, 6.0F)
            );
            // Focusable, so the card can take focus and fire the FocusHighlighter set below.
            card.setFocusable(true);
            card.setClickable(true);
            card.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));

            ImageView poster = new ImageView(activity);

            poster.setScaleType(ImageView.ScaleType.CENTER_CROP);
            poster.setBackgroundColor(ThemePalette.borderColor);

            int cornerRadius = ProviderHelper.dpToPx(activity, 10.0F);

            poster.setOutlineProvider(new RoundedOutlineProvider(cornerRadius));
            poster.setClipToOutline(true);
            // The poster has exactly cardWidth by cardHeight pixels; the card's height then wraps
            // around the poster and two text lines.
            card.addView(poster, new LinearLayout.LayoutParams(cardWidth, cardHeight));

            TextView title = ProviderHelper.createTextView(activity, "", 13, ThemePalette.textColor, true);

            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);

            int textPadding = ProviderHelper.dpToPx(activity, 2.0F);

            title.setPaddingRelative(textPadding, ProviderHelper.dpToPx(activity, 6.0F), textPadding, 0);
            card.addView(title, new LinearLayout.LayoutParams(cardWidth, -2));

            TextView subtitle = ProviderHelper.createTextView(activity, "", 11, ThemePalette.textMutedColor, false);

            subtitle.setSingleLine(true);
            subtitle.setEllipsize(TextUtils.TruncateAt.END);
            subtitle.setPaddingRelative(textPadding, 0, textPadding, 0);
            card.addView(subtitle, new LinearLayout.LayoutParams(cardWidth, -2));
            // Kind 3 sets the focus ring, elevation and scale animation on the card, with the host
            // as target.
            card.setOnFocusChangeListener(new FocusHighlighter(browser, 3));

            itemView = card;
        }

        return new TileViewHolder(itemView);
    }

    @Override
    public final void onViewRecycled(RecyclerView.ViewHolder holder) {
        // The item view is handed to ProviderHelper.recycleImages when the RecyclerView recycles
        // the holder.
        ProviderHelper.recycleImages(holder.itemView);
    }
}
