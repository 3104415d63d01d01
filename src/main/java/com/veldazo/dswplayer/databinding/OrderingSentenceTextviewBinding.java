/*
 * Wraps ordering_sentence_textview, a FrameLayout root with one required TextView named questions.
 * Both inflate overloads feed bind, which either returns the holder or throws naming the missing
 * ID.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;

/**
 * Typed references for ordering_sentence_textview.
 */
public final class OrderingSentenceTextviewBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView questions;

  private OrderingSentenceTextviewBinding(@NonNull FrameLayout rootView, @NonNull TextView questions) {
    this.rootView = rootView;
    this.questions = questions;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static OrderingSentenceTextviewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, without LayoutParams from any parent.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static OrderingSentenceTextviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a parent and no attachment, the inflater only uses the parent for LayoutParams. Any
    // attaching happens next and needs parent to be non-null.
    View root = inflater.inflate(R.layout.ordering_sentence_textview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static OrderingSentenceTextviewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // This is the single lookup, so a break always means questions was not found.
      id = R.id.questions;
      TextView questions = rootView.findViewById(id);
      if (questions == null) {
        break missingId;
      }

      // If the root of ordering_sentence_textview is not a FrameLayout, this cast throws
      // ClassCastException.
      return new OrderingSentenceTextviewBinding((FrameLayout) rootView, questions);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
