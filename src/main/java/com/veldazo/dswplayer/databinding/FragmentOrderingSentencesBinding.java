/*
 * Gives typed access to the ordering-sentences layout, including nested bindings for its
 * check-answer and next-button includes. Callers inflate through either inflate overload or pass
 * an existing root to bind; both routes end in bind. bind searches eleven ids in order and throws
 * with the first missing id's resource name. rootContainer is taken from the root directly rather
 * than searched, so it always equals getRoot and never causes a missing-id failure.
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
import com.veldazo.dswplayer.interactions.orderingSentences.view.customView.OrderingSentencesItemView;

/**
 * Typed references for fragment_ordering_sentences. rootContainer is the root itself.
 */
public final class FragmentOrderingSentencesBinding implements ViewBinding {
  /**
   * Private root returned by getRoot; identical to rootContainer.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BaseGenericView auxiliaryImageMedia;

  @NonNull
  public final BaseGenericView auxiliaryMedia;

  @NonNull
  public final HeaderView headerView;

  @NonNull
  public final CheckAnswerButtonLayoutBinding inclCheckAnswerButton;

  @NonNull
  public final SolutionNextButtonLayoutBinding inclNextButtonLayout;

  @NonNull
  public final NestedScrollView interactionScrollView;

  /**
   * Typed as OrderingSentencesItemView even though its id is orderingRecyclerView; the view at
   * that id must be of that class, or the assignment in bind throws ClassCastException.
   */
  @NonNull
  public final OrderingSentencesItemView orderingRecyclerView;

  @NonNull
  public final PrimaryView primaryView;

  /**
   * Filled from the root, not from a lookup, so it refers to the same ConstraintLayout as getRoot.
   */
  @NonNull
  public final ConstraintLayout rootContainer;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final SecondaryView seeMore;

  @NonNull
  public final TopHeaderView unitHeaderView;

  private FragmentOrderingSentencesBinding(@NonNull ConstraintLayout rootView, @NonNull BaseGenericView auxiliaryImageMedia, @NonNull BaseGenericView auxiliaryMedia, @NonNull HeaderView headerView, @NonNull CheckAnswerButtonLayoutBinding inclCheckAnswerButton, @NonNull SolutionNextButtonLayoutBinding inclNextButtonLayout, @NonNull NestedScrollView interactionScrollView, @NonNull OrderingSentencesItemView orderingRecyclerView, @NonNull PrimaryView primaryView, @NonNull ConstraintLayout rootContainer, @NonNull ScrollView scrollView, @NonNull SecondaryView seeMore, @NonNull TopHeaderView unitHeaderView) {
    this.rootView = rootView;
    this.auxiliaryImageMedia = auxiliaryImageMedia;
    this.auxiliaryMedia = auxiliaryMedia;
    this.headerView = headerView;
    this.inclCheckAnswerButton = inclCheckAnswerButton;
    this.inclNextButtonLayout = inclNextButtonLayout;
    this.interactionScrollView = interactionScrollView;
    this.orderingRecyclerView = orderingRecyclerView;
    this.primaryView = primaryView;
    this.rootContainer = rootContainer;
    this.scrollView = scrollView;
    this.seeMore = seeMore;
    this.unitHeaderView = unitHeaderView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentOrderingSentencesBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent and no attach, so the root is returned unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentOrderingSentencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater gets parent only for layout params; the check below decides whether to add the
    // view, and it throws NullPointerException when attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.fragment_ordering_sentences, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentOrderingSentencesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id is reassigned before every search, so any break leaves it holding the id that was not
    // found.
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
      // Wraps the include in its nested binding straight after the include's null check, before
      // the next include is searched.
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

      id = R.id.orderingRecyclerView;
      OrderingSentencesItemView orderingRecyclerView = rootView.findViewById(id);
      if (orderingRecyclerView == null) {
        break missingId;
      }

      id = R.id.primaryView;
      PrimaryView primaryView = rootView.findViewById(id);
      if (primaryView == null) {
        break missingId;
      }

      // Cast without a null check since the root is given; a root that is not a ConstraintLayout
      // throws ClassCastException here, before scrollView is searched.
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

      id = R.id.unitHeaderView;
      TopHeaderView unitHeaderView = rootView.findViewById(id);
      if (unitHeaderView == null) {
        break missingId;
      }

      // Both the rootView and rootContainer slots receive the same object.
      return new FragmentOrderingSentencesBinding((ConstraintLayout) rootView, auxiliaryImageMedia, auxiliaryMedia, headerView, binding_inclCheckAnswerButton, binding_inclNextButtonLayout, interactionScrollView, orderingRecyclerView, primaryView, rootContainer, scrollView, seeMore, unitHeaderView);
    }
    // Example: a layout without seeMore passes the nine lookups before it, breaks with id set to
    // R.id.seeMore, and never searches unitHeaderView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
