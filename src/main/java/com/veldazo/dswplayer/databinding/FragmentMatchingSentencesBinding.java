/*
 * Provides typed handles to the matching-sentences layout, where both the check-answer row and the
 * next-button row are includes wrapped in nested bindings. inflate creates the view tree and
 * delegates to bind. bind searches eleven ids under the root in sequence and throws on the first
 * absent one, naming it by resource name. An instance therefore exists only when every field can
 * be filled, and all fields are final, set once by the private constructor.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;
import com.veldazo.dswplayer.customViews.HeaderView;
import com.veldazo.dswplayer.customViews.PrimaryView;
import com.veldazo.dswplayer.customViews.SecondaryView;
import com.veldazo.dswplayer.customViews.TopHeaderView;
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView;

/**
 * Typed references for fragment_matching_sentences; the two button rows are nested bindings.
 */
public final class FragmentMatchingSentencesBinding implements ViewBinding {
  /**
   * Root view returned by getRoot; bind requires it to be a ConstraintLayout.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BaseGenericView auxiliaryImageMedia;

  @NonNull
  public final BaseGenericView auxiliaryMedia;

  @NonNull
  public final HeaderView headerView;

  /**
   * Binding for the include with id includeCheckAnswerButton; unlike the next-button include, its
   * id matches the field name.
   */
  @NonNull
  public final CheckAnswerButtonLayoutBinding includeCheckAnswerButton;

  @NonNull
  public final SolutionNextButtonLayoutBinding includeNextButtonLayout;

  @NonNull
  public final NestedScrollView interactionScrollView;

  /**
   * Only the reference is held; nothing in this class configures the list.
   */
  @NonNull
  public final RecyclerView matchingSentencesRecyclerView;

  @NonNull
  public final PrimaryView primaryView;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final SecondaryView secondaryView;

  @NonNull
  public final TopHeaderView unitHeaderView;

  /**
   * Private so that instances only come from bind, after every lookup succeeded.
   */
  private FragmentMatchingSentencesBinding(@NonNull ConstraintLayout rootView, @NonNull BaseGenericView auxiliaryImageMedia, @NonNull BaseGenericView auxiliaryMedia, @NonNull HeaderView headerView, @NonNull CheckAnswerButtonLayoutBinding includeCheckAnswerButton, @NonNull SolutionNextButtonLayoutBinding includeNextButtonLayout, @NonNull NestedScrollView interactionScrollView, @NonNull RecyclerView matchingSentencesRecyclerView, @NonNull PrimaryView primaryView, @NonNull ScrollView scrollView, @NonNull SecondaryView secondaryView, @NonNull TopHeaderView unitHeaderView) {
    this.rootView = rootView;
    this.auxiliaryImageMedia = auxiliaryImageMedia;
    this.auxiliaryMedia = auxiliaryMedia;
    this.headerView = headerView;
    this.includeCheckAnswerButton = includeCheckAnswerButton;
    this.includeNextButtonLayout = includeNextButtonLayout;
    this.interactionScrollView = interactionScrollView;
    this.matchingSentencesRecyclerView = matchingSentencesRecyclerView;
    this.primaryView = primaryView;
    this.scrollView = scrollView;
    this.secondaryView = secondaryView;
    this.unitHeaderView = unitHeaderView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentMatchingSentencesBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent and no attach, so the root comes back detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentMatchingSentencesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating against parent with attach false gives the root parent-based layout params without
    // adding it; the explicit addView below does the attaching, which fails with a
    // NullPointerException if attachToParent is true and parent is null.
    View root = inflater.inflate(R.layout.fragment_matching_sentences, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentMatchingSentencesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The label marks one exit for all failed lookups; since id is set before each search, it
    // holds the missing view's id when control leaves the block.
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

      id = R.id.includeCheckAnswerButton;
      View includeCheckAnswerButton = rootView.findViewById(id);
      if (includeCheckAnswerButton == null) {
        break missingId;
      }
      // The nested binding is created right after its include is found, before the next include is
      // searched.
      CheckAnswerButtonLayoutBinding binding_includeCheckAnswerButton = CheckAnswerButtonLayoutBinding.bind(includeCheckAnswerButton);

      id = R.id.include_next_Button_Layout;
      View includeNextButtonLayout = rootView.findViewById(id);
      if (includeNextButtonLayout == null) {
        break missingId;
      }
      // The second include is found by id include_next_Button_Layout, which is spelled differently
      // from the field it fills.
      SolutionNextButtonLayoutBinding binding_includeNextButtonLayout = SolutionNextButtonLayoutBinding.bind(includeNextButtonLayout);

      id = R.id.interactionScrollView;
      NestedScrollView interactionScrollView = rootView.findViewById(id);
      if (interactionScrollView == null) {
        break missingId;
      }

      id = R.id.matchingSentencesRecyclerView;
      RecyclerView matchingSentencesRecyclerView = rootView.findViewById(id);
      if (matchingSentencesRecyclerView == null) {
        break missingId;
      }

      id = R.id.primaryView;
      PrimaryView primaryView = rootView.findViewById(id);
      if (primaryView == null) {
        break missingId;
      }

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.secondaryView;
      SecondaryView secondaryView = rootView.findViewById(id);
      if (secondaryView == null) {
        break missingId;
      }

      id = R.id.unitHeaderView;
      TopHeaderView unitHeaderView = rootView.findViewById(id);
      if (unitHeaderView == null) {
        break missingId;
      }

      // All eleven lookups passed; the root cast here throws ClassCastException if the layout root
      // is not a ConstraintLayout.
      return new FragmentMatchingSentencesBinding((ConstraintLayout) rootView, auxiliaryImageMedia, auxiliaryMedia, headerView, binding_includeCheckAnswerButton, binding_includeNextButtonLayout, interactionScrollView, matchingSentencesRecyclerView, primaryView, scrollView, secondaryView, unitHeaderView);
    }
    // Example: if matchingSentencesRecyclerView is missing, the six lookups before it succeed and
    // the message names its id, while primaryView and later ids are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
