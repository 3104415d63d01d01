/*
 * Gives typed access to the views of the top_header_view layout, which holds two title TextViews,
 * an ImageView, a line view and a page number TextView. Both inflate overloads end in bind, which
 * checks each child in a fixed order and builds the binding only when all of them exist. A missing
 * child produces a NullPointerException that names its resource.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;

public final class TopHeaderViewBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * The capitalized field names follow the layout ids ReviewLessonTitle and UnitLessonTitle
   * exactly.
   */
  @NonNull
  public final TextView ReviewLessonTitle;

  @NonNull
  public final TextView UnitLessonTitle;

  /**
   * The field is typed ImageView, so a view with id back of any other class fails with
   * ClassCastException during bind.
   */
  @NonNull
  public final ImageView back;

  @NonNull
  public final View line;

  @NonNull
  public final TextView pageNumber;

  private TopHeaderViewBinding(@NonNull ConstraintLayout rootView,
      @NonNull TextView ReviewLessonTitle, @NonNull TextView UnitLessonTitle,
      @NonNull ImageView back, @NonNull View line, @NonNull TextView pageNumber) {
    this.rootView = rootView;
    this.ReviewLessonTitle = ReviewLessonTitle;
    this.UnitLessonTitle = UnitLessonTitle;
    this.back = back;
    this.line = line;
    this.pageNumber = pageNumber;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TopHeaderViewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TopHeaderViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only; attachToParent with a null parent would fail at
    // addView.
    View root = inflater.inflate(R.layout.top_header_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TopHeaderViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The lookups run in this order: ReviewLessonTitle, UnitLessonTitle, back, line, page_number.
    // The first null breaks out with id still set to that lookup's resource, so later views are
    // not checked.
    missingId: {
      id = R.id.ReviewLessonTitle;
      TextView ReviewLessonTitle = rootView.findViewById(id);
      if (ReviewLessonTitle == null) {
        break missingId;
      }

      id = R.id.UnitLessonTitle;
      TextView UnitLessonTitle = rootView.findViewById(id);
      if (UnitLessonTitle == null) {
        break missingId;
      }

      id = R.id.back;
      ImageView back = rootView.findViewById(id);
      if (back == null) {
        break missingId;
      }

      id = R.id.line;
      View line = rootView.findViewById(id);
      if (line == null) {
        break missingId;
      }

      // The id is page_number even though the field is pageNumber. If this view is missing, the
      // message therefore shows the page_number resource name.
      id = R.id.page_number;
      TextView pageNumber = rootView.findViewById(id);
      if (pageNumber == null) {
        break missingId;
      }

      // No lookup is needed for the root itself. It is reached only through getRoot, since no
      // public field holds it here.
      return new TopHeaderViewBinding((ConstraintLayout) rootView, ReviewLessonTitle,
          UnitLessonTitle, back, line, pageNumber);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
