/*
 * Binds fragment_dnd_categorise. bind finds twelve views by id. It passes the one under
 * checkAnswerButtonLayout to CheckAnswerButtonLayoutBinding.bind and the one under
 * solutionNextButtonLayout to SolutionNextButtonLayoutBinding.bind, and the resulting binding
 * objects, not the views, become the fields. The root has no public field and is cast to
 * ConstraintLayout only in the constructor call. A missing outer id raises a NullPointerException
 * naming it; a failure inside a nested bind propagates from that call instead.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;
import com.veldazo.dswplayer.customViews.HeaderView;
import com.veldazo.dswplayer.customViews.PrimaryView;
import com.veldazo.dswplayer.customViews.SecondaryView;
import com.veldazo.dswplayer.customViews.TopHeaderView;
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView;

/**
 * Typed references for fragment_dnd_categorise; the two button rows are nested bindings.
 */
public final class FragmentDndCategoriseBinding implements ViewBinding {
  /**
   * A private root with no public alias; callers reach it through getRoot.
   */
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The capital H follows the layout id R.id.HeaderScrollView.
   */
  @NonNull
  public final ScrollView HeaderScrollView;

  @NonNull
  public final BaseGenericView auxiliaryImageMedia;

  @NonNull
  public final BaseGenericView auxiliaryMedia;

  @NonNull
  public final CoordinatorLayout bottomSheetCoordinatorLayout;

  /**
   * A nested binding rather than a view. Its children are reached through it, for example
   * checkAnswerButtonLayout.checkButtonTextView.
   */
  @NonNull
  public final CheckAnswerButtonLayoutBinding checkAnswerButtonLayout;

  @NonNull
  public final RecyclerView dndCategoriseRCView;

  @NonNull
  public final HeaderView headerView;

  @NonNull
  public final NestedScrollView interactionScrollView;

  @NonNull
  public final PrimaryView primaryView;

  @NonNull
  public final SecondaryView seeMore;

  @NonNull
  public final SolutionNextButtonLayoutBinding solutionNextButtonLayout;

  @NonNull
  public final TopHeaderView topHeaderView;

  /**
   * Private, and bind is its only caller, so it runs only after every view and nested binding has
   * been obtained.
   */
  private FragmentDndCategoriseBinding(@NonNull ConstraintLayout rootView, @NonNull ScrollView HeaderScrollView, @NonNull BaseGenericView auxiliaryImageMedia, @NonNull BaseGenericView auxiliaryMedia, @NonNull CoordinatorLayout bottomSheetCoordinatorLayout, @NonNull CheckAnswerButtonLayoutBinding checkAnswerButtonLayout, @NonNull RecyclerView dndCategoriseRCView, @NonNull HeaderView headerView, @NonNull NestedScrollView interactionScrollView, @NonNull PrimaryView primaryView, @NonNull SecondaryView seeMore, @NonNull SolutionNextButtonLayoutBinding solutionNextButtonLayout, @NonNull TopHeaderView topHeaderView) {
    this.rootView = rootView;
    this.HeaderScrollView = HeaderScrollView;
    this.auxiliaryImageMedia = auxiliaryImageMedia;
    this.auxiliaryMedia = auxiliaryMedia;
    this.bottomSheetCoordinatorLayout = bottomSheetCoordinatorLayout;
    this.checkAnswerButtonLayout = checkAnswerButtonLayout;
    this.dndCategoriseRCView = dndCategoriseRCView;
    this.headerView = headerView;
    this.interactionScrollView = interactionScrollView;
    this.primaryView = primaryView;
    this.seeMore = seeMore;
    this.solutionNextButtonLayout = solutionNextButtonLayout;
    this.topHeaderView = topHeaderView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentDndCategoriseBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentDndCategoriseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and then added, so bind receives the layout's own root.
    // parent must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_dnd_categorise, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentDndCategoriseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each break exits with id set to the lookup that failed, and the code after the block turns
    // that id into the error message.
    missingId: {
      id = R.id.HeaderScrollView;
      ScrollView HeaderScrollView = rootView.findViewById(id);
      if (HeaderScrollView == null) {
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

      id = R.id.bottomSheetCoordinatorLayout;
      CoordinatorLayout bottomSheetCoordinatorLayout = rootView.findViewById(id);
      if (bottomSheetCoordinatorLayout == null) {
        break missingId;
      }

      id = R.id.checkAnswerButtonLayout;
      // Kept as a plain View here; only its nested binding is stored.
      View checkAnswerButtonLayout = rootView.findViewById(id);
      if (checkAnswerButtonLayout == null) {
        break missingId;
      }
      // If a view is missing inside this view, this call throws its own NullPointerException
      // naming the inner id, such as checkButtonCountTextView. The outer lookups that follow never
      // run.
      CheckAnswerButtonLayoutBinding binding_checkAnswerButtonLayout = CheckAnswerButtonLayoutBinding.bind(checkAnswerButtonLayout);

      id = R.id.dndCategoriseRCView;
      RecyclerView dndCategoriseRCView = rootView.findViewById(id);
      if (dndCategoriseRCView == null) {
        break missingId;
      }

      id = R.id.headerView;
      HeaderView headerView = rootView.findViewById(id);
      if (headerView == null) {
        break missingId;
      }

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

      id = R.id.seeMore;
      SecondaryView seeMore = rootView.findViewById(id);
      if (seeMore == null) {
        break missingId;
      }

      id = R.id.solutionNextButtonLayout;
      View solutionNextButtonLayout = rootView.findViewById(id);
      if (solutionNextButtonLayout == null) {
        break missingId;
      }
      // Whatever this nested bind throws leaves the method directly, not through missingId.
      SolutionNextButtonLayoutBinding binding_solutionNextButtonLayout = SolutionNextButtonLayoutBinding.bind(solutionNextButtonLayout);

      id = R.id.topHeaderView;
      TopHeaderView topHeaderView = rootView.findViewById(id);
      if (topHeaderView == null) {
        break missingId;
      }

      // This is the only cast of the root: a root of another type throws ClassCastException here,
      // after all twelve lookups have succeeded.
      return new FragmentDndCategoriseBinding((ConstraintLayout) rootView, HeaderScrollView, auxiliaryImageMedia, auxiliaryMedia, bottomSheetCoordinatorLayout, binding_checkAnswerButtonLayout, dndCategoriseRCView, headerView, interactionScrollView, primaryView, seeMore, binding_solutionNextButtonLayout, topHeaderView);
    }
    // For example, a missing topHeaderView gives a name of the form
    // com.veldazo.dswplayer:id/topHeaderView.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
