/*
 * Holds the browse state of the TV series tab and rebuilds its whole screen on each render. level
 * chooses what is listed. At 0 the rows are categories, String arrays labelled by index 1. At 1
 * they are series, String arrays with a name at index 1 and an optional extra at index 2. At any
 * other level they are MovieItem episodes. Loaders post SeriesUpdater tasks that fill these lists
 * and call render, and requestGeneration lets them drop stale results. render stops playback, sets
 * view mode 3 and replaces the activity content with a header, a heading, a list and a status
 * overlay.
 */
package app.ui2;

import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;

import app.util.FileNames;
import tv.nova.player.MainActivity;

public final class SeriesScreen {
    public final MainActivity activity;
    public final LivePlaybackController helper;
    public final ChannelListState state;
    /**
     * 0 means categories, 1 means series, and any other value means episodes. render reads it to
     * pick both the heading and the rows.
     */
    public int level = 0;
    /**
     * SeriesUpdater applies a result only when its request id equals this value and the tab index
     * is still 6.
     */
    public int requestGeneration = 0;
    /**
     * While true, the overlay shows "Loading…" in place of statusText.
     */
    public boolean loading = false;
    public String statusText = "";
    public String categoryName = "";
    public String seriesName = "";
    /**
     * Each entry is a String array, and render uses index 1 as the label.
     */
    public final ArrayList categories = new ArrayList();
    public final ArrayList series = new ArrayList();
    public final ArrayList episodes = new ArrayList();

    public SeriesScreen(
        MainActivity a,
        ChannelListState sp,
        LivePlaybackController om) {
        this.activity = a;
        this.state = sp;
        this.helper = om;
    }

    /**
     * Only delegates to render, which rebuilds the whole screen.
     */
    public final void showDetail() { render(); }

    public final void render() {
        ChannelListState st = state;
        // Playback is stopped and playerView cleared before the content view is replaced, so no
        // player view is left attached.
        st.viewMode = 3;
        helper.stopPlayback();
        st.playerView = null;
        MainActivity act = activity;
        ViewGroup panel = ProviderHelper.createPanel(act);
        panel.addView(ProviderHelper.buildHeader(act, st, "TV SERIES"));
        // At level 1 the heading is seriesName, and at deeper levels it is categoryName.
        String heading = level == 0 ? "TV series categories" : (level == 1 ? seriesName : categoryName);
        TextView headingView = ProviderHelper.createTextView(act, heading, 23, ThemePalette.textColor, true);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, ProviderHelper.dpToPx(act, 54.0f));
        headingParams.topMargin = ProviderHelper.dpToPx(act, 10.0f);
        panel.addView(headingView, headingParams);
        ArrayList labels = new ArrayList();
        if (level == 0) {
            Iterator catIter = categories.iterator();
            while (catIter.hasNext()) {
                labels.add(((String[]) catIter.next())[1]);
            }
        } else if (level == 1) {
            Iterator serIter = series.iterator();
            while (serIter.hasNext()) {
                String[] row = (String[]) serIter.next();
                // An empty third column gives the bare name. Otherwise the label comes from
                // FileNames.appendSuffix, given the name followed by two spaces and "(", the third
                // column, and ")".
                labels.add(row[2].isEmpty() ? row[1] : FileNames.appendSuffix(new StringBuilder().append(row[1]).append("  ("), row[2], ")"));
            }
        } else {
            Iterator epIter = episodes.iterator();
            while (epIter.hasNext()) {
                MovieItem ep = (MovieItem) epIter.next();
                String epTitle = ep.name;
                // Skip the "<name> · " prefix of the episode title
                int prefixLen = categoryName.length() + 3;
                // Math.min keeps substring in range: a title shorter than the prefix becomes an
                // empty label instead of throwing.
                labels.add(epTitle.substring(Math.min(epTitle.length(), prefixLen)));
            }
        }
        FrameLayout content = new FrameLayout(act);
        ListView list = new ListView(act);
        list.setDivider(null);
        list.setDividerHeight(ProviderHelper.dpToPx(act, 7.0f));
        list.setCacheColorHint(0);
        list.setSelector(android.R.color.transparent);
        // Kind 2 selects the plain series row branch of ChoiceAdapter.
        ChoiceAdapter adapter = new ChoiceAdapter(this, act, labels, 2);
        list.setAdapter(adapter);
        ProviderHelper.setupListFocus(list);
        list.setOnItemClickListener(new ItemClickHandler(this, 2));
        content.addView(list, new FrameLayout.LayoutParams(-1, -1));
        String message = loading ? "Loading…" : statusText;
        TextView statusView = ProviderHelper.createTextView(act, message, 17, ThemePalette.textMutedColor, false);
        statusView.setGravity(17);
        // Gravity 17 is CENTER. Visibility 8 is GONE and 0 is VISIBLE, so an empty message hides
        // the overlay entirely.
        statusView.setVisibility(message.isEmpty() ? 8 : 0);
        content.addView(statusView, new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 makes the list area fill whatever height the header and heading
        // leave.
        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(-1, 0, 1.0f);
        panel.addView(content, contentParams);
        act.setContentView(panel);
        list.requestFocus();
    }
}
