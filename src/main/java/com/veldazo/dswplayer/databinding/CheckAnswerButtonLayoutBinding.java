/*
 * Binds check_answer_button_layout. inflate builds the layout and hands its root to bind, which
 * finds the count text, the inner ConstraintLayout and the label text by id in that order. It
 * throws a NullPointerException naming the first id it cannot find. FragmentDndCategoriseBinding
 * calls bind directly on a view found in its own layout to fill its nested checkAnswerButtonLayout
 * field.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;

/**
 * Typed references for check_answer_button_layout. Every view is looked up by id, so it can also be bound from a screen that includes this layout.
 */
public final class CheckAnswerButtonLayoutBinding implements ViewBinding {
  /**
   * Kept as a plain View because bind never casts the root, so any container type is accepted.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final TextView checkButtonCountTextView;

  /**
   * findViewById also matches the view it is called on, so if the root carries this id, this field
   * is the root itself.
   */
  @NonNull
  public final ConstraintLayout checkButtonLayout;

  @NonNull
  public final TextView checkButtonTextView;

  private CheckAnswerButtonLayoutBinding(@NonNull View rootView, @NonNull TextView checkButtonCountTextView, @NonNull ConstraintLayout checkButtonLayout, @NonNull TextView checkButtonTextView) {
    this.rootView = rootView;
    this.checkButtonCountTextView = checkButtonCountTextView;
    this.checkButtonLayout = checkButtonLayout;
    this.checkButtonTextView = checkButtonTextView;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static CheckAnswerButtonLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static CheckAnswerButtonLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflating with attach set to false and adding afterwards keeps root as the layout's top view
    // rather than the parent.
    View root = inflater.inflate(R.layout.check_answer_button_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static CheckAnswerButtonLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      id = R.id.checkButtonCountTextView;
      TextView checkButtonCountTextView = rootView.findViewById(id);
      if (checkButtonCountTextView == null) {
        break missingId;
      }

      id = R.id.checkButtonLayout;
      ConstraintLayout checkButtonLayout = rootView.findViewById(id);
      if (checkButtonLayout == null) {
        break missingId;
      }

      id = R.id.checkButtonTextView;
      TextView checkButtonTextView = rootView.findViewById(id);
      if (checkButtonTextView == null) {
        break missingId;
      }

      // Reached only when all three lookups returned a view.
      return new CheckAnswerButtonLayoutBinding(rootView, checkButtonCountTextView, checkButtonLayout, checkButtonTextView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
