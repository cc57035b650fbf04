/*
 * Binds the views of the fragment_settings layout to typed final fields, with a ScrollView as the
 * root. inflate builds the tree and hands its root to bind. bind looks up each required child by
 * id and stops at the first absent one with a NullPointerException naming it; otherwise it passes
 * all the views to the private constructor. Unlike the home binding, no field aliases the root; it
 * is reachable only through getRoot.
 */
package com.ixrevex.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.ixrevex.app.R;

public final class FragmentSettingsBinding implements ViewBinding {
  /**
   * Typed as ScrollView and filled by casting the view given to bind. A layout whose root is
   * another class therefore fails with a ClassCastException, but only after all child lookups have
   * succeeded.
   */
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final LinearLayout aboutRow;

  @NonNull
  public final Button btnLogout;

  @NonNull
  public final CardView comingSoonBanner;

  @NonNull
  public final View divider2;

  @NonNull
  public final View divider3;

  @NonNull
  public final View divider4;

  @NonNull
  public final TextView footerText;

  @NonNull
  public final LinearLayout helpRow;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final TextView moreHeader;

  @NonNull
  public final LinearLayout privacyRow;

  @NonNull
  public final CardView profileCard;

  @NonNull
  public final TextView profileHeader;

  @NonNull
  public final TextView settingsTitle;

  @NonNull
  public final LinearLayout termsRow;

  @NonNull
  public final TextView userEmailText;

  @NonNull
  public final TextView versionText;

  /**
   * Private, so only bind can call it. divider2 to divider4, and the many TextView and
   * LinearLayout parameters, share types, so the argument order in bind must follow this list or
   * views would land in the wrong fields without any error.
   */
  private FragmentSettingsBinding(@NonNull ScrollView rootView, @NonNull LinearLayout aboutRow,
      @NonNull Button btnLogout, @NonNull CardView comingSoonBanner, @NonNull View divider2,
      @NonNull View divider3, @NonNull View divider4, @NonNull TextView footerText,
      @NonNull LinearLayout helpRow, @NonNull ImageView logo, @NonNull TextView moreHeader,
      @NonNull LinearLayout privacyRow, @NonNull CardView profileCard,
      @NonNull TextView profileHeader, @NonNull TextView settingsTitle,
      @NonNull LinearLayout termsRow, @NonNull TextView userEmailText,
      @NonNull TextView versionText) {
    this.rootView = rootView;
    this.aboutRow = aboutRow;
    this.btnLogout = btnLogout;
    this.comingSoonBanner = comingSoonBanner;
    this.divider2 = divider2;
    this.divider3 = divider3;
    this.divider4 = divider4;
    this.footerText = footerText;
    this.helpRow = helpRow;
    this.logo = logo;
    this.moreHeader = moreHeader;
    this.privacyRow = privacyRow;
    this.profileCard = profileCard;
    this.profileHeader = profileHeader;
    this.settingsTitle = settingsTitle;
    this.termsRow = termsRow;
    this.userEmailText = userEmailText;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  /**
   * Inflates without a parent, so the root's layout_ attributes yield no layout params and the
   * tree stays detached until the caller adds it.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Passes false to the inflater so that it returns the inflated ScrollView rather than parent,
   * which bind needs as its root. A non-null parent still shapes the root's layout params, and
   * addView does the attaching only when asked. Passing true with a null parent throws a
   * NullPointerException at addView.
   */
  @NonNull
  public static FragmentSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id is overwritten before each lookup, so a break leaves it on the missing view. Lookups run
    // in the listed order, so if both helpRow and versionText were absent, the message would name
    // helpRow.
    missingId: {
      id = R.id.aboutRow;
      LinearLayout aboutRow = ViewBindings.findChildViewById(rootView, id);
      if (aboutRow == null) {
        break missingId;
      }

      id = R.id.btnLogout;
      Button btnLogout = ViewBindings.findChildViewById(rootView, id);
      if (btnLogout == null) {
        break missingId;
      }

      id = R.id.comingSoonBanner;
      CardView comingSoonBanner = ViewBindings.findChildViewById(rootView, id);
      if (comingSoonBanner == null) {
        break missingId;
      }

      id = R.id.divider2;
      View divider2 = ViewBindings.findChildViewById(rootView, id);
      if (divider2 == null) {
        break missingId;
      }

      id = R.id.divider3;
      View divider3 = ViewBindings.findChildViewById(rootView, id);
      if (divider3 == null) {
        break missingId;
      }

      id = R.id.divider4;
      View divider4 = ViewBindings.findChildViewById(rootView, id);
      if (divider4 == null) {
        break missingId;
      }

      id = R.id.footerText;
      TextView footerText = ViewBindings.findChildViewById(rootView, id);
      if (footerText == null) {
        break missingId;
      }

      id = R.id.helpRow;
      LinearLayout helpRow = ViewBindings.findChildViewById(rootView, id);
      if (helpRow == null) {
        break missingId;
      }

      // The home binding also looks up R.id.logo. Each binding searches only under its own root
      // view, so the shared id does not clash.
      id = R.id.logo;
      ImageView logo = ViewBindings.findChildViewById(rootView, id);
      if (logo == null) {
        break missingId;
      }

      id = R.id.moreHeader;
      TextView moreHeader = ViewBindings.findChildViewById(rootView, id);
      if (moreHeader == null) {
        break missingId;
      }

      id = R.id.privacyRow;
      LinearLayout privacyRow = ViewBindings.findChildViewById(rootView, id);
      if (privacyRow == null) {
        break missingId;
      }

      id = R.id.profileCard;
      CardView profileCard = ViewBindings.findChildViewById(rootView, id);
      if (profileCard == null) {
        break missingId;
      }

      id = R.id.profileHeader;
      TextView profileHeader = ViewBindings.findChildViewById(rootView, id);
      if (profileHeader == null) {
        break missingId;
      }

      id = R.id.settingsTitle;
      TextView settingsTitle = ViewBindings.findChildViewById(rootView, id);
      if (settingsTitle == null) {
        break missingId;
      }

      id = R.id.termsRow;
      LinearLayout termsRow = ViewBindings.findChildViewById(rootView, id);
      if (termsRow == null) {
        break missingId;
      }

      id = R.id.userEmailText;
      TextView userEmailText = ViewBindings.findChildViewById(rootView, id);
      if (userEmailText == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // Reached only when every lookup found a view; this cast is the one place the root's class
      // is checked.
      return new FragmentSettingsBinding((ScrollView) rootView, aboutRow, btnLogout,
          comingSoonBanner, divider2, divider3, divider4, footerText, helpRow, logo, moreHeader,
          privacyRow, profileCard, profileHeader, settingsTitle, termsRow, userEmailText,
          versionText);
    }
    // Converts the id left by the failed step into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
