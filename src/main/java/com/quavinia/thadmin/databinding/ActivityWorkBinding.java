/*
 * Gives typed access to the views of the activity_work layout, whose root must be a LinearLayout.
 * Either inflate overload builds the tree and passes the root to bind. bind finds thirteen
 * children by id in declaration order, and the private constructor runs only once every one of
 * them is found. The first absent child ends the search with a NullPointerException naming its
 * resource id.
 */
package com.quavinia.thadmin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavinia.thadmin.R;

/**
 * Every field is public and final and is set once by the constructor, so the binding keeps the
 * same view instances for its lifetime.
 */
public final class ActivityWorkBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView hello;

  @NonNull
  public final AppCompatButton joinBtn;

  @NonNull
  public final LinearLayout liveBlock;

  @NonNull
  public final TextView liveCount;

  /**
   * This class only holds the two RecyclerViews; it sets no adapter or layout manager, so both
   * show nothing until a caller supplies them.
   */
  @NonNull
  public final RecyclerView liveList;

  @NonNull
  public final TextView logout;

  @NonNull
  public final TextView recentEmpty;

  @NonNull
  public final RecyclerView recentList;

  @NonNull
  public final TextView refresh;

  @NonNull
  public final AppCompatEditText roomNo;

  @NonNull
  public final AppCompatButton startBtn;

  @NonNull
  public final LinearLayout topBar;

  @NonNull
  public final TextView whoami;

  private ActivityWorkBinding(@NonNull LinearLayout rootView, @NonNull TextView hello,
      @NonNull AppCompatButton joinBtn, @NonNull LinearLayout liveBlock,
      @NonNull TextView liveCount, @NonNull RecyclerView liveList, @NonNull TextView logout,
      @NonNull TextView recentEmpty, @NonNull RecyclerView recentList, @NonNull TextView refresh,
      @NonNull AppCompatEditText roomNo, @NonNull AppCompatButton startBtn,
      @NonNull LinearLayout topBar, @NonNull TextView whoami) {
    this.rootView = rootView;
    this.hello = hello;
    this.joinBtn = joinBtn;
    this.liveBlock = liveBlock;
    this.liveCount = liveCount;
    this.liveList = liveList;
    this.logout = logout;
    this.recentEmpty = recentEmpty;
    this.recentList = recentList;
    this.refresh = refresh;
    this.roomNo = roomNo;
    this.startBtn = startBtn;
    this.topBar = topBar;
    this.whoami = whoami;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Equivalent to calling the three-argument form with a null parent and no attaching.
   */
  @NonNull
  public static ActivityWorkBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot always false, so attaching happens only through the explicit
   * addView. That call dereferences parent, which therefore must be non-null when attachToParent
   * is true. Passing a parent without attaching still gives the root layout params built for that
   * parent.
   */
  @NonNull
  public static ActivityWorkBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_work, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    // The root is attached before bind checks its children, so a failing bind leaves it inside
    // parent.
    return bind(root);
  }

  @NonNull
  public static ActivityWorkBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception below.
    int id;
    // The checks run in declaration order; if refresh and whoami are both absent, the chain stops
    // at refresh, since it is looked up first, and that is the id reported.
    missingId: {
      id = R.id.hello;
      TextView hello = ViewBindings.findChildViewById(rootView, id);
      if (hello == null) {
        break missingId;
      }

      id = R.id.joinBtn;
      AppCompatButton joinBtn = ViewBindings.findChildViewById(rootView, id);
      if (joinBtn == null) {
        break missingId;
      }

      id = R.id.liveBlock;
      LinearLayout liveBlock = ViewBindings.findChildViewById(rootView, id);
      if (liveBlock == null) {
        break missingId;
      }

      id = R.id.liveCount;
      TextView liveCount = ViewBindings.findChildViewById(rootView, id);
      if (liveCount == null) {
        break missingId;
      }

      id = R.id.liveList;
      RecyclerView liveList = ViewBindings.findChildViewById(rootView, id);
      if (liveList == null) {
        break missingId;
      }

      id = R.id.logout;
      TextView logout = ViewBindings.findChildViewById(rootView, id);
      if (logout == null) {
        break missingId;
      }

      id = R.id.recentEmpty;
      TextView recentEmpty = ViewBindings.findChildViewById(rootView, id);
      if (recentEmpty == null) {
        break missingId;
      }

      id = R.id.recentList;
      RecyclerView recentList = ViewBindings.findChildViewById(rootView, id);
      if (recentList == null) {
        break missingId;
      }

      id = R.id.refresh;
      TextView refresh = ViewBindings.findChildViewById(rootView, id);
      if (refresh == null) {
        break missingId;
      }

      id = R.id.roomNo;
      AppCompatEditText roomNo = ViewBindings.findChildViewById(rootView, id);
      if (roomNo == null) {
        break missingId;
      }

      id = R.id.startBtn;
      AppCompatButton startBtn = ViewBindings.findChildViewById(rootView, id);
      if (startBtn == null) {
        break missingId;
      }

      id = R.id.topBar;
      LinearLayout topBar = ViewBindings.findChildViewById(rootView, id);
      if (topBar == null) {
        break missingId;
      }

      id = R.id.whoami;
      TextView whoami = ViewBindings.findChildViewById(rootView, id);
      if (whoami == null) {
        break missingId;
      }

      // Reached only when all thirteen lookups succeeded. The LinearLayout cast happens last, so a
      // wrong root type surfaces as ClassCastException only for a layout whose children are all
      // present.
      return new ActivityWorkBinding((LinearLayout) rootView, hello, joinBtn, liveBlock, liveCount,
          liveList, logout, recentEmpty, recentList, refresh, roomNo, startBtn, topBar, whoami);
    }
    // Converts the id of the failed lookup into its package:id/name form for the message, for
    // example ending in id/startBtn when startBtn was the first view not found.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
