/*
 * Wraps secondary_view, a LinearLayout root with a header view, a view named Continue, a
 * BaseGenericView media view and a ScrollView body. Both inflate overloads end in bind. bind
 * searches for the four children in that order and throws on the first that is absent. Otherwise
 * it returns a holder with those children as public final fields.
 */
package com.veldazo.dswplayer.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;

import com.veldazo.dswplayer.R;
import com.veldazo.dswplayer.customViews.customMedia.BaseGenericView;

/**
 * Typed references for secondary_view: the "see more" header and the body it opens.
 */
public final class SecondaryViewBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final View secondaryContentHeader;

  /**
   * The capitalized field name matches the R.id.Continue resource, not usual Java field style.
   */
  @NonNull
  public final View Continue;

  @NonNull
  public final BaseGenericView secondaryMedia;

  @NonNull
  public final ScrollView secondaryContentBody;

  private SecondaryViewBinding(@NonNull LinearLayout rootView, @NonNull View secondaryContentHeader, @NonNull View Continue, @NonNull BaseGenericView secondaryMedia, @NonNull ScrollView secondaryContentBody) {
    this.rootView = rootView;
    this.secondaryContentHeader = secondaryContentHeader;
    this.Continue = Continue;
    this.secondaryMedia = secondaryMedia;
    this.secondaryContentBody = secondaryContentBody;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SecondaryViewBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates detached, with no parent LayoutParams.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SecondaryViewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies LayoutParams only, and the root is added to it below if requested. That
    // add requires parent to be non-null.
    View root = inflater.inflate(R.layout.secondary_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SecondaryViewBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    missingId: {
      // The search order is header, Continue, media, then body. Because id is set before each
      // test, a break names the first of these that is missing.
      id = R.id.secondaryContentHeader;
      View secondaryContentHeader = rootView.findViewById(id);
      if (secondaryContentHeader == null) {
        break missingId;
      }

      id = R.id.Continue;
      View Continue = rootView.findViewById(id);
      if (Continue == null) {
        break missingId;
      }

      id = R.id.secondaryMedia;
      // The typed local makes findViewById's generic return a BaseGenericView. A view with this ID
      // that is not a BaseGenericView would throw ClassCastException here.
      BaseGenericView secondaryMedia = rootView.findViewById(id);
      if (secondaryMedia == null) {
        break missingId;
      }

      id = R.id.secondaryContentBody;
      ScrollView secondaryContentBody = rootView.findViewById(id);
      if (secondaryContentBody == null) {
        break missingId;
      }

      // If the root is not a LinearLayout, this cast throws ClassCastException.
      return new SecondaryViewBinding((LinearLayout) rootView, secondaryContentHeader, Continue, secondaryMedia, secondaryContentBody);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
