/*
 * Gives typed access to the views of the essay layout, including nested bindings for the
 * check-answer and next-button rows. inflate builds the view tree and hands the root to bind. bind
 * looks up twelve ids in order and, if any lookup fails, throws with that id's resource name
 * instead of returning a partly filled object. rootContainer is not looked up: it is the root
 * itself. Callers reach everything through the public final fields after a single bind.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;
import com.veldazo.dswplayer.customViews.HeaderView;
import com.veldazo.dswplayer.customViews.PrimaryView;
import com.veldazo.dswplayer.customViews.SecondaryView;
import com.veldazo.dswplayer.customViews.TopHeaderView;
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView;

/**
 * Typed references for fragment_essay. rootContainer is the root itself.
 */
public final class FragmentEssayBinding implements ViewBinding {
  /**
   * Same object as rootContainer; kept private and exposed through getRoot to satisfy ViewBinding.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView ModelAns;

  @NonNull
  public final SecondaryView SeeMore;

  @NonNull
  public final EditText TypedText;

  @NonNull
  public final BaseGenericView auxiliaryImageMedia;

  @NonNull
  public final BaseGenericView auxiliaryMedia;

  @NonNull
  public final HeaderView headerView;

  /**
   * Wraps the included check-answer row in its own binding, built from the include's view during
   * bind rather than stored as a plain View.
   */
  @NonNull
  public final CheckAnswerButtonLayoutBinding inclCheckAnswerButton;

  @NonNull
  public final SolutionNextButtonLayoutBinding inclNextButtonLayout;

  @NonNull
  public final LinearLayout interactionScroll;

  @NonNull
  public final PrimaryView primaryView;

  /**
   * Not a child view: bind assigns the root here after casting, so this field and getRoot refer to
   * the same ConstraintLayout.
   */
  @NonNull
  public final ConstraintLayout rootContainer;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final TopHeaderView unitHeaderView;

  private FragmentEssayBinding(@NonNull ConstraintLayout rootView, @NonNull TextView ModelAns, @NonNull SecondaryView SeeMore, @NonNull EditText TypedText, @NonNull BaseGenericView auxiliaryImageMedia, @NonNull BaseGenericView auxiliaryMedia, @NonNull HeaderView headerView, @NonNull CheckAnswerButtonLayoutBinding inclCheckAnswerButton, @NonNull SolutionNextButtonLayoutBinding inclNextButtonLayout, @NonNull LinearLayout interactionScroll, @NonNull PrimaryView primaryView, @NonNull ConstraintLayout rootContainer, @NonNull ScrollView scrollView, @NonNull TopHeaderView unitHeaderView) {
    this.rootView = rootView;
    this.ModelAns = ModelAns;
    this.SeeMore = SeeMore;
    this.TypedText = TypedText;
    this.auxiliaryImageMedia = auxiliaryImageMedia;
    this.auxiliaryMedia = auxiliaryMedia;
    this.headerView = headerView;
    this.inclCheckAnswerButton = inclCheckAnswerButton;
    this.inclNextButtonLayout = inclNextButtonLayout;
    this.interactionScroll = interactionScroll;
    this.primaryView = primaryView;
    this.rootContainer = rootContainer;
    this.scrollView = scrollView;
    this.unitHeaderView = unitHeaderView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEssayBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * inflate(LayoutInflater) reaches this with a null parent and false, so the root is returned
   * detached and has no parent-derived layout params.
   */
  @NonNull
  public static FragmentEssayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent argument only supplies layout params here; the view is added to parent on the
    // next step when requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.fragment_essay, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEssayBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup stores its id in id before searching, so breaking out of this block leaves id
    // pointing at the first view that came back null.
    missingId: {
      id = R.id.ModelAns;
      TextView ModelAns = rootView.findViewById(id);
      if (ModelAns == null) {
        break missingId;
      }

      id = R.id.SeeMore;
      SecondaryView SeeMore = rootView.findViewById(id);
      if (SeeMore == null) {
        break missingId;
      }

      id = R.id.TypedText;
      EditText TypedText = rootView.findViewById(id);
      if (TypedText == null) {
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

      id = R.id.headerView;
      HeaderView headerView = rootView.findViewById(id);
      if (headerView == null) {
        break missingId;
      }

      id = R.id.inclCheckAnswerButton;
      // Looked up as a plain View because only the nested binding knows the include's inner
      // structure; its own bind then resolves the views inside it.
      View inclCheckAnswerButton = rootView.findViewById(id);
      if (inclCheckAnswerButton == null) {
        break missingId;
      }
      CheckAnswerButtonLayoutBinding binding_inclCheckAnswerButton = CheckAnswerButtonLayoutBinding.bind(inclCheckAnswerButton);

      id = R.id.inclNextButtonLayout;
      View inclNextButtonLayout = rootView.findViewById(id);
      if (inclNextButtonLayout == null) {
        break missingId;
      }
      SolutionNextButtonLayoutBinding binding_inclNextButtonLayout = SolutionNextButtonLayoutBinding.bind(inclNextButtonLayout);

      id = R.id.interactionScroll;
      LinearLayout interactionScroll = rootView.findViewById(id);
      if (interactionScroll == null) {
        break missingId;
      }

      id = R.id.primaryView;
      PrimaryView primaryView = rootView.findViewById(id);
      if (primaryView == null) {
        break missingId;
      }

      // No null check is needed because the root cannot be absent, and id is not updated here, so
      // a failure further down still reports scrollView or unitHeaderView.
      ConstraintLayout rootContainer = (ConstraintLayout) rootView;

      id = R.id.scrollView;
      ScrollView scrollView = rootView.findViewById(id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.unitHeaderView;
      TopHeaderView unitHeaderView = rootView.findViewById(id);
      if (unitHeaderView == null) {
        break missingId;
      }

      // Reached only when all twelve lookups succeeded; the root is cast again for the rootView
      // slot, giving the same instance as rootContainer.
      return new FragmentEssayBinding((ConstraintLayout) rootView, ModelAns, SeeMore, TypedText, auxiliaryImageMedia, auxiliaryMedia, headerView, binding_inclCheckAnswerButton, binding_inclNextButtonLayout, interactionScroll, primaryView, rootContainer, scrollView, unitHeaderView);
    }
    // For example, a layout lacking TypedText stops right after ModelAns and SeeMore succeed, and
    // the exception names the TypedText id; the later ids are never searched.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
