/*
 * Binds the table-of-contents screen's views to typed fields in one pass. inflate builds the
 * activity_toc layout and hands its root to bind, which looks up each required view by id. If all
 * are found, bind returns a binding that holds them; otherwise it throws on the first missing id.
 */
package com.veldazo.dsw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dsw.R;

/**
 * Typed references for activity_toc: the level header, its progress views, Continue and the contents host.
 */
public final class ActivityTocBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final View dswTocLoadingScreen;

  @NonNull
  public final ImageView imageLevelView;

  @NonNull
  public final TextView textLevelView;

  @NonNull
  public final View tocLevelCompleted;

  @NonNull
  public final TextView textProgressStatus;

  @NonNull
  public final ProgressBar tocLevelProgressBar;

  @NonNull
  public final TextView textLevelPercentage;

  @NonNull
  public final View tocBackButton;

  @NonNull
  public final TextView textDswHeaderTitle;

  @NonNull
  public final FrameLayout tocFragmentLayout;

  /**
   * Private, so instances come only from bind, which has already checked that every view is
   * present.
   */
  private ActivityTocBinding(@NonNull ConstraintLayout rootView, @NonNull View dswTocLoadingScreen, @NonNull ImageView imageLevelView, @NonNull TextView textLevelView, @NonNull View tocLevelCompleted, @NonNull TextView textProgressStatus, @NonNull ProgressBar tocLevelProgressBar, @NonNull TextView textLevelPercentage, @NonNull View tocBackButton, @NonNull TextView textDswHeaderTitle, @NonNull FrameLayout tocFragmentLayout) {
    this.rootView = rootView;
    this.dswTocLoadingScreen = dswTocLoadingScreen;
    this.imageLevelView = imageLevelView;
    this.textLevelView = textLevelView;
    this.tocLevelCompleted = tocLevelCompleted;
    this.textProgressStatus = textProgressStatus;
    this.tocLevelProgressBar = tocLevelProgressBar;
    this.textLevelPercentage = textLevelPercentage;
    this.tocBackButton = tocBackButton;
    this.textDswHeaderTitle = textDswHeaderTitle;
    this.tocFragmentLayout = tocFragmentLayout;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, the layout_* attributes on the layout's root have nothing to resolve against
   * and are ignored.
   */
  @NonNull
  public static ActivityTocBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityTocBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // False is needed here because LayoutInflater returns the parent, not the new view, when asked
    // to attach, and bind must get the inflated root; the parent still supplies the LayoutParams.
    View root = inflater.inflate(R.layout.activity_toc, parent, false);
    // Attaching requires a non-null parent.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTocBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labelled block gives every lookup one failure path: a null result breaks out with id
    // still holding the missing view's id, and a full pass returns from inside the block.
    missingId: {
      id = R.id.dswTocLoadingScreen;
      // findViewById checks rootView itself and all its descendants, so how deep a view sits in
      // the layout does not matter.
      View dswTocLoadingScreen = rootView.findViewById(id);
      if (dswTocLoadingScreen == null) {
        break missingId;
      }

      id = R.id.imageLevelView;
      ImageView imageLevelView = rootView.findViewById(id);
      if (imageLevelView == null) {
        break missingId;
      }

      id = R.id.textLevelView;
      TextView textLevelView = rootView.findViewById(id);
      if (textLevelView == null) {
        break missingId;
      }

      id = R.id.tocLevelCompleted;
      View tocLevelCompleted = rootView.findViewById(id);
      if (tocLevelCompleted == null) {
        break missingId;
      }

      id = R.id.textProgressStatus;
      TextView textProgressStatus = rootView.findViewById(id);
      if (textProgressStatus == null) {
        break missingId;
      }

      id = R.id.tocLevelProgressBar;
      ProgressBar tocLevelProgressBar = rootView.findViewById(id);
      if (tocLevelProgressBar == null) {
        break missingId;
      }

      id = R.id.textLevelPercentage;
      TextView textLevelPercentage = rootView.findViewById(id);
      if (textLevelPercentage == null) {
        break missingId;
      }

      id = R.id.tocBackButton;
      View tocBackButton = rootView.findViewById(id);
      if (tocBackButton == null) {
        break missingId;
      }

      id = R.id.textDswHeaderTitle;
      TextView textDswHeaderTitle = rootView.findViewById(id);
      if (textDswHeaderTitle == null) {
        break missingId;
      }

      id = R.id.tocFragmentLayout;
      FrameLayout tocFragmentLayout = rootView.findViewById(id);
      if (tocFragmentLayout == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new ActivityTocBinding((ConstraintLayout) rootView, dswTocLoadingScreen, imageLevelView, textLevelView, tocLevelCompleted, textProgressStatus, tocLevelProgressBar, textLevelPercentage, tocBackButton, textDswHeaderTitle, tocFragmentLayout);
    }
    // getResourceName gives a name of the form package:id/entry, and only the first missing view
    // is ever reported.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
