/*
 * Wraps one row of popup_list: a LinearLayout root with a required text TextView and a strip view.
 * inflate creates the row, and bind checks for both children in the order text, strip. It throws
 * naming the first one absent, or returns a holder whose final fields callers read.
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
 * Typed references for popup_list, one row of the jump-to-activity popup.
 */
public final class PopupListBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView text;

  @NonNull
  public final View strip;

  private PopupListBinding(@NonNull LinearLayout rootView, @NonNull TextView text, @NonNull View strip) {
    this.rootView = rootView;
    this.text = text;
    this.strip = strip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PopupListBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached row with no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PopupListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only to build LayoutParams here. The row is added to it below only when
    // requested, and that step requires a non-null parent.
    View root = inflater.inflate(R.layout.popup_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PopupListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // id is set before each search, so if both views are missing the exception names text, the
      // earlier lookup.
      id = R.id.text;
      TextView text = rootView.findViewById(id);
      if (text == null) {
        break missingId;
      }

      id = R.id.strip;
      View strip = rootView.findViewById(id);
      if (strip == null) {
        break missingId;
      }

      // If the row's root is not a LinearLayout, this cast throws ClassCastException.
      return new PopupListBinding((LinearLayout) rootView, text, strip);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
