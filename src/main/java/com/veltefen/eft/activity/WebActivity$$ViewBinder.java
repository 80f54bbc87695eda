/*
 * Looks up each view of a WebActivity by resource id when bound and stores it in the matching
 * field of the activity. Clicks on both the agree and the not-agree button go to the activity's
 * onViewClicked through debouncing listeners. The two button views are also kept here so that
 * unbind can detach their listeners before it clears every field. Bind must come before unbind,
 * and unbind succeeds only once.
 */
package com.veltefen.eft.activity;

import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.veltefen.eft.R;
import com.veltefen.eft.view.TitleLayout;

public class WebActivity$$ViewBinder<T extends WebActivity> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends WebActivity> implements Unbinder {
    protected T target;

    /**
     * Held only so unbind can remove the click listener from the agree button.
     */
    private View view2131165231;

    /**
     * Held only so unbind can remove the click listener from the not-agree button.
     */
    private View view2131165234;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      // The findRequired lookups throw, quoting the given description, when the id is missing from
      // the source, so every field set here is non-null once construction finishes.
      target.mTitleView = finder.findRequiredViewAsType(source, R.id.title, "field 'mTitleView'", TitleLayout.class);
      View view = finder.findRequiredView(source, R.id.btn_agree, "field 'mAgreeView' and method 'onViewClicked'");
      target.mAgreeView = (TextView) finder.castView(view, R.id.btn_agree, "field 'mAgreeView'");
      view2131165231 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      target.mBottomLayout = finder.findRequiredViewAsType(source, R.id.ll_bottom, "field 'mBottomLayout'", LinearLayout.class);
      view = finder.findRequiredView(source, R.id.btn_not_agree, "field 'btnNotAgree' and method 'onViewClicked'");
      target.btnNotAgree = (TextView) finder.castView(view, R.id.btn_not_agree, "field 'btnNotAgree'");
      view2131165234 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      target.flContain = finder.findRequiredViewAsType(source, R.id.fl_contain, "field 'flContain'", FrameLayout.class);
      target.line = finder.findRequiredView(source, R.id.line, "field 'line'");
    }

    @Override
    public void unbind() {
      T target = this.target;
      // A second unbind finds target already null and throws instead of succeeding quietly.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mTitleView = null;
      target.mAgreeView = null;
      target.mBottomLayout = null;
      target.btnNotAgree = null;
      target.flContain = null;
      target.line = null;

      // The listeners are removed so the views no longer reach the activity through the anonymous
      // listeners that capture target.
      view2131165231.setOnClickListener(null);
      view2131165231 = null;
      view2131165234.setOnClickListener(null);
      view2131165234 = null;

      this.target = null;
    }
  }
}
