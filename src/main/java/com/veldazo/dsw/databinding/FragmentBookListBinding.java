/*
 * Binds the book carousel layout: inflate builds fragment_book_list, and bind checks it for the
 * ViewPager2. It returns typed references, or throws naming the missing id.
 */
package com.veldazo.dsw.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewpager2.widget.ViewPager2;

import com.veldazo.dsw.R;

/**
 * Typed references for fragment_book_list. bookListLayout is the root.
 */
public final class FragmentBookListBinding implements ViewBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout bookListLayout;

  @NonNull
  public final ViewPager2 bookListViewPager;

  private FragmentBookListBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout bookListLayout, @NonNull ViewPager2 bookListViewPager) {
    this.rootView = rootView;
    this.bookListLayout = bookListLayout;
    this.bookListViewPager = bookListViewPager;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentBookListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentBookListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated without attaching, so the returned view is the layout root; a given parent only
    // supplies LayoutParams until addView attaches the root.
    View root = inflater.inflate(R.layout.fragment_book_list, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentBookListBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // There is no lookup here: the root is cast before any id is checked, so a root of another
      // type fails with ClassCastException rather than the missing-view error.
      FrameLayout bookListLayout = (FrameLayout) rootView;

      id = R.id.bookListViewPager;
      ViewPager2 bookListViewPager = rootView.findViewById(id);
      if (bookListViewPager == null) {
        break missingId;
      }

      return new FragmentBookListBinding((FrameLayout) rootView, bookListLayout, bookListViewPager);
    }
    // Reached only when the pager lookup returned null, with id still holding the pager's id.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
