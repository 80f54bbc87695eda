/*
 * Binds CertificationStep1Fragment's annotated fields to views in the inflated layout and routes
 * clicks on five of those views to onViewClicked. bind creates an InnerUnbinder whose constructor
 * does every lookup and attaches every listener at once. It keeps the clicked views so that unbind
 * can remove their listeners later. unbind nulls every target field, detaches the listeners and
 * then clears target, so it must be called once per bind; a second call throws.
 */
package com.veltefen.eft.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.veltefen.eft.R;

public class CertificationStep1Fragment$$ViewBinder<T extends CertificationStep1Fragment> implements ViewBinder<T> {
  @Override
  public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  /**
   * Keeps the target and the five clickable views, so unbind can detach the listeners even after
   * the target's fields are nulled.
   */
  protected static class InnerUnbinder<T extends CertificationStep1Fragment> implements Unbinder {
    protected T target;

    private View frontLayoutView;

    private View backLayoutView;

    private View frontPreViewView;

    private View backPreViewView;

    private View actionBtnView;

    protected InnerUnbinder(final T target, Finder finder, Object source) {
      this.target = target;

      // findRequiredViewAsType throws when the id is missing from the layout or the view has
      // another type; the quoted text only names the field in that error message.
      target.mFrontImageView = finder.findRequiredViewAsType(source, R.id.iv_front, "field 'mFrontImageView'", ImageView.class);
      target.mBackImageView = finder.findRequiredViewAsType(source, R.id.iv_back, "field 'mBackImageView'", ImageView.class);
      target.mFrontTipLayout = finder.findRequiredViewAsType(source, R.id.rl_front_bottom, "field 'mFrontTipLayout'", RelativeLayout.class);
      // Views that also get a click listener are first found untyped, so the same reference can be
      // cast into the field and also kept for unbind.
      View view = finder.findRequiredView(source, R.id.rl_front, "field 'mFrontLayout' and method 'onViewClicked'");
      target.mFrontLayout = (RelativeLayout) finder.castView(view, R.id.rl_front, "field 'mFrontLayout'");
      frontLayoutView = view;
      // DebouncingOnClickListener ignores repeat clicks that arrive before its reset runs on the
      // main thread, so a fast double tap calls onViewClicked once. All five listeners call the
      // same method, which switches on the view id.
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      target.mBackTipLayout = finder.findRequiredViewAsType(source, R.id.rl_back_bottom, "field 'mBackTipLayout'", RelativeLayout.class);
      view = finder.findRequiredView(source, R.id.rl_back, "field 'mBackLayout' and method 'onViewClicked'");
      target.mBackLayout = (RelativeLayout) finder.castView(view, R.id.rl_back, "field 'mBackLayout'");
      backLayoutView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      target.mTipView = finder.findRequiredViewAsType(source, R.id.tv_tip, "field 'mTipView'", TextView.class);
      view = finder.findRequiredView(source, R.id.tv_front_pre, "field 'mFrontPreView' and method 'onViewClicked'");
      target.mFrontPreView = (TextView) finder.castView(view, R.id.tv_front_pre, "field 'mFrontPreView'");
      frontPreViewView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.tv_back_pre, "field 'mBackPreView' and method 'onViewClicked'");
      target.mBackPreView = (TextView) finder.castView(view, R.id.tv_back_pre, "field 'mBackPreView'");
      backPreViewView = view;
      view.setOnClickListener(new DebouncingOnClickListener() {
        @Override
        public void doClick(View p0) {
          target.onViewClicked(p0);
        }
      });
      view = finder.findRequiredView(source, R.id.btn_action, "field 'mActionBtn' and method 'onViewClicked'");
      target.mActionBtn = (Button) finder.castView(view, R.id.btn_action, "field 'mActionBtn'");
      actionBtnView = view;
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
      // A null target means unbind already ran, so a second call fails here instead of working on
      // views that were already cleared.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mFrontImageView = null;
      target.mBackImageView = null;
      target.mFrontTipLayout = null;
      target.mFrontLayout = null;
      target.mBackTipLayout = null;
      target.mBackLayout = null;
      target.mTipView = null;
      target.mFrontPreView = null;
      target.mBackPreView = null;
      target.mActionBtn = null;

      // Removing the listeners drops the anonymous classes' captured reference to the fragment, so
      // these views no longer point back to it.
      frontLayoutView.setOnClickListener(null);
      frontLayoutView = null;
      backLayoutView.setOnClickListener(null);
      backLayoutView = null;
      frontPreViewView.setOnClickListener(null);
      frontPreViewView = null;
      backPreViewView.setOnClickListener(null);
      backPreViewView = null;
      actionBtnView.setOnClickListener(null);
      actionBtnView = null;

      this.target = null;
    }
  }
}
