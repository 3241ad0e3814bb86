/*
 * Runs either half of the search flow, depending on which constructor built it. The String
 * constructor (kind 0) is queued on singleExecutor by UiUpdateTask. It matches category names
 * against the query, taking them from the movie browser's list when flag is true or from
 * ChannelListController otherwise. It then posts the result to the main looper as a kind-1
 * UiUpdateTask carrying the same token. The ArrayList constructor (kind 1) is posted by
 * SearchResultTask and applies results only while position still equals requestCounter, so results
 * from older searches are dropped.
 */
package app.ui2;

import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import app.ui.PageController;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Locale;

public final class SearchFilterTask implements Runnable {
  public final PageController owner;
  public final int position;
  public final boolean flag;
  public final Serializable payload;
  public final int kind;

  public SearchFilterTask(PageController owner, int position, boolean flag, ArrayList payload) {
    this.owner = owner;
    this.position = position;
    this.flag = flag;
    this.payload = payload;
    this.kind = 1;
  }

  public SearchFilterTask(PageController owner, boolean flag, String payload, int position) {
    this.owner = owner;
    this.flag = flag;
    this.payload = payload;
    this.position = position;
    this.kind = 0;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        PageController owner = this.owner;
        boolean flag = this.flag;
        String payload = (String) this.payload;
        ArrayList list;
        if (flag) {
          MovieBrowserView movieBrowser = (MovieBrowserView) owner.movieBrowser;
          String query = payload == null ? "" : payload.trim().toLowerCase(Locale.ROOT);
          list = new ArrayList();
          ArrayList categories = movieBrowser.categoryNames;
          for (String category : (ArrayList<String>) categories) {
            if (ChannelListState.matches(categories, category, category, query)) {
              list.add(category);
            }
          }
        } else {
          list = ((ChannelListController) owner.listController).searchCategoryNames(payload);
        }
        new Handler(Looper.getMainLooper()).post(new UiUpdateTask(owner, position, list, 1));
        return;
      }
      default: {
        PageController owner = this.owner;
        ChannelListState primary = (ChannelListState) owner.primary;
        int generation = primary.requestCounter.get();
        if (position == generation) {
          ArrayList payload = (ArrayList) this.payload;
          // When flag is true the results are channels and go to setChannels. Otherwise they fill
          // the selectedItem adapter and update the count label.
          if (flag) {
            ((ChannelListController) owner.listController).setChannels(payload);
            return;
          }
          ArrayAdapter adapter = primary.selectedItem;

          if (adapter != null) {
            adapter.clear();
            primary.selectedItem.addAll(payload);
            primary.selectedItem.notifyDataSetChanged();
            TextView statusView = primary.statusView;

            if (statusView != null) {
              statusView.setText(owner.formatCountLabel(payload.size()));
            }
            View hintView = primary.searchHintView;

            if (hintView != null) {
              // 0 is View.VISIBLE and 8 is View.GONE, so the hint shows only when nothing matched.
              hintView.setVisibility(payload.isEmpty() ? 0 : 8);
            }
          }

          return;
        }
        return;
      }
    }
  }
}
