/*
 * Wires GrantedFragment's title bar and root layout to their views by ID, after the base list
 * fragment's own bindings in super, and sets both fields back to null on unbind.
 */
package com.veltefen.eft.fragment;

import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Finder;

import com.veltefen.eft.R;
import com.veltefen.eft.view.TitleLayout;

public class GrantedFragment$$ViewBinder<T extends GrantedFragment> extends BaseListFragment$$ViewBinder<T> {
  @Override public Unbinder bind(Finder finder, T target, Object source) {
    return new InnerUnbinder<>(target, finder, source);
  }

  protected static class InnerUnbinder<T extends GrantedFragment> extends BaseListFragment$$ViewBinder.InnerUnbinder<T> {
    protected InnerUnbinder(T target, Finder finder, Object source) {
      super(target, finder, source);

      // findRequiredViewAsType fails when the layout lacks this ID or the view is not a
      // TitleLayout, so fragment_granted must contain both views.
      target.title = finder.findRequiredViewAsType(source, R.id.title, "field 'title'", TitleLayout.class);
      target.rootView = finder.findRequiredViewAsType(source, R.id.rootView, "field 'rootView'", LinearLayout.class);
    }

    @Override public void unbind() {
      T target = this.target;

      super.unbind();

      target.title = null;
      target.rootView = null;
    }
  }
}
