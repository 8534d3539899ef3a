/*
 * Binds the admin screen layout to typed view references. Inflate turns the layout resource into a
 * view tree, bind looks up each required child by id, and the private constructor stores them in
 * final fields next to the ScrollView root. Callers reach the buttons, switch and log text through
 * these fields and the tree through getRoot. Bind throws if any required child is absent, so a
 * built instance holds only non-null views.
 */
package com.example.appsalon.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.example.appsalon.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;

/**
 * Instances come only from bind, since the constructor is private, so every field is filled in
 * from one view tree.
 */
public final class FragmentAdminBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton buttonAdminBack;

  @NonNull
  public final MaterialButton buttonExportAirtable;

  @NonNull
  public final MaterialButton buttonImportAirtable;

  @NonNull
  public final MaterialButton buttonSyncImages;

  @NonNull
  public final SwitchMaterial switchConnectedMode;

  @NonNull
  public final TextView textAdminLog;

  private FragmentAdminBinding(@NonNull ScrollView rootView,
      @NonNull MaterialButton buttonAdminBack, @NonNull MaterialButton buttonExportAirtable,
      @NonNull MaterialButton buttonImportAirtable, @NonNull MaterialButton buttonSyncImages,
      @NonNull SwitchMaterial switchConnectedMode, @NonNull TextView textAdminLog) {
    this.rootView = rootView;
    this.buttonAdminBack = buttonAdminBack;
    this.buttonExportAirtable = buttonExportAirtable;
    this.buttonImportAirtable = buttonImportAirtable;
    this.buttonSyncImages = buttonSyncImages;
    this.switchConnectedMode = switchConnectedMode;
    this.textAdminLog = textAdminLog;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static FragmentAdminBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is given, so the layout root gets no parent layout params, and the caller must add
    // the returned root to a container itself.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static FragmentAdminBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so the returned view is the layout's own root and not the parent,
    // which bind then casts; attachToParent true with a null parent throws a NullPointerException
    // at addView.
    View root = inflater.inflate(R.layout.fragment_admin, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static FragmentAdminBinding bind(@NonNull View rootView) {
    // Breaks out of the labeled block with the id of the first view that is missing.
    int id;
    missingId: {
      // Id is reassigned before each lookup so that, after a break, it holds the id of the view
      // that was not found.
      id = R.id.button_admin_back;
      MaterialButton buttonAdminBack = ViewBindings.findChildViewById(rootView, id);
      if (buttonAdminBack == null) {
        break missingId;
      }

      id = R.id.button_export_airtable;
      MaterialButton buttonExportAirtable = ViewBindings.findChildViewById(rootView, id);
      if (buttonExportAirtable == null) {
        break missingId;
      }

      id = R.id.button_import_airtable;
      MaterialButton buttonImportAirtable = ViewBindings.findChildViewById(rootView, id);
      if (buttonImportAirtable == null) {
        break missingId;
      }

      id = R.id.button_sync_images;
      MaterialButton buttonSyncImages = ViewBindings.findChildViewById(rootView, id);
      if (buttonSyncImages == null) {
        break missingId;
      }

      id = R.id.switch_connected_mode;
      SwitchMaterial switchConnectedMode = ViewBindings.findChildViewById(rootView, id);
      if (switchConnectedMode == null) {
        break missingId;
      }

      id = R.id.text_admin_log;
      TextView textAdminLog = ViewBindings.findChildViewById(rootView, id);
      if (textAdminLog == null) {
        break missingId;
      }

      // The cast assumes the layout root is a ScrollView; any other root type throws
      // ClassCastException here.
      return new FragmentAdminBinding((ScrollView) rootView, buttonAdminBack,
          buttonExportAirtable, buttonImportAirtable, buttonSyncImages, switchConnectedMode,
          textAdminLog);
    }
    // Turns the numeric id into its full resource name, so a missing switch gives a message ending
    // in id/switch_connected_mode.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
