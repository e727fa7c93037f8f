/*
 * Binds the activity_login layout's views to typed fields. The inflate overloads produce a root
 * view, and bind checks four children by id in a fixed order before building the binding. The root
 * is cast to ScrollView and stored twice, as the private rootView returned by getRoot and as the
 * public root field. A missing child stops bind at the first gap with a NullPointerException
 * carrying that id's resource name.
 */
package com.quavinia.thadmin.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.quavinia.thadmin.R;

public final class ActivityLoginBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final AppCompatEditText account;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final AppCompatEditText password;

  @NonNull
  public final ScrollView root;

  @NonNull
  public final AppCompatButton submit;

  private ActivityLoginBinding(@NonNull ScrollView rootView, @NonNull AppCompatEditText account,
      @NonNull TextView errorText, @NonNull AppCompatEditText password, @NonNull ScrollView root,
      @NonNull AppCompatButton submit) {
    this.rootView = rootView;
    this.account = account;
    this.errorText = errorText;
    this.password = password;
    this.root = root;
    this.submit = submit;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here; when attachToParent is true the root is added by hand,
    // which needs a non-null parent and happens before bind can fail.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id, which names it in the exception below.
    int id;
    missingId: {
      id = R.id.account;
      // The generic lookup result is checked against AppCompatEditText when it is assigned, so a
      // view of a different class under this id fails with ClassCastException instead of the
      // missing-view exception.
      AppCompatEditText account = ViewBindings.findChildViewById(rootView, id);
      if (account == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.password;
      AppCompatEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      // The cast sits between the password and submit lookups, so a non-ScrollView root throws
      // ClassCastException before submit is ever checked.
      ScrollView root = (ScrollView) rootView;

      id = R.id.submit;
      AppCompatButton submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      return new ActivityLoginBinding((ScrollView) rootView, account, errorText, password, root,
          submit);
    }
    // With only submit absent, id still holds R.id.submit here and the message ends in id/submit.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
