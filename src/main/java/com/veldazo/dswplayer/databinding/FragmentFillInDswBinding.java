/*
 * Collects typed references to the fill-in layout's views, wrapping the next-button include and
 * the word bank include in nested bindings. Construction always goes through bind, whether reached
 * from inflate or called on an existing view. bind looks up fourteen ids one after another under
 * the root and stops at the first that is absent, throwing with that id's resource name. Only a
 * complete set reaches the private constructor, so every public field is non-null once an instance
 * exists.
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
import com.veldazo.dswplayer.interactions.fillIn.view.customView.FillInCustomView;

/**
 * Typed references for fragment_fill_in_dsw; the next buttons and the word bank are nested bindings.
 */
public final class FragmentFillInDswBinding implements ViewBinding {
  /**
   * Root of the inflated layout, handed out by getRoot; it must be a ConstraintLayout or the cast
   * in bind fails.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView attemptCount;

  @NonNull
  public final BaseGenericView auxiliaryImageMedia;

  @NonNull
  public final BaseGenericView auxiliaryMedia;

  @NonNull
  public final TextView checkAnswers;

  @NonNull
  public final ConstraintLayout checkButtonLayout;

  @NonNull
  public final FillInCustomView fillInCustomView;

  @NonNull
  public final HeaderView headerView;

  /**
   * Bound from the view whose id is include_next_Button_Layout; the field name drops the
   * underscores, so a text search for one spelling will not find the other.
   */
  @NonNull
  public final SolutionNextButtonLayoutBinding includeNextButtonLayout;

  @NonNull
  public final NestedScrollView nestedScroll;

  @NonNull
  public final PrimaryView primaryView;

  /**
   * Its resource id is scroll_view, not scrollView.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final SecondaryView secondaryView;

  @NonNull
  public final TopHeaderView topHeaderView;

  /**
   * Nested binding for the word bank include, created during bind once the include's root view is
   * found.
   */
  @NonNull
  public final WordbankLayoutBinding wordbankLayout;

  private FragmentFillInDswBinding(@NonNull ConstraintLayout rootView, @NonNull TextView attemptCount, @NonNull BaseGenericView auxiliaryImageMedia, @NonNull BaseGenericView auxiliaryMedia, @NonNull TextView checkAnswers, @NonNull ConstraintLayout checkButtonLayout, @NonNull FillInCustomView fillInCustomView, @NonNull HeaderView headerView, @NonNull SolutionNextButtonLayoutBinding includeNextButtonLayout, @NonNull NestedScrollView nestedScroll, @NonNull PrimaryView primaryView, @NonNull ScrollView scrollView, @NonNull SecondaryView secondaryView, @NonNull TopHeaderView topHeaderView, @NonNull WordbankLayoutBinding wordbankLayout) {
    this.rootView = rootView;
    this.attemptCount = attemptCount;
    this.auxiliaryImageMedia = auxiliaryImageMedia;
    this.auxiliaryMedia = auxiliaryMedia;
    this.checkAnswers = checkAnswers;
    this.checkButtonLayout = checkButtonLayout;
    this.fillInCustomView = fillInCustomView;
    this.headerView = headerView;
    this.includeNextButtonLayout = includeNextButtonLayout;
    this.nestedScroll = nestedScroll;
    this.primaryView = primaryView;
    this.scrollView = scrollView;
    this.secondaryView = secondaryView;
    this.topHeaderView = topHeaderView;
    this.wordbankLayout = wordbankLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentFillInDswBinding inflate(@NonNull LayoutInflater inflater) {
    // Convenience form with no parent and no attach, so the returned root is free for the caller
    // to place.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentFillInDswBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is forced to false here so that adding the view happens in the next step; the
    // parent still supplies layout params, and attachToParent true with a null parent fails at
    // addView.
    View root = inflater.inflate(R.layout.fragment_fill_in_dsw, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentFillInDswBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block lets every failed lookup jump to one shared throw; id is overwritten
    // before each search so it always names the current view.
    missingId: {
      id = R.id.attemptCount;
      TextView attemptCount = rootView.findViewById(id);
      if (attemptCount == null) {
        break missingId;
      }

      id = R.id.auxiliaryImageMedia;
      BaseGenericView auxiliaryImageMedia = rootView.findViewById(id);
      if (auxiliaryImageMedia == null) {
        break missingId;
      }

      id = R.id.auxiliaryMedia;
      BaseGenericView auxiliaryMedia = rootView.findViewById(id);
      if (auxiliaryMedia == null) {
        break missingId;
      }

      id = R.id.checkAnswers;
      TextView checkAnswers = rootView.findViewById(id);
      if (checkAnswers == null) {
        break missingId;
      }

      id = R.id.checkButtonLayout;
      ConstraintLayout checkButtonLayout = rootView.findViewById(id);
      if (checkButtonLayout == null) {
        break missingId;
      }

      id = R.id.fillInCustomView;
      FillInCustomView fillInCustomView = rootView.findViewById(id);
      if (fillInCustomView == null) {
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
      // The nested bind runs immediately after the include is found, so whatever it does happens
      // before nestedScroll and the remaining outer ids are searched.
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

      id = R.id.secondaryView;
      SecondaryView secondaryView = rootView.findViewById(id);
      if (secondaryView == null) {
        break missingId;
      }

      id = R.id.topHeaderView;
      TopHeaderView topHeaderView = rootView.findViewById(id);
      if (topHeaderView == null) {
        break missingId;
      }

      id = R.id.wordbankLayout;
      View wordbankLayout = rootView.findViewById(id);
      if (wordbankLayout == null) {
        break missingId;
      }
      // The word bank is the last lookup, so its nested bind is the final step before the instance
      // is built.
      WordbankLayoutBinding binding_wordbankLayout = WordbankLayoutBinding.bind(wordbankLayout);

      return new FragmentFillInDswBinding((ConstraintLayout) rootView, attemptCount, auxiliaryImageMedia, auxiliaryMedia, checkAnswers, checkButtonLayout, fillInCustomView, headerView, binding_includeNextButtonLayout, nestedScroll, primaryView, scrollView, secondaryView, topHeaderView, binding_wordbankLayout);
    }
    // Example: if nestedScroll is missing, the eight lookups before it succeed, id is
    // R.id.nestedScroll at the break, and the message reads Missing required view with ID:
    // followed by that id's full resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
