/*
 * Holds typed references to the views of activity_end_of_lesson_completion. inflate creates the
 * layout and passes its root to bind, and bind can also take a root inflated elsewhere. bind uses
 * that root itself as completedContainer and finds the other nine views by id, in field order. The
 * first id not found stops the lookups and becomes a NullPointerException naming that resource, so
 * no binding is ever returned with a view missing.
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
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;

/**
 * Typed references for activity_end_of_lesson_completion. completedContainer is the root.
 */
public final class ActivityEndOfLessonCompletionBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final ConstraintLayout completedContainer;

  /**
   * Typed only as View, so callers must cast to reach any subclass behaviour.
   */
  @NonNull
  public final View dswPlayerLoader;

  @NonNull
  public final View continueButton;

  @NonNull
  public final View backToWorkbook;

  @NonNull
  public final TextView score;

  @NonNull
  public final TextView grammarScore;

  @NonNull
  public final TextView skillsScore;

  @NonNull
  public final ProgressBar progressBar;

  @NonNull
  public final ProgressBar grammarProgress;

  @NonNull
  public final ProgressBar skillsProgress;

  /**
   * Private, and bind is its only caller, so every argument has already been found when it runs.
   */
  private ActivityEndOfLessonCompletionBinding(@NonNull ConstraintLayout rootView, @NonNull ConstraintLayout completedContainer, @NonNull View dswPlayerLoader, @NonNull View continueButton, @NonNull View backToWorkbook, @NonNull TextView score, @NonNull TextView grammarScore, @NonNull TextView skillsScore, @NonNull ProgressBar progressBar, @NonNull ProgressBar grammarProgress, @NonNull ProgressBar skillsProgress) {
    this.rootView = rootView;
    this.completedContainer = completedContainer;
    this.dswPlayerLoader = dswPlayerLoader;
    this.continueButton = continueButton;
    this.backToWorkbook = backToWorkbook;
    this.score = score;
    this.grammarScore = grammarScore;
    this.skillsScore = skillsScore;
    this.progressBar = progressBar;
    this.grammarProgress = grammarProgress;
    this.skillsProgress = skillsProgress;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityEndOfLessonCompletionBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the inflater does not turn the root's layout_ attributes into LayoutParams;
    // the root gets its parameters only when a caller adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityEndOfLessonCompletionBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated without attaching even when attachToParent is true, so the inflater
    // returns the layout's own root rather than the parent, which is what bind expects. parent
    // must be non-null when attachToParent is true.
    View root = inflater.inflate(R.layout.activity_end_of_lesson_completion, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityEndOfLessonCompletionBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Every failed lookup breaks out of this block past the return. id still holds the id that was
    // being looked up, and the code after the block reports it.
    missingId: {
      // This cast is unchecked: a root that is not a ConstraintLayout throws ClassCastException
      // here, before any id is checked.
      ConstraintLayout completedContainer = (ConstraintLayout) rootView;

      id = R.id.dswPlayerLoader;
      View dswPlayerLoader = rootView.findViewById(id);
      if (dswPlayerLoader == null) {
        break missingId;
      }

      id = R.id.continueButton;
      View continueButton = rootView.findViewById(id);
      if (continueButton == null) {
        break missingId;
      }

      id = R.id.backToWorkbook;
      View backToWorkbook = rootView.findViewById(id);
      if (backToWorkbook == null) {
        break missingId;
      }

      id = R.id.score;
      TextView score = rootView.findViewById(id);
      if (score == null) {
        break missingId;
      }

      id = R.id.grammarScore;
      TextView grammarScore = rootView.findViewById(id);
      if (grammarScore == null) {
        break missingId;
      }

      id = R.id.skillsScore;
      TextView skillsScore = rootView.findViewById(id);
      if (skillsScore == null) {
        break missingId;
      }

      id = R.id.progressBar;
      ProgressBar progressBar = rootView.findViewById(id);
      if (progressBar == null) {
        break missingId;
      }

      id = R.id.grammarProgress;
      ProgressBar grammarProgress = rootView.findViewById(id);
      if (grammarProgress == null) {
        break missingId;
      }

      id = R.id.skillsProgress;
      ProgressBar skillsProgress = rootView.findViewById(id);
      if (skillsProgress == null) {
        break missingId;
      }

      return new ActivityEndOfLessonCompletionBinding((ConstraintLayout) rootView, completedContainer, dswPlayerLoader, continueButton, backToWorkbook, score, grammarScore, skillsScore, progressBar, grammarProgress, skillsProgress);
    }
    // For example, a missing score view yields a name of the form com.veldazo.dswplayer:id/score.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
