/*
 * Binds fragment_common_reference, with its NestedScrollView root exposed as scrollView, plus a
 * TextView and a Material ChipGroup beneath it. bind casts the root first and then finds
 * contentText and chipGroup by id. It throws a NullPointerException naming the first one missing.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;

import com.google.android.material.chip.ChipGroup;
import com.veldazo.dswplayer.R;

/**
 * Typed references for fragment_common_reference. scrollView is the root.
 */
public final class FragmentCommonReferenceBinding implements ViewBinding {
  /**
   * The same object as scrollView.
   */
  @NonNull
  private final NestedScrollView rootView;

  @NonNull
  public final NestedScrollView scrollView;

  @NonNull
  public final TextView contentText;

  @NonNull
  public final ChipGroup chipGroup;

  private FragmentCommonReferenceBinding(@NonNull NestedScrollView rootView, @NonNull NestedScrollView scrollView, @NonNull TextView contentText, @NonNull ChipGroup chipGroup) {
    this.rootView = rootView;
    this.scrollView = scrollView;
    this.contentText = contentText;
    this.chipGroup = chipGroup;
  }

  @Override
  @NonNull
  public NestedScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentCommonReferenceBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentCommonReferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The layout is inflated unattached and added afterwards, so bind always gets the layout's own
    // root.
    View root = inflater.inflate(R.layout.fragment_common_reference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentCommonReferenceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The cast runs before any lookup, so a root of another type throws ClassCastException even
      // when contentText and chipGroup are present.
      NestedScrollView scrollView = (NestedScrollView) rootView;

      id = R.id.contentText;
      TextView contentText = rootView.findViewById(id);
      if (contentText == null) {
        break missingId;
      }

      // Reached only after contentText was found; if both views are missing, the error names
      // contentText.
      id = R.id.chipGroup;
      ChipGroup chipGroup = rootView.findViewById(id);
      if (chipGroup == null) {
        break missingId;
      }

      return new FragmentCommonReferenceBinding((NestedScrollView) rootView, scrollView, contentText, chipGroup);
    }
    // For a missing chipGroup, the name has the form com.veldazo.dswplayer:id/chipGroup.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
