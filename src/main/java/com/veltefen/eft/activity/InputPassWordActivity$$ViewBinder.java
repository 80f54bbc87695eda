/*
 * Binds InputPassWordActivity's view fields and click handlers for ButterKnife, and later undoes
 * them. bind creates an InnerUnbinder. Its constructor finds each view in the source, stores it in
 * the activity's fields and routes clicks on the commit button and the forget-password text to
 * setPswClick. unbind reverses all of this, so it may run only after binding and only once.
 */
package com.veltefen.eft.activity;

import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.veltefen.baselib.widget.gridpassword.GridPasswordView;
import com.veltefen.eft.R;
import com.veltefen.eft.view.TitleLayout;

public class InputPassWordActivity$$ViewBinder<T extends com.veltefen.eft.activity.InputPassWordActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  /**
   * Holds the target and the two clickable views so unbind can detach their listeners; target
   * becomes null once the bindings are cleared.
   */
  protected static class InnerUnbinder<T extends com.veltefen.eft.activity.InputPassWordActivity> implements Unbinder {
    protected T target;

    private View view2131165232;

    private View view2131165493;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      // The findRequired lookups throw when the source has no view with that id, so the layout and
      // these ids must stay in step.
      target.mTitleLayout = finder.findRequiredViewAsType(source, R.id.title, "field 'mTitleLayout'", TitleLayout.class);
      target.pwdView = finder.findRequiredViewAsType(source, R.id.password_edit, "field 'pwdView'", GridPasswordView.class);
      view = finder.findRequiredView(source, R.id.btn_commit, "field 'mCommitBtn' and method 'setPswClick'");
      target.mCommitBtn = (Button) finder.castView(view, R.id.btn_commit, "field 'mCommitBtn'");
      view2131165232 = view;
      // Debouncing listeners ignore repeat clicks until the previous one has been handled, so a
      // fast double tap on commit fires setPswClick once.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.setPswClick(p0);
        }
      });
      target.pwdLayout = finder.findRequiredViewAsType(source, R.id.pwdLayout, "field 'pwdLayout'", RelativeLayout.class);
      target.mTipView = finder.findRequiredViewAsType(source, R.id.tv_tip, "field 'mTipView'", TextView.class);
      target.mTipLayout = finder.findRequiredViewAsType(source, R.id.ll_tip, "field 'mTipLayout'", LinearLayout.class);
      view = finder.findRequiredView(source, R.id.tv_forget_password, "field 'mForgetView' and method 'setPswClick'");
      target.mForgetView = (TextView) finder.castView(view, R.id.tv_forget_password, "field 'mForgetView'");
      view2131165493 = view;
      // Uses the same handler as the commit button; setPswClick tells the two views apart by id.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.setPswClick(p0);
        }
      });
    }

    @Override
    public void unbind() {
      // A second unbind call fails here instead of dereferencing views that were already cleared.
      if (this.target == null) throw new IllegalStateException("Bindings already cleared.");
      target.mTitleLayout = null;
      target.pwdView = null;
      target.mCommitBtn = null;
      target.pwdLayout = null;
      target.mTipView = null;
      target.mTipLayout = null;
      target.mForgetView = null;

      // Clearing each listener removes the view's reference to the anonymous handler that captures
      // target.
      view2131165232.setOnClickListener(null);
      view2131165232 = null;
      view2131165493.setOnClickListener(null);
      view2131165493 = null;

      this.target = null;
    }
  }
}
