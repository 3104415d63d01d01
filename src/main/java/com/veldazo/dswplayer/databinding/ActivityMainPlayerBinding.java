/*
 * Gives typed access to the views of the activity_main_player layout, so callers do not have to
 * look each one up. Both inflate overloads end in bind, and a caller that already holds an
 * inflated root can call bind directly. Bind checks each required child in a fixed order and
 * builds the binding only when every one is present. If one is missing, it throws a
 * NullPointerException that names the first missing resource.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.veldazo.dswplayer.R;

public final class ActivityMainPlayerBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the same object as rootView, because bind casts the root itself instead of looking up a
   * child.
   */
  @NonNull
  public final ConstraintLayout activityContainer;

  @NonNull
  public final ConstraintLayout dswPlayerLoader;

  @NonNull
  public final ProgressBar dswPlayerLoadingBar;

  @NonNull
  public final ViewPager2 parentViewpager;

  private ActivityMainPlayerBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout activityContainer, @NonNull ConstraintLayout dswPlayerLoader,
      @NonNull ProgressBar dswPlayerLoadingBar, @NonNull ViewPager2 parentViewpager) {
    this.rootView = rootView;
    this.activityContainer = activityContainer;
    this.dswPlayerLoader = dswPlayerLoader;
    this.dswPlayerLoadingBar = dswPlayerLoadingBar;
    this.parentViewpager = parentViewpager;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainPlayerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a parent and is not attached
    // anywhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainPlayerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the inflater can build layout params for the root, and
    // attaching is done separately below. For that reason, parent must be non-null whenever
    // attachToParent is true.
    View root = inflater.inflate(R.layout.activity_main_player, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainPlayerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each lookup sets id before it calls findViewById, so a break leaves id holding the missing
    // resource. For example, if dswPlayerLoader is found but dswPlayerLoadingBar is not, the
    // exception names the dswPlayerLoadingBar resource.
    missingId: {
      // This cast does not touch id, and if the root is not a ConstraintLayout it throws
      // ClassCastException before any lookup.
      ConstraintLayout activityContainer = (ConstraintLayout) rootView;

      id = R.id.dswPlayerLoader;
      ConstraintLayout dswPlayerLoader = rootView.findViewById(id);
      if (dswPlayerLoader == null) {
        break missingId;
      }

      id = R.id.dswPlayerLoadingBar;
      ProgressBar dswPlayerLoadingBar = rootView.findViewById(id);
      if (dswPlayerLoadingBar == null) {
        break missingId;
      }

      id = R.id.parent_viewpager;
      ViewPager2 parentViewpager = rootView.findViewById(id);
      if (parentViewpager == null) {
        break missingId;
      }

      return new ActivityMainPlayerBinding((ConstraintLayout) rootView, activityContainer,
          dswPlayerLoader, dswPlayerLoadingBar, parentViewpager);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
