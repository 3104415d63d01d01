/*
 * Wraps item_activity_completion_status, a FrameLayout root holding one required ImageView,
 * activityImage. inflate builds the tree and bind checks that the image is present before
 * returning the holder.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;

/**
 * Typed references for item_activity_completion_status, one activity icon.
 */
public final class ItemActivityCompletionStatusBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final ImageView activityImage;

  private ItemActivityCompletionStatusBinding(@NonNull FrameLayout rootView, @NonNull ImageView activityImage) {
    this.rootView = rootView;
    this.activityImage = activityImage;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemActivityCompletionStatusBinding inflate(@NonNull LayoutInflater inflater) {
    // Builds a detached root with no parent, so no container LayoutParams are applied.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemActivityCompletionStatusBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Giving a parent without attaching lets the inflater build LayoutParams for it. An explicit
    // addView follows only when requested, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_activity_completion_status, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemActivityCompletionStatusBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // This is the only required child, so a break here always reports activityImage's resource
      // name.
      id = R.id.activityImage;
      ImageView activityImage = rootView.findViewById(id);
      if (activityImage == null) {
        break missingId;
      }

      // Casting to FrameLayout makes getRoot return that type, and it throws ClassCastException if
      // the layout's root is something else.
      return new ItemActivityCompletionStatusBinding((FrameLayout) rootView, activityImage);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
