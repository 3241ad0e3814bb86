/*
 * Delivers the results of channel loads on the UI side. Kind 0 finishes a search-channel load and
 * then either runs the pending search or refreshes the hint. Any other kind replaces the filtered
 * channel list and may reload sports content. Both paths drop results whose service key is no
 * longer current.
 */
package app.ui2;

import java.util.ArrayList;

public final class ChannelUpdateTask implements Runnable {
  
  public final int kind;public final ChannelListController owner;public final String serviceKey;public final ArrayList channels;

  public ChannelUpdateTask(ChannelListController owner, String serviceKey, ArrayList channels,
                           int kind) {
    this.kind=kind;
    
    this.owner=owner;this.serviceKey=serviceKey;this.channels=channels;
  }

  @Override
  public final void run() {
    switch (kind) {case 0: {
      ChannelListController controller = owner;
    // Ignore late results after the user selected another source.
    if (!serviceKey.equals(controller.state.currentServiceKey))
      return;
    
    controller.isLoading = false;
    // A null list marks the load as failed. A non-null list is appended to searchResults, not
    // swapped in.
    controller.loadFailed = (channels == null);

    if (channels != null) {
      controller.searchResults.addAll(channels);
    }

    if ("🔍 SEARCH ALL CHANNELS".equals(controller.state.searchText)
        && controller.state.tabIndex == 1) {
      if (controller.state.pendingSearch != null
          && !controller.state.pendingSearch.trim().isEmpty()) {
        controller.activity.scheduleQuery(controller.state.pendingSearch);
      } else if (controller.state.searchHintView != null) {
        controller.state.searchHintView.setText(
            controller.getStatusMessage());
      }
    }
break;
}
default: {
      ChannelListController controller = owner;
    ChannelListState state = controller.state;
    // Also skipped while a load is still running.
    if (state.isLoading || serviceKey == null
        || !serviceKey.equals(state.currentServiceKey))
      return;
    controller.categoryLoadStarted = false;
    ArrayList<MovieItem> filteredResults = controller.filteredChannels;
    filteredResults.clear();
    filteredResults.addAll(channels);
    controller.clearCachedResult();
    // Only a sport category on tab 1 triggers a reload, and needsRefresh is set only when a player
    // exists.
    if (SportsClassifier.SPORT_CATEGORIES.contains(state.searchText)
        && state.tabIndex == 1) {
      state.hasFilter = false;
      if (controller.playbackController.session.player
          != null)
        state.needsRefresh = true;
      controller.activity.reloadContent();}
break;}}
  }
}
