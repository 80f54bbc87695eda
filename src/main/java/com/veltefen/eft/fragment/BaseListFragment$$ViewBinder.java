/*
 * Fills the two list views of BaseListFragment by id, and clears them again on unbind.
 */
package com.veltefen.eft.fragment;

import android.support.v7.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.Finder;
import butterknife.internal.ViewBinder;

import com.veltefen.eft.R;

import in.srain.cube.views.ptr.PtrFrameLayout;

public class BaseListFragment$$ViewBinder<T extends BaseListFragment> implements ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends BaseListFragment> implements Unbinder {
    protected T target;

    protected InnerUnbinder(T target, Finder finder, Object source) {
      this.target = target;

      // findRequiredViewAsType fails if the view is missing or of another type. The quoted text
      // names the field in that error.
      target.mPtrFrame = finder.findRequiredViewAsType(source, R.id.ptr_frame, "field 'mPtrFrame'", PtrFrameLayout.class);
      target.mRecyclerView = finder.findRequiredViewAsType(source, R.id.recyclerView, "field 'mRecyclerView'", RecyclerView.class);
    }

    @Override public void unbind() {
      T target = this.target;
      // A second unbind throws, because the first one dropped the target.
      if (target == null) throw new IllegalStateException("Bindings already cleared.");

      target.mPtrFrame = null;
      target.mRecyclerView = null;

      this.target = null;
    }
  }
}
