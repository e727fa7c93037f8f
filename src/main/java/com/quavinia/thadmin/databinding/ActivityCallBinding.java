/*
 * Holds typed references to the views of the activity_call layout, so callers reach them as fields
 * instead of repeated id lookups. Either inflate overload builds the view tree from
 * R.layout.activity_call and hands its root to bind. bind looks up each required child by id in a
 * fixed order and only then calls the private constructor. If any child is absent, bind stops at
 * the first one and throws a NullPointerException naming that id, so a returned binding always has
 * all thirty-four child fields set. The root itself must be a FrameLayout, because bind casts it.
 */
package com.quavinia.thadmin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.card.MaterialCardView;
import com.quavinia.thadmin.R;

import org.webrtc.SurfaceViewRenderer;

/**
 * Implements ViewBinding, whose one method here is getRoot. Every field is final and assigned once
 * in the constructor, so a binding keeps pointing at the same view instances for its whole
 * lifetime, even if callers later move or remove those views.
 */
public final class ActivityCallBinding implements ViewBinding {
  /**
   * The outermost view of the inflated layout, kept private and exposed only through getRoot; it
   * is the same object bind received, cast to FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView banner;

  @NonNull
  public final LinearLayout btnCam;

  @NonNull
  public final LinearLayout btnFlip;

  @NonNull
  public final FrameLayout btnInvite;

  @NonNull
  public final LinearLayout btnLeave;

  @NonNull
  public final LinearLayout btnMic;

  @NonNull
  public final LinearLayout btnScreen;

  @NonNull
  public final FrameLayout btnSet;

  @NonNull
  public final LinearLayout btnSpeaker;

  @NonNull
  public final LinearLayout controls;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextView emptySub;

  @NonNull
  public final TextView emptyTitle;

  @NonNull
  public final LinearLayout hud;

  @NonNull
  public final TextView hudNo;

  @NonNull
  public final TextView hudQuality;

  @NonNull
  public final TextView hudTimer;

  @NonNull
  public final ImageView icCam;

  @NonNull
  public final ImageView icMic;

  @NonNull
  public final ImageView icScreen;

  @NonNull
  public final ImageView icSpeaker;

  @NonNull
  public final TextView lbCam;

  @NonNull
  public final TextView lbMic;

  @NonNull
  public final TextView lbScreen;

  @NonNull
  public final TextView lbSpeaker;

  @NonNull
  public final LinearLayout micBar;

  /**
   * Typed as plain View, so bind accepts a view of any class under this id; setDot below is
   * handled the same way.
   */
  @NonNull
  public final View micDot;

  @NonNull
  public final TextView micHint;

  /**
   * A WebRTC SurfaceViewRenderer, a SurfaceView that draws video frames; nothing in this class
   * calls its init, so setting it up is left to whoever uses the field.
   */
  @NonNull
  public final SurfaceViewRenderer remoteView;

  @NonNull
  public final TextView selfAvatar;

  /**
   * A Material Components card. The generic lookup result is checked against this type when it is
   * assigned, so a view of another class under this id makes bind fail with ClassCastException
   * rather than the missing-view exception.
   */
  @NonNull
  public final MaterialCardView selfBox;

  /**
   * Same renderer type as remoteView, and likewise left uninitialised here.
   */
  @NonNull
  public final SurfaceViewRenderer selfView;

  @NonNull
  public final View setDot;

  @NonNull
  public final FrameLayout stageGrid;

  private ActivityCallBinding(@NonNull FrameLayout rootView, @NonNull TextView banner,
      @NonNull LinearLayout btnCam, @NonNull LinearLayout btnFlip, @NonNull FrameLayout btnInvite,
      @NonNull LinearLayout btnLeave, @NonNull LinearLayout btnMic, @NonNull LinearLayout btnScreen,
      @NonNull FrameLayout btnSet, @NonNull LinearLayout btnSpeaker, @NonNull LinearLayout controls,
      @NonNull LinearLayout emptyState, @NonNull TextView emptySub, @NonNull TextView emptyTitle,
      @NonNull LinearLayout hud, @NonNull TextView hudNo, @NonNull TextView hudQuality,
      @NonNull TextView hudTimer, @NonNull ImageView icCam, @NonNull ImageView icMic,
      @NonNull ImageView icScreen, @NonNull ImageView icSpeaker, @NonNull TextView lbCam,
      @NonNull TextView lbMic, @NonNull TextView lbScreen, @NonNull TextView lbSpeaker,
      @NonNull LinearLayout micBar, @NonNull View micDot, @NonNull TextView micHint,
      @NonNull SurfaceViewRenderer remoteView, @NonNull TextView selfAvatar,
      @NonNull MaterialCardView selfBox, @NonNull SurfaceViewRenderer selfView,
      @NonNull View setDot, @NonNull FrameLayout stageGrid) {
    this.rootView = rootView;
    this.banner = banner;
    this.btnCam = btnCam;
    this.btnFlip = btnFlip;
    this.btnInvite = btnInvite;
    this.btnLeave = btnLeave;
    this.btnMic = btnMic;
    this.btnScreen = btnScreen;
    this.btnSet = btnSet;
    this.btnSpeaker = btnSpeaker;
    this.controls = controls;
    this.emptyState = emptyState;
    this.emptySub = emptySub;
    this.emptyTitle = emptyTitle;
    this.hud = hud;
    this.hudNo = hudNo;
    this.hudQuality = hudQuality;
    this.hudTimer = hudTimer;
    this.icCam = icCam;
    this.icMic = icMic;
    this.icScreen = icScreen;
    this.icSpeaker = icSpeaker;
    this.lbCam = lbCam;
    this.lbMic = lbMic;
    this.lbScreen = lbScreen;
    this.lbSpeaker = lbSpeaker;
    this.micBar = micBar;
    this.micDot = micDot;
    this.micHint = micHint;
    this.remoteView = remoteView;
    this.selfAvatar = selfAvatar;
    this.selfBox = selfBox;
    this.selfView = selfView;
    this.setDot = setDot;
    this.stageGrid = stageGrid;
  }

  /**
   * Returns the FrameLayout that was passed to bind, the view a caller attaches or sets as
   * content; every child field lives somewhere beneath it.
   */
  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Shorthand for the three-argument form with no parent and no attaching, so the root gets no
   * parent-derived layout params and is not added anywhere.
   */
  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot always false and adds the root by hand afterwards. Passing parent
   * still lets the inflater build layout params suited to that parent. attachToParent true
   * requires a non-null parent, since parent.addView is called directly. For example,
   * inflate(inflater, container, true) returns a binding whose root is already the last child of
   * container.
   */
  @NonNull
  public static ActivityCallBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_call, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // bind runs after attaching, so if the layout lacks a required view, the root has already been
    // added to parent when the exception is thrown.
    return bind(root);
  }

  /**
   * Works on any view tree built from activity_call, not only one inflated here. findChildViewById
   * searches beneath rootView and returns null when nothing carries the id.
   */
  @NonNull
  public static ActivityCallBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception below.
    int id;
    // Lookups run in field order, so with both btnCam and hud absent the exception names btnCam,
    // the earlier of the two.
    missingId: {
      id = R.id.banner;
      TextView banner = ViewBindings.findChildViewById(rootView, id);
      if (banner == null) {
        break missingId;
      }

      id = R.id.btnCam;
      LinearLayout btnCam = ViewBindings.findChildViewById(rootView, id);
      if (btnCam == null) {
        break missingId;
      }

      id = R.id.btnFlip;
      LinearLayout btnFlip = ViewBindings.findChildViewById(rootView, id);
      if (btnFlip == null) {
        break missingId;
      }

      id = R.id.btnInvite;
      FrameLayout btnInvite = ViewBindings.findChildViewById(rootView, id);
      if (btnInvite == null) {
        break missingId;
      }

      id = R.id.btnLeave;
      LinearLayout btnLeave = ViewBindings.findChildViewById(rootView, id);
      if (btnLeave == null) {
        break missingId;
      }

      id = R.id.btnMic;
      LinearLayout btnMic = ViewBindings.findChildViewById(rootView, id);
      if (btnMic == null) {
        break missingId;
      }

      id = R.id.btnScreen;
      LinearLayout btnScreen = ViewBindings.findChildViewById(rootView, id);
      if (btnScreen == null) {
        break missingId;
      }

      id = R.id.btnSet;
      FrameLayout btnSet = ViewBindings.findChildViewById(rootView, id);
      if (btnSet == null) {
        break missingId;
      }

      id = R.id.btnSpeaker;
      LinearLayout btnSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (btnSpeaker == null) {
        break missingId;
      }

      id = R.id.controls;
      LinearLayout controls = ViewBindings.findChildViewById(rootView, id);
      if (controls == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.emptySub;
      TextView emptySub = ViewBindings.findChildViewById(rootView, id);
      if (emptySub == null) {
        break missingId;
      }

      id = R.id.emptyTitle;
      TextView emptyTitle = ViewBindings.findChildViewById(rootView, id);
      if (emptyTitle == null) {
        break missingId;
      }

      id = R.id.hud;
      LinearLayout hud = ViewBindings.findChildViewById(rootView, id);
      if (hud == null) {
        break missingId;
      }

      id = R.id.hudNo;
      TextView hudNo = ViewBindings.findChildViewById(rootView, id);
      if (hudNo == null) {
        break missingId;
      }

      id = R.id.hudQuality;
      TextView hudQuality = ViewBindings.findChildViewById(rootView, id);
      if (hudQuality == null) {
        break missingId;
      }

      id = R.id.hudTimer;
      TextView hudTimer = ViewBindings.findChildViewById(rootView, id);
      if (hudTimer == null) {
        break missingId;
      }

      id = R.id.icCam;
      ImageView icCam = ViewBindings.findChildViewById(rootView, id);
      if (icCam == null) {
        break missingId;
      }

      id = R.id.icMic;
      ImageView icMic = ViewBindings.findChildViewById(rootView, id);
      if (icMic == null) {
        break missingId;
      }

      id = R.id.icScreen;
      ImageView icScreen = ViewBindings.findChildViewById(rootView, id);
      if (icScreen == null) {
        break missingId;
      }

      id = R.id.icSpeaker;
      ImageView icSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (icSpeaker == null) {
        break missingId;
      }

      id = R.id.lbCam;
      TextView lbCam = ViewBindings.findChildViewById(rootView, id);
      if (lbCam == null) {
        break missingId;
      }

      id = R.id.lbMic;
      TextView lbMic = ViewBindings.findChildViewById(rootView, id);
      if (lbMic == null) {
        break missingId;
      }

      id = R.id.lbScreen;
      TextView lbScreen = ViewBindings.findChildViewById(rootView, id);
      if (lbScreen == null) {
        break missingId;
      }

      id = R.id.lbSpeaker;
      TextView lbSpeaker = ViewBindings.findChildViewById(rootView, id);
      if (lbSpeaker == null) {
        break missingId;
      }

      id = R.id.micBar;
      LinearLayout micBar = ViewBindings.findChildViewById(rootView, id);
      if (micBar == null) {
        break missingId;
      }

      id = R.id.micDot;
      View micDot = ViewBindings.findChildViewById(rootView, id);
      if (micDot == null) {
        break missingId;
      }

      id = R.id.micHint;
      TextView micHint = ViewBindings.findChildViewById(rootView, id);
      if (micHint == null) {
        break missingId;
      }

      id = R.id.remoteView;
      SurfaceViewRenderer remoteView = ViewBindings.findChildViewById(rootView, id);
      if (remoteView == null) {
        break missingId;
      }

      id = R.id.selfAvatar;
      TextView selfAvatar = ViewBindings.findChildViewById(rootView, id);
      if (selfAvatar == null) {
        break missingId;
      }

      id = R.id.selfBox;
      MaterialCardView selfBox = ViewBindings.findChildViewById(rootView, id);
      if (selfBox == null) {
        break missingId;
      }

      id = R.id.selfView;
      SurfaceViewRenderer selfView = ViewBindings.findChildViewById(rootView, id);
      if (selfView == null) {
        break missingId;
      }

      id = R.id.setDot;
      View setDot = ViewBindings.findChildViewById(rootView, id);
      if (setDot == null) {
        break missingId;
      }

      id = R.id.stageGrid;
      FrameLayout stageGrid = ViewBindings.findChildViewById(rootView, id);
      if (stageGrid == null) {
        break missingId;
      }

      // Reached only when all thirty-four lookups found views. The cast comes after them, so a
      // root that is not a FrameLayout throws ClassCastException only when every child is present.
      return new ActivityCallBinding((FrameLayout) rootView, banner, btnCam, btnFlip, btnInvite,
          btnLeave, btnMic, btnScreen, btnSet, btnSpeaker, controls, emptyState, emptySub,
          emptyTitle, hud, hudNo, hudQuality, hudTimer, icCam, icMic, icScreen, icSpeaker, lbCam,
          lbMic, lbScreen, lbSpeaker, micBar, micDot, micHint, remoteView, selfAvatar, selfBox,
          selfView, setDot, stageGrid);
    }
    // Turns the numeric id left by the failed lookup into its full resource name of the form
    // package:type/entry, for example com.quavinia.thadmin:id/btnFlip when btnFlip is the first
    // absent view.
    String missingId = rootView.getResources().getResourceName(id);
    // An unchecked NullPointerException, so bind and both inflate methods declare no exception and
    // callers are not forced to catch it.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
