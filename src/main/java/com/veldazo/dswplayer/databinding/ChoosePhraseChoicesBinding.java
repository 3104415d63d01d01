/*
 * Binds choose_phrase_choices, whose root is a single CheckedTextView. bind looks nothing up; it
 * casts the root and stores it as both rootView and answers.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;

/**
 * Typed references for choose_phrase_choices; the root is the answer itself.
 */
public final class ChoosePhraseChoicesBinding implements ViewBinding {
  @NonNull
  private final CheckedTextView rootView;

  @NonNull
  public final CheckedTextView answers;

  private ChoosePhraseChoicesBinding(@NonNull CheckedTextView rootView, @NonNull CheckedTextView answers) {
    this.rootView = rootView;
    this.answers = answers;
  }

  @Override
  @NonNull
  public CheckedTextView getRoot() {
    return rootView;
  }

  @NonNull
  public static ChoosePhraseChoicesBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ChoosePhraseChoicesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.choose_phrase_choices, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ChoosePhraseChoicesBinding bind(@NonNull View rootView) {
    // Without this check, a null root would pass the cast and produce a binding with null fields,
    // since no lookup would dereference it. Here it fails at once with the message rootView.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // A root of any other view type throws ClassCastException.
    CheckedTextView answers = (CheckedTextView) rootView;
    return new ChoosePhraseChoicesBinding((CheckedTextView) rootView, answers);
  }
}
