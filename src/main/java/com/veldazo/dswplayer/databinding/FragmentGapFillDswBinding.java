/*
 * Binds the gap-fill layout's views to typed fields, with the next-button include wrapped in a
 * nested binding. Both inflate variants inflate the layout and pass the root to bind, which also
 * serves callers who already hold the root view. bind searches thirteen ids in a fixed order. The
 * first one not found ends the search and is reported by resource name in a NullPointerException,
 * so no instance is built with a missing view.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;
import com.veldazo.dswplayer.customViews.HeaderView;
import com.veldazo.dswplayer.customViews.PrimaryView;
import com.veldazo.dswplayer.customViews.SecondaryView;
import com.veldazo.dswplayer.customViews.TopHeaderView;
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView;
import com.veldazo.dswplayer.interactions.gapFill.view.GapFillView;

/**
 * Typed references for fragment_gap_fill_dsw; the next buttons are a nested binding.
 */
public final class FragmentGapFillDswBinding implements ViewBinding {
  /**
   * Layout root, returned by getRoot; bind casts the view it receives to ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BaseGenericView auxiliaryImageMedia;

  @NonNull
  public final BaseGenericView auxiliaryMedia;

  @NonNull
  public final TextView checkAnswer;

  @NonNull
  public final ConstraintLayout checkAnswerLayout;

  @NonNull
  public final TextView countNumber;

  @NonNull
  public final GapFillView gapFillView;

  @NonNull
  public final HeaderView headerView;

  /**
   * Built from the view with id include_next_Button_Layout by calling that layout's own bind.
   */
  @NonNull
  public final SolutionNextButtonLayoutBinding includeNextButtonLayout;

  @NonNull
  public final NestedScrollView nestedScroll;

  @NonNull
  public final PrimaryView primaryView;

  /**
   * Found by the resource id scroll_view.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final SecondaryView seeMore;

  @NonNull
  public final TopHeaderView topHeaderView;

  private FragmentGapFillDswBinding(@NonNull ConstraintLayout rootView, @NonNull BaseGenericView auxiliaryImageMedia, @NonNull BaseGenericView auxiliaryMedia, @NonNull TextView checkAnswer, @NonNull ConstraintLayout checkAnswerLayout, @NonNull TextView countNumber, @NonNull GapFillView gapFillView, @NonNull HeaderView headerView, @NonNull SolutionNextButtonLayoutBinding includeNextButtonLayout, @NonNull NestedScrollView nestedScroll, @NonNull PrimaryView primaryView, @NonNull ScrollView scrollView, @NonNull SecondaryView seeMore, @NonNull TopHeaderView topHeaderView) {
    this.rootView = rootView;
    this.auxiliaryImageMedia = auxiliaryImageMedia;
    this.auxiliaryMedia = auxiliaryMedia;
    this.checkAnswer = checkAnswer;
    this.checkAnswerLayout = checkAnswerLayout;
    this.countNumber = countNumber;
    this.gapFillView = gapFillView;
    this.headerView = headerView;
    this.includeNextButtonLayout = includeNextButtonLayout;
    this.nestedScroll = nestedScroll;
    this.primaryView = primaryView;
    this.scrollView = scrollView;
    this.seeMore = seeMore;
    this.topHeaderView = topHeaderView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentGapFillDswBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentGapFillDswBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent, if given, only shapes the layout params; adding the view is left to the explicit
    // check below, so attachToParent true requires a non-null parent.
    View root = inflater.inflate(R.layout.fragment_gap_fill_dsw, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentGapFillDswBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every lookup writes its id to id first, so after any break id names the view that was not
    // found.
    missingId: {
      id = R.id.auxiliaryImageMedia;
      // findViewById's result is assigned to a typed local, so a view with this id but another
      // class throws ClassCastException here rather than yielding null.
      BaseGenericView auxiliaryImageMedia = rootView.findViewById(id);
      if (auxiliaryImageMedia == null) {
        break missingId;
      }

      id = R.id.auxiliaryMedia;
      BaseGenericView auxiliaryMedia = rootView.findViewById(id);
      if (auxiliaryMedia == null) {
        break missingId;
      }

      id = R.id.checkAnswer;
      TextView checkAnswer = rootView.findViewById(id);
      if (checkAnswer == null) {
        break missingId;
      }

      id = R.id.checkAnswerLayout;
      ConstraintLayout checkAnswerLayout = rootView.findViewById(id);
      if (checkAnswerLayout == null) {
        break missingId;
      }

      id = R.id.countNumber;
      TextView countNumber = rootView.findViewById(id);
      if (countNumber == null) {
        break missingId;
      }

      id = R.id.gapFillView;
      GapFillView gapFillView = rootView.findViewById(id);
      if (gapFillView == null) {
        break missingId;
      }

      id = R.id.headerView;
      HeaderView headerView = rootView.findViewById(id);
      if (headerView == null) {
        break missingId;
      }

      id = R.id.include_next_Button_Layout;
      View includeNextButtonLayout = rootView.findViewById(id);
      if (includeNextButtonLayout == null) {
        break missingId;
      }
      // The include itself is checked for null before its nested binding is created, so a missing
      // include is reported under include_next_Button_Layout.
      SolutionNextButtonLayoutBinding binding_includeNextButtonLayout = SolutionNextButtonLayoutBinding.bind(includeNextButtonLayout);

      id = R.id.nestedScroll;
      NestedScrollView nestedScroll = rootView.findViewById(id);
      if (nestedScroll == null) {
        break missingId;
      }

      id = R.id.primaryView;
      PrimaryView primaryView = rootView.findViewById(id);
      if (primaryView == null) {
        break missingId;
      }

      id = R.id.scroll_view;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.seeMore;
      SecondaryView seeMore = rootView.findViewById(id);
      if (seeMore == null) {
        break missingId;
      }

      id = R.id.topHeaderView;
      TopHeaderView topHeaderView = rootView.findViewById(id);
      if (topHeaderView == null) {
        break missingId;
      }

      // The root is cast to ConstraintLayout only here, after all lookups, so a root of another
      // type passes every search and fails at this cast.
      return new FragmentGapFillDswBinding((ConstraintLayout) rootView, auxiliaryImageMedia, auxiliaryMedia, checkAnswer, checkAnswerLayout, countNumber, gapFillView, headerView, binding_includeNextButtonLayout, nestedScroll, primaryView, scrollView, seeMore, topHeaderView);
    }
    // Example: if only seeMore is absent, the eleven lookups before it succeed, id stays
    // R.id.seeMore, and topHeaderView is never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
