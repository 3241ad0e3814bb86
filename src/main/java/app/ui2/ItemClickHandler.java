/*
 * Handles list item clicks, with kind choosing the target type. Kind 0 plays the clicked MovieItem
 * through the page's LivePlaybackController, and kind 1 selects the clicked category name on a
 * ChannelListController. Any other kind drives SeriesScreen's three-level drill-down. Each click
 * there moves one level deeper, clears that level's list, renders the loading state and queues the
 * fetch on the state's loadExecutor. At the deepest level the episode opens in the player.
 */
package app.ui2;

import android.view.View;
import android.widget.AdapterView;

import app.ui.PageController;

public final class ItemClickHandler implements AdapterView.OnItemClickListener {
  public final int kind;
  public final Object target;

  public ItemClickHandler(Object target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void onItemClick(AdapterView adapterView, View view, int i, long l) {
    switch (kind) {
      case 0: {
        PageController pageController = (PageController) target;
        Object selected = adapterView.getItemAtPosition(i);
        LivePlaybackController playbackController = (LivePlaybackController) pageController.holder;
        MovieItem stream = (MovieItem) selected;
        playbackController.play(stream);
        break;
      }
      case 1: {
        ChannelListController channelController = (ChannelListController) target;
        String categoryName = (String) adapterView.getItemAtPosition(i);
        channelController.selectCategory(categoryName);
        break;
      }
      default: {
        SeriesScreen series = (SeriesScreen) target;
        // Level 0 lists categories, level 1 lists series, level 2 lists episodes.
        if (series.level == 0) {
          // Position i indexes series.categories directly, so that list must be in the same order
          // as the adapter rows. Each entry holds the id at [0] and the display name at [1].
          String[] selectedCategory = (String[]) series.categories.get(i);
          String categoryId = selectedCategory[0];
          String categoryName = selectedCategory[1];
          // The incremented generation travels with the task, and SeriesLoadTask hands it on to
          // SeriesUpdater. This lets each click's result be told apart from the result of an
          // earlier click. render() runs before the task is queued, so the cleared list shows
          // first.
          int generation = ++series.requestGeneration;
          series.level = 1;
          series.seriesName = categoryName;
          series.series.clear();
          series.loading = true;
          series.statusText = "";
          series.render();
          ChannelListState state = series.state;
          String serviceKey = state.currentServiceKey;
          String query = state.currentQuery;
          String category = state.currentCategory;
          state.loadExecutor.execute(new SeriesLoadTask(series, serviceKey, query, category, categoryId, generation));
        } else if (series.level == 1) {
          String[] selectedSeries = (String[]) series.series.get(i);
          String seriesId = selectedSeries[0];
          String seriesName = selectedSeries[1];
          int generation = ++series.requestGeneration;
          series.level = 2;
          series.categoryName = seriesName;
          series.episodes.clear();
          series.loading = true;
          series.statusText = "";
          series.render();
          ChannelListState state = series.state;
          String serviceKey = state.currentServiceKey;
          String query = state.currentQuery;
          String category = state.currentCategory;
          state.loadExecutor.execute(new SeriesLoader(series, serviceKey, query, category, seriesId, seriesName, generation));
        } else {
          MovieItem episode = (MovieItem) series.episodes.get(i);
          series.helper.showPlayerView(episode);
        }
        break;
      }
    }
  }
}
