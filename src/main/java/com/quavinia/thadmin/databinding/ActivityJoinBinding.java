/*
 * Holds typed references to the views of the activity_join layout, whose root must be a
 * ScrollView. The inflate overloads build the tree and pass its root to bind. bind looks up nine
 * children by id in order, stops at the first absent one with a NullPointerException naming it,
 * and otherwise calls the private constructor. The public root field is not looked up: it is the
 * root view itself, so root and getRoot() return the same object.
 */
package com.quavinia.thadmin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavinia.thadmin.R;

public final class ActivityJoinBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final TextView clearRecent;

  @NonNull
  public final TextView errText;

  @NonNull
  public final AppCompatButton joinBtn;

  @NonNull
  public final AppCompatEditText myName;

  @NonNull
  public final LinearLayout recentBlock;

  @NonNull
  public final LinearLayout recentList;

  @NonNull
  public final AppCompatEditText roomNo;

  /**
   * The same object as the private rootView; both come from casting bind's argument, so
   * binding.root and getRoot() are interchangeable.
   */
  @NonNull
  public final ScrollView root;

  @NonNull
  public final TextView staffLogin;

  @NonNull
  public final TextView verText;

  private ActivityJoinBinding(@NonNull ScrollView rootView, @NonNull TextView clearRecent,
      @NonNull TextView errText, @NonNull AppCompatButton joinBtn,
      @NonNull AppCompatEditText myName, @NonNull LinearLayout recentBlock,
      @NonNull LinearLayout recentList, @NonNull AppCompatEditText roomNo,
      @NonNull ScrollView root, @NonNull TextView staffLogin, @NonNull TextView verText) {
    this.rootView = rootView;
    this.clearRecent = clearRecent;
    this.errText = errText;
    this.joinBtn = joinBtn;
    this.myName = myName;
    this.recentBlock = recentBlock;
    this.recentList = recentList;
    this.roomNo = roomNo;
    this.root = root;
    this.staffLogin = staffLogin;
    this.verText = verText;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityJoinBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * attachToParent true needs a non-null parent, because addView is called on it. The root is
   * added before bind runs, so it stays in parent even if bind then throws.
   */
  @NonNull
  public static ActivityJoinBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_join, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityJoinBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception below.
    int id;
    // Lookups run in declaration order; with myName and verText both absent, id still holds
    // R.id.myName when the block is left, so the message names myName.
    missingId: {
      id = R.id.clearRecent;
      TextView clearRecent = ViewBindings.findChildViewById(rootView, id);
      if (clearRecent == null) {
        break missingId;
      }

      id = R.id.errText;
      TextView errText = ViewBindings.findChildViewById(rootView, id);
      if (errText == null) {
        break missingId;
      }

      id = R.id.joinBtn;
      AppCompatButton joinBtn = ViewBindings.findChildViewById(rootView, id);
      if (joinBtn == null) {
        break missingId;
      }

      id = R.id.myName;
      AppCompatEditText myName = ViewBindings.findChildViewById(rootView, id);
      if (myName == null) {
        break missingId;
      }

      id = R.id.recentBlock;
      LinearLayout recentBlock = ViewBindings.findChildViewById(rootView, id);
      if (recentBlock == null) {
        break missingId;
      }

      id = R.id.recentList;
      LinearLayout recentList = ViewBindings.findChildViewById(rootView, id);
      if (recentList == null) {
        break missingId;
      }

      id = R.id.roomNo;
      AppCompatEditText roomNo = ViewBindings.findChildViewById(rootView, id);
      if (roomNo == null) {
        break missingId;
      }

      // The root is cast here, before the staffLogin and verText lookups, so a root that is not a
      // ScrollView fails with ClassCastException even when those later views are missing.
      ScrollView root = (ScrollView) rootView;

      id = R.id.staffLogin;
      TextView staffLogin = ViewBindings.findChildViewById(rootView, id);
      if (staffLogin == null) {
        break missingId;
      }

      id = R.id.verText;
      TextView verText = ViewBindings.findChildViewById(rootView, id);
      if (verText == null) {
        break missingId;
      }

      return new ActivityJoinBinding((ScrollView) rootView, clearRecent, errText, joinBtn, myName,
          recentBlock, recentList, roomNo, root, staffLogin, verText);
    }
    // getResourceName yields the package:id/name form, so the message ends in the failing id's
    // name, for example id/roomNo.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
