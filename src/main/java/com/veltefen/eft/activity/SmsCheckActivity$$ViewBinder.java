/*
 * Binds the views of SmsCheckActivity when it is created and releases them later. bind builds an
 * InnerUnbinder whose constructor looks up every required view, casts it to the field's type and
 * stores it on the target. It also gives the two clickable views listeners that forward to
 * onViewClicked. The unbinder keeps those two views so unbind can later detach their listeners,
 * and it holds the target until unbind clears it, so unbind may be called only once.
 */
package com.veltefen.eft.activity;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.veltefen.eft.R;
import com.veltefen.eft.view.TitleLayout;
import com.veltefen.eft.view.VerificationCodeButton;

public class SmsCheckActivity$$ViewBinder<T extends SmsCheckActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends SmsCheckActivity> implements Unbinder {
    protected T target;

    /**
     * Holds the action button so unbind can remove its click listener after the target's fields
     * are cleared.
     */
    private View view2131165364;

    /**
     * Holds the get-code button for the same reason.
     */
    private View view2131165495;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      target.mTitleView = finder.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TitleLayout.class);
      target.mPhoneView = finder.findRequiredViewAsType(source, R.id.et_phone, "field 'mPhoneView'", EditText.class);
      // findRequiredView throws with this description if the layout lacks the id, so a layout
      // change shows up as a crash at bind time that names the field and the method.
      view = finder.findRequiredView(source, R.id.tv_get_codes, "field 'mGetCodesBtn' and method 'onViewClicked'");
      target.mGetCodesBtn = (VerificationCodeButton) finder.castView(view, R.id.tv_get_codes, "field 'mGetCodesBtn'");
      view2131165495 = view;
      // Both clickable views forward to the same onViewClicked, which tells them apart by view id.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      target.mCodeView = finder.findRequiredViewAsType(source, R.id.et_codes, "field 'mCodeView'", EditText.class);
      view = finder.findRequiredView(source, R.id.modifyPhoneBtn, "field 'mActionBtn' and method 'onViewClicked'");
      target.mActionBtn = (Button) finder.castView(view, R.id.modifyPhoneBtn, "field 'mActionBtn'");
      view2131165364 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      target.mPhoneTextView = finder.findRequiredViewAsType(source, R.id.tv_phone, "field 'mPhoneTextView'", TextView.class);
      target.mTipView = finder.findRequiredViewAsType(source, R.id.tv_tip, "field 'mTipView'", TextView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // The first call nulls target at its end, so a second call finds null here and throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mTitleView = null;
      target.mPhoneView = null;
      target.mGetCodesBtn = null;
      target.mCodeView = null;
      target.mActionBtn = null;
      target.mPhoneTextView = null;
      target.mTipView = null;

      view2131165495.setOnClickListener(null);
      view2131165495 = null;
      view2131165364.setOnClickListener(null);
      view2131165364 = null;

      this.target = null;
    }
  }
}
