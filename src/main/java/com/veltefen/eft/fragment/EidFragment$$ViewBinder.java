/*
 * Butter Knife binder for EidFragment. bind looks up four required views in the given source and
 * assigns them to the fragment's fields. The returned unbinder clears the same fields again.
 */
package com.veltefen.eft.fragment;

import android.widget.ImageView;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.veltefen.eft.R;
import com.veltefen.eft.view.TitleLayout;

// Generated code from Butter Knife. Do not modify!
public class EidFragment$$ViewBinder<T extends EidFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends EidFragment> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // Each lookup throws if the id is missing from the layout or the view has another type.
      target.mTitle = finder.findRequiredViewAsType(source, R.id.title, "field 'mTitle'", TitleLayout.class);
      target.mPublicSecurityView = finder.findRequiredViewAsType(source, R.id.iv_public_security, "field 'mPublicSecurityView'", ImageView.class);
      target.mQrCodeView = finder.findRequiredViewAsType(source, R.id.iv_qr_code, "field 'mQrCodeView'", ImageView.class);
      target.scrollView = finder.findRequiredViewAsType(source, R.id.scrollView, "field 'scrollView'", ScrollView.class);
    }

    @Override
    public void unbind() {
      T target = this.target;
      // Unbinding works only once; the target is cleared below, so a second call throws.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mTitle = null;
      target.mPublicSecurityView = null;
      target.mQrCodeView = null;
      target.scrollView = null;

      // Dropping the reference lets the fragment be collected and marks the bindings as cleared.
      this.target = null;
    }
  }
}
