/*
 * Binds the views of the fragment_home layout to typed final fields, so callers reach each view
 * without doing their own lookups. A binding is created by calling inflate, which calls bind,
 * which calls the private constructor. inflate builds the view tree from R.layout.fragment_home,
 * bind finds each required child by id and casts it, and the constructor stores the results. A
 * missing id stops binding with a NullPointerException that names that id, so any binding that is
 * returned has every field set. The ConstraintLayout root is kept in rootView, returned by
 * getRoot, and also published as homeRoot.
 */
package com.ixrevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrevex.app.R;
import com.ixrevex.app.ui.BeforeAfterView;

public final class FragmentHomeBinding implements ViewBinding {
  /**
   * Returned through getRoot to meet the ViewBinding contract. bind fills both this field and
   * homeRoot from casts of the same root view, so both refer to one object.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final LinearLayout actionButtons;

  @NonNull
  public final TextView arrowLeft;

  @NonNull
  public final TextView arrowRight;

  @NonNull
  public final FrameLayout beforeAfterContainer;

  @NonNull
  public final BeforeAfterView beforeAfterView;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnShare;

  @NonNull
  public final Button btnUploadFree;

  @NonNull
  public final FrameLayout contentContainer;

  @NonNull
  public final View dividerBar;

  @NonNull
  public final ProgressBar enhanceProgressBar;

  @NonNull
  public final FrameLayout enhanceProgressOverlay;

  @NonNull
  public final ConstraintLayout freeContentRoot;

  @NonNull
  public final FrameLayout handle;

  @NonNull
  public final ImageView handleIcon;

  @NonNull
  public final ConstraintLayout homeRoot;

  @NonNull
  public final FrameLayout loadingOverlay;

  @NonNull
  public final ProgressBar loadingSpinner;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView txtEnhancePercent;

  @NonNull
  public final TextView txtEnhancing;

  /**
   * Private, so instances come only from bind, which passes views it has already checked for null.
   * Many neighbouring parameters share a type, so the argument order in bind must match this list;
   * a swap would still compile and put views in the wrong fields.
   */
  private FragmentHomeBinding(@NonNull ConstraintLayout rootView,
      @NonNull LinearLayout actionButtons, @NonNull TextView arrowLeft,
      @NonNull TextView arrowRight, @NonNull FrameLayout beforeAfterContainer,
      @NonNull BeforeAfterView beforeAfterView, @NonNull Button btnReset, @NonNull Button btnSave,
      @NonNull Button btnShare, @NonNull Button btnUploadFree, @NonNull FrameLayout contentContainer,
      @NonNull View dividerBar, @NonNull ProgressBar enhanceProgressBar,
      @NonNull FrameLayout enhanceProgressOverlay, @NonNull ConstraintLayout freeContentRoot,
      @NonNull FrameLayout handle, @NonNull ImageView handleIcon, @NonNull ConstraintLayout homeRoot,
      @NonNull FrameLayout loadingOverlay, @NonNull ProgressBar loadingSpinner,
      @NonNull ImageView logo, @NonNull TextView txtEnhancePercent, @NonNull TextView txtEnhancing) {
    this.rootView = rootView;
    this.actionButtons = actionButtons;
    this.arrowLeft = arrowLeft;
    this.arrowRight = arrowRight;
    this.beforeAfterContainer = beforeAfterContainer;
    this.beforeAfterView = beforeAfterView;
    this.btnReset = btnReset;
    this.btnSave = btnSave;
    this.btnShare = btnShare;
    this.btnUploadFree = btnUploadFree;
    this.contentContainer = contentContainer;
    this.dividerBar = dividerBar;
    this.enhanceProgressBar = enhanceProgressBar;
    this.enhanceProgressOverlay = enhanceProgressOverlay;
    this.freeContentRoot = freeContentRoot;
    this.handle = handle;
    this.handleIcon = handleIcon;
    this.homeRoot = homeRoot;
    this.loadingOverlay = loadingOverlay;
    this.loadingSpinner = loadingSpinner;
    this.logo = logo;
    this.txtEnhancePercent = txtEnhancePercent;
    this.txtEnhancing = txtEnhancing;
  }

  /**
   * Narrows the ViewBinding return type to ConstraintLayout; the value is the view bind received,
   * not a child of it.
   */
  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent, so the root's own layout_ attributes produce no layout params and the
   * tree stays detached until the caller adds it somewhere.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * The inflater is always told not to attach, so it returns the layout's own root rather than
   * parent, and bind needs that root. A non-null parent still supplies the root's layout params,
   * and addView does the attaching only when asked. Passing true with a null parent throws a
   * NullPointerException at addView.
   */
  @NonNull
  public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_home, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentHomeBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Lookups run in a fixed order inside this labeled block. Each step writes the id it is about
    // to seek into id before searching, so a null result breaks out with id holding exactly that
    // view's id. The first absent view in order is the one reported: if both btnSave and logo were
    // missing, the message would name btnSave. Each result is assigned to a typed local, so a view
    // of another class at an id fails with a ClassCastException instead of the exception below.
    missingId: {
      id = R.id.actionButtons;
      LinearLayout actionButtons = ViewBindings.findChildViewById(rootView, id);
      if (actionButtons == null) {
        break missingId;
      }

      id = R.id.arrowLeft;
      TextView arrowLeft = ViewBindings.findChildViewById(rootView, id);
      if (arrowLeft == null) {
        break missingId;
      }

      id = R.id.arrowRight;
      TextView arrowRight = ViewBindings.findChildViewById(rootView, id);
      if (arrowRight == null) {
        break missingId;
      }

      id = R.id.beforeAfterContainer;
      FrameLayout beforeAfterContainer = ViewBindings.findChildViewById(rootView, id);
      if (beforeAfterContainer == null) {
        break missingId;
      }

      id = R.id.beforeAfterView;
      BeforeAfterView beforeAfterView = ViewBindings.findChildViewById(rootView, id);
      if (beforeAfterView == null) {
        break missingId;
      }

      id = R.id.btnReset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btnSave;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btnShare;
      Button btnShare = ViewBindings.findChildViewById(rootView, id);
      if (btnShare == null) {
        break missingId;
      }

      id = R.id.btnUploadFree;
      Button btnUploadFree = ViewBindings.findChildViewById(rootView, id);
      if (btnUploadFree == null) {
        break missingId;
      }

      id = R.id.contentContainer;
      FrameLayout contentContainer = ViewBindings.findChildViewById(rootView, id);
      if (contentContainer == null) {
        break missingId;
      }

      id = R.id.dividerBar;
      View dividerBar = ViewBindings.findChildViewById(rootView, id);
      if (dividerBar == null) {
        break missingId;
      }

      id = R.id.enhanceProgressBar;
      ProgressBar enhanceProgressBar = ViewBindings.findChildViewById(rootView, id);
      if (enhanceProgressBar == null) {
        break missingId;
      }

      id = R.id.enhanceProgressOverlay;
      FrameLayout enhanceProgressOverlay = ViewBindings.findChildViewById(rootView, id);
      if (enhanceProgressOverlay == null) {
        break missingId;
      }

      id = R.id.freeContentRoot;
      ConstraintLayout freeContentRoot = ViewBindings.findChildViewById(rootView, id);
      if (freeContentRoot == null) {
        break missingId;
      }

      id = R.id.handle;
      FrameLayout handle = ViewBindings.findChildViewById(rootView, id);
      if (handle == null) {
        break missingId;
      }

      id = R.id.handleIcon;
      ImageView handleIcon = ViewBindings.findChildViewById(rootView, id);
      if (handleIcon == null) {
        break missingId;
      }

      // homeRoot is not searched for: it is rootView cast to ConstraintLayout, so it can never be
      // reported missing and writes nothing to id. If the root is some other class, this cast
      // throws a ClassCastException before the remaining lookups run.
      ConstraintLayout homeRoot = (ConstraintLayout) rootView;

      id = R.id.loadingOverlay;
      FrameLayout loadingOverlay = ViewBindings.findChildViewById(rootView, id);
      if (loadingOverlay == null) {
        break missingId;
      }

      id = R.id.loadingSpinner;
      ProgressBar loadingSpinner = ViewBindings.findChildViewById(rootView, id);
      if (loadingSpinner == null) {
        break missingId;
      }

      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.txtEnhancePercent;
      TextView txtEnhancePercent = ViewBindings.findChildViewById(rootView, id);
      if (txtEnhancePercent == null) {
        break missingId;
      }

      id = R.id.txtEnhancing;
      TextView txtEnhancing = ViewBindings.findChildViewById(rootView, id);
      if (txtEnhancing == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded. rootView is cast again here for the rootView
      // field, so that field and homeRoot hold the same object.
      return new FragmentHomeBinding((ConstraintLayout) rootView, actionButtons, arrowLeft,
          arrowRight, beforeAfterContainer, beforeAfterView, btnReset, btnSave, btnShare,
          btnUploadFree, contentContainer, dividerBar, enhanceProgressBar, enhanceProgressOverlay,
          freeContentRoot, handle, handleIcon, homeRoot, loadingOverlay, loadingSpinner, logo,
          txtEnhancePercent, txtEnhancing);
    }
    // Turns the numeric id left by the failed step into its full resource name for the message.
    // The block above is left only through a break, so id here always refers to a view that was
    // not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
