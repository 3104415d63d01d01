/*
 * Collects every required view of the fragment_short_answers screen into one holder rooted at a
 * ConstraintLayout. It holds the media views, the header views, the two scroll containers, the
 * answer item view and two included layouts. Both inflate overloads end in bind, which looks up
 * each ID in a fixed order and throws on the first miss. The two included layouts are wrapped in
 * their own bindings during that pass, so a child missing inside an include fails in that
 * binding's bind before this holder is built. Callers reach the include's inner views through
 * those nested fields.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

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
import com.veldazo.dswplayer.interactions.shortAnswers.view.customView.ShortAnswerItemView;

/**
 * Typed references for fragment_short_answers. rootContainer is the root itself.
 */
public final class FragmentShortAnswersBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BaseGenericView auxiliaryImageMedia;

  @NonNull
  public final BaseGenericView auxiliaryMedia;

  @NonNull
  public final View bottomViewScroll;

  @NonNull
  public final HeaderView headerView;

  /**
   * This is a nested binding, not a View. Its getRoot is the view found under
   * R.id.inclCheckAnswerButton, and its own fields give the include's children.
   */
  @NonNull
  public final CheckAnswerButtonLayoutBinding inclCheckAnswerButton;

  /**
   * This is a nested binding like inclCheckAnswerButton; it wraps the view found under
   * R.id.inclNextButtonLayout.
   */
  @NonNull
  public final SolutionNextButtonLayoutBinding inclNextButtonLayout;

  @NonNull
  public final NestedScrollView interactionScrollView;

  @NonNull
  public final PrimaryView primaryView;

  /**
   * This is the same object as rootView, taken by a cast rather than a lookup, so it is exposed
   * publicly while rootView stays private.
   */
  @NonNull
  public final ConstraintLayout rootContainer;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final SecondaryView seeMore;

  @NonNull
  public final ShortAnswerItemView shortAnswersMultiPartView;

  @NonNull
  public final TopHeaderView unitHeaderView;

  private FragmentShortAnswersBinding(@NonNull ConstraintLayout rootView, @NonNull BaseGenericView auxiliaryImageMedia, @NonNull BaseGenericView auxiliaryMedia, @NonNull View bottomViewScroll, @NonNull HeaderView headerView, @NonNull CheckAnswerButtonLayoutBinding inclCheckAnswerButton, @NonNull SolutionNextButtonLayoutBinding inclNextButtonLayout, @NonNull NestedScrollView interactionScrollView, @NonNull PrimaryView primaryView, @NonNull ConstraintLayout rootContainer, @NonNull ScrollView scrollView, @NonNull SecondaryView seeMore, @NonNull ShortAnswerItemView shortAnswersMultiPartView, @NonNull TopHeaderView unitHeaderView) {
    this.rootView = rootView;
    this.auxiliaryImageMedia = auxiliaryImageMedia;
    this.auxiliaryMedia = auxiliaryMedia;
    this.bottomViewScroll = bottomViewScroll;
    this.headerView = headerView;
    this.inclCheckAnswerButton = inclCheckAnswerButton;
    this.inclNextButtonLayout = inclNextButtonLayout;
    this.interactionScrollView = interactionScrollView;
    this.primaryView = primaryView;
    this.rootContainer = rootContainer;
    this.scrollView = scrollView;
    this.seeMore = seeMore;
    this.shortAnswersMultiPartView = shortAnswersMultiPartView;
    this.unitHeaderView = unitHeaderView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentShortAnswersBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentShortAnswersBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent but not attaching gives the root LayoutParams for that parent. If
    // attachToParent is true, parent must be non-null because addView is called on it directly.
    View root = inflater.inflate(R.layout.fragment_short_answers, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentShortAnswersBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The lookups run alphabetically by ID. Because id is set before each search, a break reports
    // the first missing one in that order; for example, if headerView and seeMore were both
    // absent, the message would name headerView.
    missingId: {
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

      id = R.id.bottomViewScroll;
      View bottomViewScroll = rootView.findViewById(id);
      if (bottomViewScroll == null) {
        break missingId;
      }

      id = R.id.headerView;
      HeaderView headerView = rootView.findViewById(id);
      if (headerView == null) {
        break missingId;
      }

      id = R.id.inclCheckAnswerButton;
      View inclCheckAnswerButton = rootView.findViewById(id);
      if (inclCheckAnswerButton == null) {
        break missingId;
      }
      // This binds the include straight away, so the nested binding's own lookups run here and can
      // throw their own missing-view exception before later IDs in this method are checked.
      CheckAnswerButtonLayoutBinding binding_inclCheckAnswerButton = CheckAnswerButtonLayoutBinding.bind(inclCheckAnswerButton);

      id = R.id.inclNextButtonLayout;
      View inclNextButtonLayout = rootView.findViewById(id);
      if (inclNextButtonLayout == null) {
        break missingId;
      }
      SolutionNextButtonLayoutBinding binding_inclNextButtonLayout = SolutionNextButtonLayoutBinding.bind(inclNextButtonLayout);

      id = R.id.interactionScrollView;
      NestedScrollView interactionScrollView = rootView.findViewById(id);
      if (interactionScrollView == null) {
        break missingId;
      }

      id = R.id.primaryView;
      PrimaryView primaryView = rootView.findViewById(id);
      if (primaryView == null) {
        break missingId;
      }

      // There is no null check here because the root itself is this view. If the root were not a
      // ConstraintLayout, this cast would throw ClassCastException.
      ConstraintLayout rootContainer = (ConstraintLayout) rootView;

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.seeMore;
      SecondaryView seeMore = rootView.findViewById(id);
      if (seeMore == null) {
        break missingId;
      }

      id = R.id.shortAnswersMultiPartView;
      ShortAnswerItemView shortAnswersMultiPartView = rootView.findViewById(id);
      if (shortAnswersMultiPartView == null) {
        break missingId;
      }

      id = R.id.unitHeaderView;
      TopHeaderView unitHeaderView = rootView.findViewById(id);
      if (unitHeaderView == null) {
        break missingId;
      }

      // This is reached only after all twelve lookups succeed. The two include fields receive the
      // nested bindings, not the raw include views.
      return new FragmentShortAnswersBinding((ConstraintLayout) rootView, auxiliaryImageMedia, auxiliaryMedia, bottomViewScroll, headerView, binding_inclCheckAnswerButton, binding_inclNextButtonLayout, interactionScrollView, primaryView, rootContainer, scrollView, seeMore, shortAnswersMultiPartView, unitHeaderView);
    }
    // This is reached only through a break. getResourceName converts the failing int ID into its
    // resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
