/*
 * Gives typed access to the views of the wordbank_layout layout. The inflate overloads inflate the
 * layout and pass the root to bind. Bind requires control_background and recyclerView under the
 * root, and it throws a NullPointerException naming the first one it cannot find.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;
import com.veldazo.dswplayer.customViews.WordbankBottomView;

public final class WordbankLayoutBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the same object as rootView, because bind casts the root instead of looking it up.
   */
  @NonNull
  public final ConstraintLayout bottomSheet;

  @NonNull
  public final View controlBackground;

  /**
   * Although it is named recyclerView, this field is typed WordbankBottomView. findViewById infers
   * that type at the call in bind, so a view with this id of another class throws
   * ClassCastException there.
   */
  @NonNull
  public final WordbankBottomView recyclerView;

  private WordbankLayoutBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomSheet, @NonNull View controlBackground,
      @NonNull WordbankBottomView recyclerView) {
    this.rootView = rootView;
    this.bottomSheet = bottomSheet;
    this.controlBackground = controlBackground;
    this.recyclerView = recyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static WordbankLayoutBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static WordbankLayoutBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only, and attaching needs a non-null parent when
    // attachToParent is true.
    View root = inflater.inflate(R.layout.wordbank_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static WordbankLayoutBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The root cast comes first and leaves id unset. After it, control_background and then
    // recyclerView are looked up, and each lookup sets id so a break reports that resource.
    missingId: {
      ConstraintLayout bottomSheet = (ConstraintLayout) rootView;

      id = R.id.control_background;
      View controlBackground = rootView.findViewById(id);
      if (controlBackground == null) {
        break missingId;
      }

      id = R.id.recyclerView;
      WordbankBottomView recyclerView = rootView.findViewById(id);
      if (recyclerView == null) {
        break missingId;
      }

      // The root goes in as both rootView and bottomSheet, so getRoot and bottomSheet return the
      // same object.
      return new WordbankLayoutBinding((ConstraintLayout) rootView, bottomSheet, controlBackground,
          recyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
