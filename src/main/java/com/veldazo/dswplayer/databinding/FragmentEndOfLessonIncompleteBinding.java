/*
 * Holds direct references to the views of the end-of-lesson-incomplete layout so callers can reach
 * them without repeated lookups. Both inflate overloads lead into bind, which finds each required
 * view under the root in a fixed order. bind then either builds an instance holding all of them or
 * throws, naming the first id it could not find. Every reference is final and set once in the
 * private constructor, so an instance exists only when all four views were present.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;

/**
 * Typed references for fragment_end_of_lesson_incomplete.
 */
public final class FragmentEndOfLessonIncompleteBinding implements ViewBinding {
  /**
   * The layout's top view, returned by getRoot; bind casts the view it receives to
   * ConstraintLayout, so a root of another type fails with ClassCastException there.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final RecyclerView activitiesList;

  @NonNull
  public final TextView incompleteActivites;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final View backButton;

  private FragmentEndOfLessonIncompleteBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView activitiesList, @NonNull TextView incompleteActivites, @NonNull ProgressBar progressBar, @NonNull View backButton) {
    this.rootView = rootView;
    this.activitiesList = activitiesList;
    this.incompleteActivites = incompleteActivites;
    this.progressBar = progressBar;
    this.backButton = backButton;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentEndOfLessonIncompleteBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentEndOfLessonIncompleteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent while forcing attach to false lets the inflater build layout params from
    // parent without adding the view; attaching is done by hand next, so attachToParent true with
    // a null parent ends in a NullPointerException at addView.
    View root = inflater.inflate(R.layout.fragment_end_of_lesson_incomplete, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentEndOfLessonIncompleteBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // id always holds the id of the lookup in progress, so after a break it names the view that
    // was missing.
    missingId: {
      id = R.id.activitiesList;
      RecyclerView activitiesList = rootView.findViewById(id);
      if (activitiesList == null) {
        break missingId;
      }

      id = R.id.incompleteActivites;
      TextView incompleteActivites = rootView.findViewById(id);
      if (incompleteActivites == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.backButton;
      View backButton = rootView.findViewById(id);
      if (backButton == null) {
        break missingId;
      }

      return new FragmentEndOfLessonIncompleteBinding((ConstraintLayout) rootView, activitiesList, incompleteActivites, progressBar, backButton);
    }
    // For example, if activitiesList and incompleteActivites are found but progressBar is not, the
    // break leaves id at R.id.progressBar and the message ends with its full resource name in
    // package:id/progressBar form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
