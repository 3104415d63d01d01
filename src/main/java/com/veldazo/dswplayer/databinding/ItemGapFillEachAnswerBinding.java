/*
 * Wraps item_gap_fill_each_answer, a LinearLayout root with an answerOption TextView. The root
 * itself is exposed a second time as answerOptionLayout. bind looks up only the TextView, because
 * the layout field is the root and needs no search.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;

/**
 * Typed references for item_gap_fill_each_answer. answerOptionLayout is the root itself.
 */
public final class ItemGapFillEachAnswerBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView answerOption;

  /**
   * This is the same object as the private rootView and getRoot, under a public name.
   */
  @NonNull
  public final LinearLayout answerOptionLayout;

  private ItemGapFillEachAnswerBinding(@NonNull LinearLayout rootView, @NonNull TextView answerOption, @NonNull LinearLayout answerOptionLayout) {
    this.rootView = rootView;
    this.answerOption = answerOption;
    this.answerOptionLayout = answerOptionLayout;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemGapFillEachAnswerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemGapFillEachAnswerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent without attaching gives the root LayoutParams for that parent. When
    // attachToParent is true, parent is dereferenced, so it must be non-null.
    View root = inflater.inflate(R.layout.item_gap_fill_each_answer, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemGapFillEachAnswerBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // answerOption is the only ID searched for, so it is the only name the exception can report.
      id = R.id.answerOption;
      TextView answerOption = rootView.findViewById(id);
      if (answerOption == null) {
        break missingId;
      }

      // No lookup or null check is needed because the root is this view. The cast fails with
      // ClassCastException if the root is not a LinearLayout.
      LinearLayout answerOptionLayout = (LinearLayout) rootView;

      // Passes the same root twice, once as the private rootView and once as answerOptionLayout.
      return new ItemGapFillEachAnswerBinding((LinearLayout) rootView, answerOption, answerOptionLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
