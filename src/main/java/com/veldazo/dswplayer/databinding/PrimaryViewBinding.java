/*
 * Wraps primary_view, a LinearLayout root holding the interactionTitle and instructions text views
 * and a verticalStrip view. inflate produces the tree and hands it to bind. bind finds the three
 * children in that order and stops at the first missing one, reporting its resource name.
 * Otherwise it returns a holder whose public final fields point at those views.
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
 * Typed references for primary_view: the interaction title, its instructions and the stage strip.
 */
public final class PrimaryViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView interactionTitle;

  @NonNull
  public final TextView instructions;

  @NonNull
  public final View verticalStrip;

  private PrimaryViewBinding(@NonNull LinearLayout rootView, @NonNull TextView interactionTitle, @NonNull TextView instructions, @NonNull View verticalStrip) {
    this.rootView = rootView;
    this.interactionTitle = interactionTitle;
    this.instructions = instructions;
    this.verticalStrip = verticalStrip;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PrimaryViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, leaving the root detached and without container LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PrimaryViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing the parent without attaching lets LayoutParams match that parent. Attaching is a
    // separate addView, so a true attachToParent needs a non-null parent.
    View root = inflater.inflate(R.layout.primary_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrimaryViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // Each lookup records its ID first, so a break names the earliest missing view. For example,
      // if instructions and verticalStrip were both absent, the message would name instructions.
      id = R.id.interactionTitle;
      TextView interactionTitle = rootView.findViewById(id);
      if (interactionTitle == null) {
        break missingId;
      }

      id = R.id.instructions;
      TextView instructions = rootView.findViewById(id);
      if (instructions == null) {
        break missingId;
      }

      id = R.id.verticalStrip;
      View verticalStrip = rootView.findViewById(id);
      if (verticalStrip == null) {
        break missingId;
      }

      // This runs only when all three views were found. If the root is not a LinearLayout, the
      // cast throws ClassCastException.
      return new PrimaryViewBinding((LinearLayout) rootView, interactionTitle, instructions, verticalStrip);
    }
    // getResourceName turns the int ID left by the break into a readable resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
