/*
 * Repaints a view's rounded background whenever its focus changes. It takes a focused or unfocused
 * fill, stroke width and stroke colour from ThemePalette. kind selects the style and how owner is
 * cast: 0 is for a TextView row of a ChoiceAdapter whose owner is a PageController, and any other
 * value is for a view owned directly by a MainActivity. A new drawable is built on every focus
 * change.
 */
package app.ui2;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.TextView;

import app.ui.PageController;

import tv.nova.player.MainActivity;

public final class FocusBackgroundListener implements View.OnFocusChangeListener {
  public final int kind;
  public final View view;
  public final Object owner;

  public FocusBackgroundListener(Object owner, View view, int kind) {
    this.kind = kind;
    this.owner = owner;
    this.view = view;
  }

  @Override
  public final void onFocusChange(View viewAnchor, boolean isFocused) {
    View view = this.view;
    float strokeDp = 1.0F;
    GradientDrawable drawable;
    Object owner = this.owner;
    // Kind 0 uses 11 dp corners and a 2 dp stroke when focused, 1 dp otherwise. Other kinds use 22
    // dp corners and a 3 dp stroke when focused, keeping the initial 1 dp otherwise.
    switch (kind) {
      case 0: {
        ChoiceAdapter adapter = (ChoiceAdapter) owner;
        TextView textView = (TextView) view;
        int fillColor = isFocused ? ThemePalette.focusRingColor : ThemePalette.surfaceColor;
        PageController pageController = (PageController) adapter.owner;
        int cornerRadius = ProviderHelper.dpToPx((MainActivity) pageController.owner, 11.0F);
        strokeDp = isFocused ? 2.0F : 1.0F;
        int strokeWidth = ProviderHelper.dpToPx((MainActivity) pageController.owner, strokeDp);
        int strokeColor = isFocused ? ThemePalette.accentColor : ThemePalette.cardColor;
        drawable = ProviderHelper.roundedBackground(fillColor, cornerRadius, strokeWidth, strokeColor);
        textView.setBackground(drawable);
        break;
      }
      default: {
        int DEFAULT_STATE = MainActivity.DEFAULT_STATE;
        int fillColor = isFocused ? ThemePalette.focusRingColor : ThemePalette.surfaceColor;
        MainActivity activity = (MainActivity) owner;
        int cornerRadius = ProviderHelper.dpToPx(activity, 22.0F);
        int strokeWidth = ProviderHelper.dpToPx(activity, isFocused ? 3.0F : strokeDp);
        int strokeColor = isFocused ? ThemePalette.accentColor : ThemePalette.cardColor;
        drawable = ProviderHelper.roundedBackground(fillColor, cornerRadius, strokeWidth, strokeColor);
        view.setBackground(drawable);
        break;
      }
    }
  }
}
