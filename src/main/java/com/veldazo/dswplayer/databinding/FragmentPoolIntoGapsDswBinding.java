/*
 * Gives typed access to the views of the fragment_pool_into_gaps_dsw layout, including a nested
 * SolutionNextButtonLayoutBinding for the included button row. The inflate overloads inflate the
 * layout and pass its root to bind. Bind looks up each required view in a fixed order, hands the
 * included row to that binding's own bind, and builds this binding only when every step succeeds.
 * The first view that is missing ends the search with a NullPointerException naming that view's
 * resource.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;
import com.veldazo.dswplayer.customViews.HeaderView;
import com.veldazo.dswplayer.customViews.PrimaryView;
import com.veldazo.dswplayer.customViews.SecondaryView;
import com.veldazo.dswplayer.customViews.TopHeaderView;
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView;
import com.veldazo.dswplayer.interactions.dnd.poolIntoGaps.view.DnDPoolIntoGapsView;

public final class FragmentPoolIntoGapsDswBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BaseGenericView auxiliaryImageMedia;

  @NonNull
  public final BaseGenericView auxiliaryMedia;

  @NonNull
  public final CoordinatorLayout bottomSheetCoordinatorLayout;

  @NonNull
  public final TextView checkAnswer;

  @NonNull
  public final ConstraintLayout checkAnswerLayout;

  @NonNull
  public final TextView countNumber;

  @NonNull
  public final HeaderView headerView;

  /**
   * This field is a binding, not a view: the row's buttons are reached through its fields, and the
   * row's root through its getRoot.
   */
  @NonNull
  public final SolutionNextButtonLayoutBinding includeNextButtonLayout;

  @NonNull
  public final NestedScrollView nestedScroll;

  @NonNull
  public final DnDPoolIntoGapsView poolIntoGapsView;

  @NonNull
  public final PrimaryView primaryView;

  /**
   * Holds the same object as rootView, because bind casts the root instead of looking it up.
   */
  @NonNull
  public final ConstraintLayout rootContainer;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final SecondaryView seeMore;

  @NonNull
  public final TopHeaderView topHeaderView;

  @NonNull
  public final LinearLayout wordBankAndNextLayout;

  /**
   * Several parameters share a type, such as the two BaseGenericView, the two TextView and the
   * ConstraintLayout values. A swapped argument in the call from bind would still compile, so the
   * order there must match this list.
   */
  private FragmentPoolIntoGapsDswBinding(@NonNull ConstraintLayout rootView,
      @NonNull BaseGenericView auxiliaryImageMedia, @NonNull BaseGenericView auxiliaryMedia,
      @NonNull CoordinatorLayout bottomSheetCoordinatorLayout, @NonNull TextView checkAnswer,
      @NonNull ConstraintLayout checkAnswerLayout, @NonNull TextView countNumber,
      @NonNull HeaderView headerView,
      @NonNull SolutionNextButtonLayoutBinding includeNextButtonLayout,
      @NonNull NestedScrollView nestedScroll, @NonNull DnDPoolIntoGapsView poolIntoGapsView,
      @NonNull PrimaryView primaryView, @NonNull ConstraintLayout rootContainer,
      @NonNull ScrollView scrollView, @NonNull SecondaryView seeMore,
      @NonNull TopHeaderView topHeaderView, @NonNull LinearLayout wordBankAndNextLayout) {
    this.rootView = rootView;
    this.auxiliaryImageMedia = auxiliaryImageMedia;
    this.auxiliaryMedia = auxiliaryMedia;
    this.bottomSheetCoordinatorLayout = bottomSheetCoordinatorLayout;
    this.checkAnswer = checkAnswer;
    this.checkAnswerLayout = checkAnswerLayout;
    this.countNumber = countNumber;
    this.headerView = headerView;
    this.includeNextButtonLayout = includeNextButtonLayout;
    this.nestedScroll = nestedScroll;
    this.poolIntoGapsView = poolIntoGapsView;
    this.primaryView = primaryView;
    this.rootContainer = rootContainer;
    this.scrollView = scrollView;
    this.seeMore = seeMore;
    this.topHeaderView = topHeaderView;
    this.wordBankAndNextLayout = wordBankAndNextLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentPoolIntoGapsDswBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentPoolIntoGapsDswBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attaching happens below and needs a non-null parent
    // when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_pool_into_gaps_dsw, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentPoolIntoGapsDswBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Before each lookup, id is set to the resource being sought. For example, if the views up to
    // checkAnswer are found but checkAnswerLayout is not, the break leaves id at checkAnswerLayout
    // and the message names that resource.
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

      id = R.id.bottomSheetCoordinatorLayout;
      CoordinatorLayout bottomSheetCoordinatorLayout = rootView.findViewById(id);
      if (bottomSheetCoordinatorLayout == null) {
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

      id = R.id.headerView;
      HeaderView headerView = rootView.findViewById(id);
      if (headerView == null) {
        break missingId;
      }

      id = R.id.include_next_Button_Layout;
      // The included row is found as a plain View so that the nested binding can check its own
      // children.
      View includeNextButtonLayout = rootView.findViewById(id);
      if (includeNextButtonLayout == null) {
        break missingId;
      }
      // The nested bind runs its own checks. A missing nextButton or solutionButton inside the row
      // throws from there, naming that view, before any later lookup here runs. The row's root
      // must also be a LinearLayout.
      SolutionNextButtonLayoutBinding binding_includeNextButtonLayout = SolutionNextButtonLayoutBinding.bind(includeNextButtonLayout);

      id = R.id.nestedScroll;
      NestedScrollView nestedScroll = rootView.findViewById(id);
      if (nestedScroll == null) {
        break missingId;
      }

      id = R.id.pool_into_gaps_view;
      DnDPoolIntoGapsView poolIntoGapsView = rootView.findViewById(id);
      if (poolIntoGapsView == null) {
        break missingId;
      }

      id = R.id.primaryView;
      PrimaryView primaryView = rootView.findViewById(id);
      if (primaryView == null) {
        break missingId;
      }

      // This cast leaves id unchanged. If the root is not a ConstraintLayout, it throws
      // ClassCastException instead of the missing-view exception, and only after the earlier
      // lookups have succeeded.
      ConstraintLayout rootContainer = (ConstraintLayout) rootView;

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

      id = R.id.wordBankAndNextLayout;
      LinearLayout wordBankAndNextLayout = rootView.findViewById(id);
      if (wordBankAndNextLayout == null) {
        break missingId;
      }

      // The root goes in twice, once as rootView and once as rootContainer, so getRoot and
      // rootContainer return the same object.
      return new FragmentPoolIntoGapsDswBinding((ConstraintLayout) rootView, auxiliaryImageMedia,
          auxiliaryMedia, bottomSheetCoordinatorLayout, checkAnswer, checkAnswerLayout, countNumber,
          headerView, binding_includeNextButtonLayout, nestedScroll, poolIntoGapsView, primaryView,
          rootContainer, scrollView, seeMore, topHeaderView, wordBankAndNextLayout);
    }
    // The numeric id is turned into its full resource name, so the message names the layout id
    // rather than a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
