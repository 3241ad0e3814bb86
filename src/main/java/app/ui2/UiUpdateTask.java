/*
 * Steps of the search and list flows, chosen by kind; the two constructors differ only in argument
 * order. Kind 0 starts a search: it stores the query as pendingSearch and queues on singleExecutor
 * either a SearchResultTask over the current display list or a category-name SearchFilterTask,
 * with position as the request token. Kind 1 shows category results if their token still matches
 * requestCounter. Kind 2 scrolls a ListView to a position.
 */
package app.ui2;

import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import app.ui.PageController;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;

import tv.nova.player.MainActivity;

public final class UiUpdateTask implements Runnable {
  public final int kind;
  public final Object owner;
  public final int position;
  public final Object payload;

  public UiUpdateTask(Object owner, int position, Object payload, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.position = position;
    this.payload = payload;
  }

  public UiUpdateTask(Object owner, Object payload, int position, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.payload = payload;
    this.position = position;
  }

  @Override
  public final void run() {
    switch (kind) {
      case 0: {
        PageController pageController = (PageController) owner;
        ChannelListState primary = (ChannelListState) pageController.primary;
        String query = (String) payload;
        primary.pendingSearch = query;
        int selectedTab = primary.tabIndex;
        int requestToken = position;
        Executor executor = primary.singleExecutor;

        // Tab 1 with empty searchText and tab 2 with empty displayName search category names
        // instead of filtering a list. Example: tab 1 with empty searchText takes the else branch
        // with searchMovies false, so searchCategoryNames does the matching. Tab 2 with a category
        // set filters that category's movies in a SearchResultTask with searchChannels false.
        if ((selectedTab != 1 || !primary.searchText.isEmpty()) && (primary.tabIndex != 2 || !primary.displayName.isEmpty())) {
          // The display list is computed here, before queuing, so the task receives a list that is
          // already built.
          List channels = ((ChannelListController) pageController.listController).computeDisplayList(primary.pendingChannels);
          List displayList = primary.tabIndex == 2 ? ((MovieBrowserView) pageController.movieBrowser).filterMovies(channels) : channels;
          boolean searchChannels = primary.tabIndex == 1;
          long requestedAt = System.currentTimeMillis();
          executor.execute(new SearchResultTask(pageController, searchChannels, displayList, query, requestedAt, requestToken));
        } else {
          boolean searchMovies = primary.tabIndex == 2;
          executor.execute(new SearchFilterTask(pageController, searchMovies, query, requestToken));
        }
        return;
      }
      case 1: {
        ChannelListState state = (ChannelListState) ((PageController) owner).primary;
        int expectedToken = state.requestCounter.get();
        int requestToken = position;

        // Results whose token no longer equals requestCounter are dropped without touching the
        // adapter.
        if (requestToken != expectedToken) {
          return;
        }

        ArrayAdapter adapter = state.pendingItem;

        if (adapter == null) {
          return;
        }

        adapter.clear();
        ArrayList channels = (ArrayList) payload;
        state.pendingItem.addAll(channels);
        state.pendingItem.notifyDataSetChanged();
        TextView statusView = state.statusView;

        if (statusView != null) {
          Locale locale = Locale.US;
          int count = channels.size();
          statusView.setText(count + " CATEGORIES");
        }

        View hintView = state.searchHintView;

        if (hintView != null) {
          int visibility = 8;

          if (channels.isEmpty()) {
            visibility = 0;
          }

          hintView.setVisibility(visibility);
        }

        return;
      }
      case 2: {
        ChannelListController controller = (ChannelListController) owner;
        ListView list = (ListView) payload;
        int selectedPosition = list.getSelectedItemPosition();
        int targetPosition = position;

        // Scrolls only when the selection differs, placing the target row 60 dp below the top of
        // the list.
        if (selectedPosition != targetPosition) {
          MainActivity activity = controller.activity;
          float density = 60.0F;
          int topPadding = ProviderHelper.dpToPx(activity, density);
          list.setSelectionFromTop(targetPosition, topPadding);
        }

        return;
      }
    }
  }
}
