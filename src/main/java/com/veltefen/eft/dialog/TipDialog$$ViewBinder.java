/*
 * Binds TipDialog's four views: the constructor finds each one by id in the source view and
 * assigns it to the dialog's package-private fields, and unbind sets them back to null.
 * findRequiredViewAsType fails when an id is missing or the view has another type, naming the
 * field in its message.
 */
package com.veltefen.eft.dialog;

import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.veltefen.eft.R;

public class TipDialog$$ViewBinder<T extends TipDialog> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends TipDialog> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      target.mTipIamgeView = finder.findRequiredViewAsType(source, R.id.iv_tip, "field 'mTipIamgeView'", ImageView.class);
      target.mTitleView = finder.findRequiredViewAsType(source, R.id.tv_title, "field 'mTitleView'", TextView.class);
      target.mContentView = finder.findRequiredViewAsType(source, R.id.tv_content, "field 'mContentView'", TextView.class);
      target.mActionBtn = finder.findRequiredViewAsType(source, R.id.btn_action, "field 'mActionBtn'", Button.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind, after target was cleared, throws instead of silently doing nothing.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mTipIamgeView = null;
      target.mTitleView = null;
      target.mContentView = null;
      target.mActionBtn = null;

      this.target = null;
    }
  }
}
