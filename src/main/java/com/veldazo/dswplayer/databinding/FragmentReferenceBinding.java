/*
 * Finds the customTab, close and noContent children of the fragment_reference layout and keeps
 * them in final fields beside the ConstraintLayout root. Both inflate overloads build the view
 * tree and pass it to bind. bind looks up each child by ID and either returns the filled holder or
 * throws at the first ID that is absent.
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
import com.veldazo.dswplayer.customViews.CustomTabLayout;

/**
 * Typed references for fragment_reference: the reference tabs, the close button and the empty message.
 */
public final class FragmentReferenceBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final CustomTabLayout customTab;

  @NonNull
  public final View close;

  @NonNull
  public final View noContent;

  private FragmentReferenceBinding(@NonNull ConstraintLayout rootView, @NonNull CustomTabLayout customTab, @NonNull View close, @NonNull View noContent) {
    this.rootView = rootView;
    this.customTab = customTab;
    this.close = close;
    this.noContent = noContent;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentReferenceBinding inflate(@NonNull LayoutInflater inflater) {
    // Uses no parent, so the root gets no LayoutParams from a container and stays detached until
    // the caller places it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentReferenceBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // With a parent and attach set to false, the inflater builds LayoutParams suited to that
    // parent without adding the root to it. Attaching is done separately below, so parent must not
    // be null when attachToParent is true.
    View root = inflater.inflate(R.layout.fragment_reference, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentReferenceBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // Each step stores its ID in id before the null test. A break therefore leaves id holding the
    // first missing view, checked in the order customTab, close, noContent.
    missingId: {
      id = R.id.customTab;
      CustomTabLayout customTab = rootView.findViewById(id);
      if (customTab == null) {
        break missingId;
      }

      id = R.id.close;
      View close = rootView.findViewById(id);
      if (close == null) {
        break missingId;
      }

      id = R.id.noContent;
      View noContent = rootView.findViewById(id);
      if (noContent == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the layout's root is not a ConstraintLayout.
      return new FragmentReferenceBinding((ConstraintLayout) rootView, customTab, close, noContent);
    }
    // Turns the numeric ID into its resource name so the exception shows which view is missing
    // rather than a bare integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
