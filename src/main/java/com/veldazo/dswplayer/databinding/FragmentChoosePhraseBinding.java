/*
 * Binds fragment_choose_phrase with sixteen child references plus the root. inflate creates the
 * layout and passes its root to bind. bind looks up fifteen views by id in field order, takes
 * rootContainer from the root by a cast, and throws a NullPointerException naming the first id it
 * cannot find. Unlike FragmentDndCategoriseBinding, the check-answer area is held as a plain
 * ConstraintLayout and TextView rather than a nested binding, so callers reach it through these
 * fields directly.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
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
import com.veldazo.dswplayer.interactions.choosePhrase.view.ChoosePhraseView;

/**
 * Typed references for fragment_choose_phrase. rootContainer is the root itself.
 */
public final class FragmentChoosePhraseBinding implements ViewBinding {
  /**
   * The same object as rootContainer.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final BaseGenericView auxiliaryImageMedia;

  @NonNull
  public final BaseGenericView auxiliaryMedia;

  /**
   * Capitalised because the field name equals the layout id R.id.Solution.
   */
  @NonNull
  public final Button Solution;

  @NonNull
  public final TextView checkAnswer;

  @NonNull
  public final ConstraintLayout checkAnswerLayout;

  /**
   * ChoosePhraseView is the app's own view class. A view with this id of any other class makes
   * bind throw ClassCastException.
   */
  @NonNull
  public final ChoosePhraseView choosePhraseView;

  @NonNull
  public final TextView countNumber;

  @NonNull
  public final HeaderView headerView;

  /**
   * The layout holds two scroll containers under different ids: this NestedScrollView and the
   * ScrollView in scrollView.
   */
  @NonNull
  public final NestedScrollView nestedScroll;

  @NonNull
  public final Button next;

  @NonNull
  public final LinearLayout nextButtonLayout;

  @NonNull
  public final PrimaryView primaryView;

  @NonNull
  public final ConstraintLayout rootContainer;

  /**
   * The field name is the camel-case form of the layout id scroll_view, so searches for the id
   * must use the underscored spelling.
   */
  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final SecondaryView seeMore;

  @NonNull
  public final TopHeaderView topHeaderView;

  /**
   * Private, and bind is its only caller, so every argument has been found before it runs.
   */
  private FragmentChoosePhraseBinding(@NonNull ConstraintLayout rootView, @NonNull BaseGenericView auxiliaryImageMedia, @NonNull BaseGenericView auxiliaryMedia, @NonNull Button Solution, @NonNull TextView checkAnswer, @NonNull ConstraintLayout checkAnswerLayout, @NonNull ChoosePhraseView choosePhraseView, @NonNull TextView countNumber, @NonNull HeaderView headerView, @NonNull NestedScrollView nestedScroll, @NonNull Button next, @NonNull LinearLayout nextButtonLayout, @NonNull PrimaryView primaryView, @NonNull ConstraintLayout rootContainer, @NonNull ScrollView scrollView, @NonNull SecondaryView seeMore, @NonNull TopHeaderView topHeaderView) {
    this.rootView = rootView;
    this.auxiliaryImageMedia = auxiliaryImageMedia;
    this.auxiliaryMedia = auxiliaryMedia;
    this.Solution = Solution;
    this.checkAnswer = checkAnswer;
    this.checkAnswerLayout = checkAnswerLayout;
    this.choosePhraseView = choosePhraseView;
    this.countNumber = countNumber;
    this.headerView = headerView;
    this.nestedScroll = nestedScroll;
    this.next = next;
    this.nextButtonLayout = nextButtonLayout;
    this.primaryView = primaryView;
    this.rootContainer = rootContainer;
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
  public static FragmentChoosePhraseBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses a null parent, so the root's layout_ attributes are not applied as layout params until
    // it is added to a parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentChoosePhraseBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated with attach set to false and added with addView below, so the root
    // passed to bind is the layout's own top view.
    View root = inflater.inflate(R.layout.fragment_choose_phrase, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentChoosePhraseBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Any break leaves this block with id set to the lookup that failed.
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

      id = R.id.Solution;
      Button Solution = rootView.findViewById(id);
      if (Solution == null) {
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

      id = R.id.choosePhraseView;
      ChoosePhraseView choosePhraseView = rootView.findViewById(id);
      if (choosePhraseView == null) {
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

      id = R.id.nestedScroll;
      NestedScrollView nestedScroll = rootView.findViewById(id);
      if (nestedScroll == null) {
        break missingId;
      }

      id = R.id.next;
      Button next = rootView.findViewById(id);
      if (next == null) {
        break missingId;
      }

      id = R.id.nextButtonLayout;
      LinearLayout nextButtonLayout = rootView.findViewById(id);
      if (nextButtonLayout == null) {
        break missingId;
      }

      id = R.id.primaryView;
      PrimaryView primaryView = rootView.findViewById(id);
      if (primaryView == null) {
        break missingId;
      }

      // The root is cast only after twelve successful lookups, so a wrong root type surfaces only
      // if those views exist.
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

      // rootView is passed twice, once as the private root and once as rootContainer.
      return new FragmentChoosePhraseBinding((ConstraintLayout) rootView, auxiliaryImageMedia, auxiliaryMedia, Solution, checkAnswer, checkAnswerLayout, choosePhraseView, countNumber, headerView, nestedScroll, next, nextButtonLayout, primaryView, rootContainer, scrollView, seeMore, topHeaderView);
    }
    // getResourceName returns the package:type/entry form, for example
    // com.veldazo.dswplayer:id/seeMore when seeMore is missing.
    String missingId = rootView.getResources().getResourceName(id);
    // A missing view raises NullPointerException even though nothing was dereferenced, so callers
    // that handle layout errors must catch this type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
