/*
 * Gives typed access to the views of the solution_next_button_layout row, which holds two buttons.
 * It is used on its own through inflate, and it is also bound to an included copy of the row from
 * FragmentPoolIntoGapsDswBinding.bind. Bind requires both buttons and a LinearLayout root, and it
 * reports the first missing button by resource name.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;

public final class SolutionNextButtonLayoutBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final Button nextButton;

  /**
   * Holds the same object as rootView, because it comes from casting the root.
   */
  @NonNull
  public final LinearLayout nextButtonLayout;

  @NonNull
  public final Button solutionButton;

  private SolutionNextButtonLayoutBinding(@NonNull LinearLayout rootView,
      @NonNull Button nextButton, @NonNull LinearLayout nextButtonLayout,
      @NonNull Button solutionButton) {
    this.rootView = rootView;
    this.nextButton = nextButton;
    this.nextButtonLayout = nextButtonLayout;
    this.solutionButton = solutionButton;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SolutionNextButtonLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SolutionNextButtonLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only, and attaching needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.solution_next_button_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SolutionNextButtonLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The order is fixed: nextButton, then the root cast, then solutionButton. If nextButton is
    // missing, the exception names it before the root's type is ever checked.
    missingId: {
      id = R.id.nextButton;
      Button nextButton = rootView.findViewById(id);
      if (nextButton == null) {
        break missingId;
      }

      // This cast leaves id unchanged, and a root that is not a LinearLayout fails with
      // ClassCastException rather than a missing-view message.
      LinearLayout nextButtonLayout = (LinearLayout) rootView;

      id = R.id.solutionButton;
      Button solutionButton = rootView.findViewById(id);
      if (solutionButton == null) {
        break missingId;
      }

      return new SolutionNextButtonLayoutBinding((LinearLayout) rootView, nextButton,
          nextButtonLayout, solutionButton);
    }
    // When this runs for an included row, the exception comes out of the enclosing binding's bind,
    // so the message there names this row's button.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
