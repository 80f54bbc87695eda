/*
 * Binds the views of UpdateAppActivity and releases them. The InnerUnbinder constructor looks up
 * each required view, casts it to its field type and stores it on the target. The action button,
 * the next-time text and the close image also get click listeners that forward to onViewClicked.
 * These three views are kept in fields so unbind can detach their listeners after clearing the
 * target's nine view fields. The target reference is cleared last, so unbind works only once.
 */
package com.veltefen.eft.activity;

import android.support.constraint.ConstraintLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.veltefen.eft.R;
import com.veltefen.eft.view.HorizontalProgressView;

public class UpdateAppActivity$$ViewBinder<T extends UpdateAppActivity> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, final T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends UpdateAppActivity> implements Unbinder {
    protected T target;

    /**
     * Holds the action button so unbind can detach its listener.
     */
    private View view2131165230;

    /**
     * Holds the close image for the same purpose.
     */
    private View view2131165315;

    /**
     * Holds the next-time text for the same purpose.
     */
    private View view2131165499;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      View view;
      target.mVersionView = finder.findRequiredViewAsType(source, R.id.tv_version, "field 'mVersionView'", TextView.class);
      target.mContentView = finder.findRequiredViewAsType(source, R.id.tv_content, "field 'mContentView'", TextView.class);
      // A missing id makes findRequiredView throw with this description, so the failure names both
      // the field and the click method.
      view = finder.findRequiredView(source, R.id.btn_action, "field 'mActionBtn' and method 'onViewClicked'");
      target.mActionBtn = (Button) finder.castView(view, R.id.btn_action, "field 'mActionBtn'");
      view2131165230 = view;
      // The listener uses the target captured by this constructor, so clicks keep reaching the
      // activity until unbind removes the listener.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.tv_next_time, "field 'mNextTimeView' and method 'onViewClicked'");
      target.mNextTimeView = (TextView) finder.castView(view, R.id.tv_next_time, "field 'mNextTimeView'");
      view2131165499 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      target.mInfoLayout = finder.findRequiredViewAsType(source, R.id.layout_info, "field 'mInfoLayout'", ConstraintLayout.class);
      target.mProgressBar = finder.findRequiredViewAsType(source, R.id.progressBar, "field 'mProgressBar'", HorizontalProgressView.class);
      target.mSizeView = finder.findRequiredViewAsType(source, R.id.tv_size, "field 'mSizeView'", TextView.class);
      target.mProgressLayout = finder.findRequiredViewAsType(source, R.id.layout_progress, "field 'mProgressLayout'", ConstraintLayout.class);
      view = finder.findRequiredView(source, R.id.iv_close, "field 'mCloseView' and method 'onViewClicked'");
      target.mCloseView = (ImageView) finder.castView(view, R.id.iv_close, "field 'mCloseView'");
      view2131165315 = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
    }

    @Override
    public void unbind() {
      T target = this.target;
      // The first call nulls target at its end, so a second call throws here.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mVersionView = null;
      target.mContentView = null;
      target.mActionBtn = null;
      target.mNextTimeView = null;
      target.mInfoLayout = null;
      target.mProgressBar = null;
      target.mSizeView = null;
      target.mProgressLayout = null;
      target.mCloseView = null;

      // Each kept view loses its listener, so it no longer forwards clicks to the target once the
      // fields are gone.
      view2131165230.setOnClickListener(null);
      view2131165230 = null;
      view2131165499.setOnClickListener(null);
      view2131165499 = null;
      view2131165315.setOnClickListener(null);
      view2131165315 = null;

      this.target = null;
    }
  }
}
