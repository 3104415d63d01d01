/*
 * Wraps vocabulary_chip, whose root is itself a Material Chip with no child views to look up.
 * inflate builds the chip and bind only checks for null and casts, so the holder carries nothing
 * but the root.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.chip.Chip;
import com.veldazo.dswplayer.R;

/**
 * Typed reference for vocabulary_chip, whose root is the chip itself.
 */
public final class VocabularyChipBinding implements ViewBinding {
  @NonNull
  private final Chip rootView;

  private VocabularyChipBinding(@NonNull Chip rootView) {
    this.rootView = rootView;
  }

  @Override
  @NonNull
  public Chip getRoot() {
    return rootView;
  }

  @NonNull
  public static VocabularyChipBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached chip with no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VocabularyChipBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // A parent given here only shapes the chip's LayoutParams. Adding it to the parent happens
    // next and needs a non-null parent.
    View root = inflater.inflate(R.layout.vocabulary_chip, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VocabularyChipBinding bind(@NonNull View rootView) {
    // There are no child IDs to search, so this explicit check is the only null test. It names the
    // argument rather than a resource ID.
    if (rootView == null) {
      throw new NullPointerException("rootView");
    }
    // Fails with ClassCastException if the view passed in is not a Chip.
    return new VocabularyChipBinding((Chip) rootView);
  }
}
