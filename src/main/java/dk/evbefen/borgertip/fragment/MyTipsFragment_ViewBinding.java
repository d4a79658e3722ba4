/*
 * Binds the three views of MyTipsFragment by resource id when constructed, failing if a view is
 * missing or has the wrong type. unbind nulls those fields and drops the fragment reference.
 */
package dk.evbefen.borgertip.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dk.evbefen.borgertip.R;

public class MyTipsFragment_ViewBinding implements Unbinder {
  private MyTipsFragment target;

  public MyTipsFragment_ViewBinding(MyTipsFragment target, View source) {
    this.target = target;

    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_list_tip, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mListTips = Utils.findRequiredViewAsType(source, R.id.list_tips, "field 'mListTips'", RecyclerView.class);
    target.mTitle = Utils.findRequiredViewAsType(source, R.id.text_help_title, "field 'mTitle'", TextView.class);
  }

  @Override
  public void unbind() {
    MyTipsFragment target = this.target;
    // A second unbind throws, because the first one already cleared target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mSwipeRefreshLayout = null;
    target.mListTips = null;
    target.mTitle = null;
  }
}
