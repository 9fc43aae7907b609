/*
 * Holds typed references to the views of the activity_liveness layout: a camera preview, a guide
 * text, an image and a toolbar. The inflate overloads build the view tree and pass its root to
 * bind. bind looks each view up by id in a fixed order and builds the binding only when all four
 * are found. Otherwise it throws, naming the first id it could not find. getRoot returns the
 * ConstraintLayout that bind cast the root to.
 */
package com.web.devplugin.face.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;

import com.web.devplugin.face.R;

public final class ActivityLivenessBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final PreviewView cameraPreview;

  @NonNull
  public final TextView guide;

  @NonNull
  public final ImageView imageView;

  @NonNull
  public final Toolbar toolbar;

  private ActivityLivenessBinding(@NonNull ConstraintLayout rootView,
      @NonNull PreviewView cameraPreview, @NonNull TextView guide, @NonNull ImageView imageView,
      @NonNull Toolbar toolbar) {
    this.rootView = rootView;
    this.cameraPreview = cameraPreview;
    this.guide = guide;
    this.imageView = imageView;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLivenessBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLivenessBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The root is never attached during inflation, and parent only supplies layout parameters
    // here. Attachment happens below through addView, so attachToParent set to true needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_liveness, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLivenessBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first missing view
    int id;
    missingId: {
      id = R.id.camera_preview;
      PreviewView cameraPreview = rootView.findViewById(id);
      if (cameraPreview == null) {
        // The break skips the return and reaches the throw, while id still holds the lookup that
        // came back null.
        break missingId;
      }

      id = R.id.guide;
      TextView guide = rootView.findViewById(id);
      if (guide == null) {
        break missingId;
      }

      id = R.id.imageView;
      ImageView imageView = rootView.findViewById(id);
      if (imageView == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = rootView.findViewById(id);
      if (toolbar == null) {
        break missingId;
      }

      // The cast requires the layout root to be a ConstraintLayout; any other root type fails here
      // with a ClassCastException.
      return new ActivityLivenessBinding((ConstraintLayout) rootView, cameraPreview, guide,
          imageView, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
