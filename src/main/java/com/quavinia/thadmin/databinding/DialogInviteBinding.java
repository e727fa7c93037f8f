/*
 * Binds the invite dialog's layout to typed fields: a LinearLayout root holding two buttons, an
 * editable link field, a text view and an image view. Both inflate overloads end in bind, which
 * looks up each child by id. Only when all five are found does bind build an instance through the
 * private constructor; otherwise it throws with the missing view's resource name.
 */
package com.quavinia.thadmin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavinia.thadmin.R;

public final class DialogInviteBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final AppCompatButton copyBtn;

  @NonNull
  public final AppCompatButton doneBtn;

  @NonNull
  public final AppCompatEditText inviteLink;

  @NonNull
  public final TextView meetingNo;

  @NonNull
  public final ImageView qrImage;

  /**
   * Private, so every instance comes from bind with all five views already found.
   */
  private DialogInviteBinding(@NonNull LinearLayout rootView, @NonNull AppCompatButton copyBtn,
      @NonNull AppCompatButton doneBtn, @NonNull AppCompatEditText inviteLink,
      @NonNull TextView meetingNo, @NonNull ImageView qrImage) {
    this.rootView = rootView;
    this.copyBtn = copyBtn;
    this.doneBtn = doneBtn;
    this.inviteLink = inviteLink;
    this.meetingNo = meetingNo;
    this.qrImage = qrImage;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static DialogInviteBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root's layout_ attributes have nothing to resolve against, and nothing
    // is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogInviteBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false even when attaching lets the parent supply layout params while the call still
    // returns the inflated root, not the parent, which is what bind needs.
    View root = inflater.inflate(R.layout.dialog_invite, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogInviteBinding bind(@NonNull View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.copyBtn;
      AppCompatButton copyBtn = ViewBindings.findChildViewById(rootView, id);
      if (copyBtn == null) {
        break missingId;
      }

      id = R.id.doneBtn;
      AppCompatButton doneBtn = ViewBindings.findChildViewById(rootView, id);
      if (doneBtn == null) {
        break missingId;
      }

      id = R.id.inviteLink;
      AppCompatEditText inviteLink = ViewBindings.findChildViewById(rootView, id);
      if (inviteLink == null) {
        break missingId;
      }

      id = R.id.meetingNo;
      TextView meetingNo = ViewBindings.findChildViewById(rootView, id);
      if (meetingNo == null) {
        break missingId;
      }

      id = R.id.qrImage;
      ImageView qrImage = ViewBindings.findChildViewById(rootView, id);
      if (qrImage == null) {
        break missingId;
      }

      // The cast throws ClassCastException if the view given to bind is not a LinearLayout.
      return new DialogInviteBinding((LinearLayout) rootView, copyBtn, doneBtn, inviteLink,
          meetingNo, qrImage);
    }
    // For example, if both buttons are found but inviteLink is not, id still holds
    // R.id.inviteLink, so the message names that entry in package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
