/*
 * Binds choose_phrase_questions, which holds a BaseGenericView, a RecyclerView and a TextView
 * under a ConstraintLayout root. bind finds customMediaInstruction, mcChoices and questions by id
 * and stops at the first one missing, throwing a NullPointerException that names it. It takes
 * parentLayout from the root by a cast.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView;

/**
 * Typed references for choose_phrase_questions. parentLayout is the root itself.
 */
public final class ChoosePhraseQuestionsBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * If the view with this id is not a BaseGenericView, the assignment in bind throws
   * ClassCastException rather than the missing-id error.
   */
  @NonNull
  public final BaseGenericView customMediaInstruction;

  @NonNull
  public final RecyclerView mcChoices;

  @NonNull
  public final ConstraintLayout parentLayout;

  @NonNull
  public final TextView questions;

  private ChoosePhraseQuestionsBinding(@NonNull ConstraintLayout rootView, @NonNull BaseGenericView customMediaInstruction, @NonNull RecyclerView mcChoices, @NonNull ConstraintLayout parentLayout, @NonNull TextView questions) {
    this.rootView = rootView;
    this.customMediaInstruction = customMediaInstruction;
    this.mcChoices = mcChoices;
    this.parentLayout = parentLayout;
    this.questions = questions;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ChoosePhraseQuestionsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChoosePhraseQuestionsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent is used for layout params and, when attachToParent is true, must be non-null for
    // addView.
    View root = inflater.inflate(R.layout.choose_phrase_questions, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChoosePhraseQuestionsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.customMediaInstruction;
      BaseGenericView customMediaInstruction = rootView.findViewById(id);
      if (customMediaInstruction == null) {
        break missingId;
      }

      id = R.id.mcChoices;
      RecyclerView mcChoices = rootView.findViewById(id);
      if (mcChoices == null) {
        break missingId;
      }

      // The cast comes after two lookups, so a root of the wrong type is reported only once
      // customMediaInstruction and mcChoices are found.
      ConstraintLayout parentLayout = (ConstraintLayout) rootView;

      id = R.id.questions;
      TextView questions = rootView.findViewById(id);
      // For example, with questions absent, id still equals R.id.questions when the block is left,
      // so the thrown message names that id.
      if (questions == null) {
        break missingId;
      }

      return new ChoosePhraseQuestionsBinding((ConstraintLayout) rootView, customMediaInstruction, mcChoices, parentLayout, questions);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
