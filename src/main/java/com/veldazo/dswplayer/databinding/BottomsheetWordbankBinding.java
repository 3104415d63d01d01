/*
 * Gives typed access to the views of the bottomsheet_wordbank layout. The inflate overloads
 * inflate that layout and pass the root to bind. Bind requires the line view and the
 * wordbankRecyclerView to exist under the root, and it throws a NullPointerException that names
 * the first one it fails to find.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;

public final class BottomsheetWordbankBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  /**
   * Holds the same object as rootView, because bind takes it by casting the root rather than by
   * lookup.
   */
  @NonNull
  public final ConstraintLayout bottomSheetLayout;

  @NonNull
  public final View line;

  @NonNull
  public final RecyclerView wordbankRecyclerView;

  private BottomsheetWordbankBinding(@NonNull ConstraintLayout rootView,
      @NonNull ConstraintLayout bottomSheetLayout, @NonNull View line,
      @NonNull RecyclerView wordbankRecyclerView) {
    this.rootView = rootView;
    this.bottomSheetLayout = bottomSheetLayout;
    this.line = line;
    this.wordbankRecyclerView = wordbankRecyclerView;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static BottomsheetWordbankBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static BottomsheetWordbankBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent here only supplies layout params. Attaching happens through addView, which
    // needs a non-null parent whenever attachToParent is true.
    View root = inflater.inflate(R.layout.bottomsheet_wordbank, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BottomsheetWordbankBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The lookups run in order, line first and then wordbankRecyclerView. A break keeps id set to
    // the lookup that returned null, so only the first missing view is reported.
    missingId: {
      ConstraintLayout bottomSheetLayout = (ConstraintLayout) rootView;

      id = R.id.line;
      // findViewById searches only the root and its descendants, so this line id cannot match a
      // view with the same id that lives outside this root.
      View line = rootView.findViewById(id);
      if (line == null) {
        break missingId;
      }

      id = R.id.wordbankRecyclerView;
      RecyclerView wordbankRecyclerView = rootView.findViewById(id);
      if (wordbankRecyclerView == null) {
        break missingId;
      }

      return new BottomsheetWordbankBinding((ConstraintLayout) rootView, bottomSheetLayout, line,
          wordbankRecyclerView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
