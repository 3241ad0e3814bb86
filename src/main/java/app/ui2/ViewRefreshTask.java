/*
 * Refresh steps for the channel list controller. Kind 0 reposts kind 1 to the UI thread, and kind
 * 1 reloads sports content when that applies. Any other kind moves focus to the list.
 */
package app.ui2;

import android.view.View;

public final class ViewRefreshTask implements Runnable {
  
  public final int kind;public final ChannelListController owner;

  public ViewRefreshTask(ChannelListController owner,int kind) {
    
    
    
    this.kind=kind;
    this.owner=owner;
  }

  @Override
  public final void run() {
    switch (kind) {case 0: {
      ChannelListController controller = owner;
    Runnable scoreUpdate = new ViewRefreshTask(controller, 1);
    controller.activity.runOnUiThread(scoreUpdate);
break;
}
case 1: {
      ChannelListController controller = owner;
    controller.clearCachedResult();
    ChannelListState state = controller.state;
    if (state.tabIndex != 1 ||
        state.viewMode != 3)
      return;
    // Continues for a sport category, or for a non-empty search text that matches the sport
    // keyword pattern. Otherwise, or when there are no visible channels, it returns.
    String query = state.searchText;
    if (SportsClassifier.SPORT_CATEGORIES.contains(query))
      ;
    else if (state.searchText == null || state.searchText.isEmpty()
        || !SportsClassifier.SPORT_KEYWORD_PATTERN.matcher(
               state.searchText)
                .find())
      return;
    if (controller.visibleChannels.isEmpty())
      return;
    if (controller.playbackController.session.player
        != null)
      state.needsRefresh = true;
    controller.activity.reloadContent();
break;
}
default:
      // Falls back to the RecyclerView itself when no child has been laid out yet.
      View view = owner.recyclerView.getChildAt(0);
      if (view != null) {
        view.requestFocus();
      } else {
        owner.recyclerView.requestFocus();
      }
break;}
  }
}
