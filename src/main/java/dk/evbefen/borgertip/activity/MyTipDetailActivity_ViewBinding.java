/*
 * Sets MyTipDetailActivity's view fields from views looked up in a root view, and unbind sets them
 * back to null. The one-argument constructor uses the window's decor view, so it only works after
 * the activity has set its content. The delete button is not bound here, since the activity builds
 * it in code.
 */
package dk.evbefen.borgertip.activity;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dk.evbefen.borgertip.R;

public class MyTipDetailActivity_ViewBinding implements Unbinder {
  private MyTipDetailActivity target;

  public MyTipDetailActivity_ViewBinding(MyTipDetailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public MyTipDetailActivity_ViewBinding(MyTipDetailActivity target, View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, and the
    // error message names the field.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mToolbar'", Toolbar.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_refresh_tip_detail, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
    target.mTextDato = Utils.findRequiredViewAsType(source, R.id.text_tip_detail_dato, "field 'mTextDato'", TextView.class);
    target.mTextType = Utils.findRequiredViewAsType(source, R.id.text_tip_detail_type, "field 'mTextType'", TextView.class);
    target.mTextAdresse = Utils.findRequiredViewAsType(source, R.id.text_tip_detail_address, "field 'mTextAdresse'", TextView.class);
    target.mTextStatus = Utils.findRequiredViewAsType(source, R.id.text_tip_detail_status, "field 'mTextStatus'", TextView.class);
    target.mLayoutDetails = Utils.findRequiredViewAsType(source, R.id.layout_details_extra, "field 'mLayoutDetails'", LinearLayout.class);
    target.statusLabel = Utils.findRequiredViewAsType(source, R.id.tipStatusLabel, "field 'statusLabel'", TextView.class);
    target.addressLabel = Utils.findRequiredViewAsType(source, R.id.tipAddressLabel, "field 'addressLabel'", TextView.class);
  }

  @Override
  public void unbind() {
    MyTipDetailActivity target = this.target;
    // A second unbind throws, because target is set to null on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mToolbar = null;
    target.mSwipeRefreshLayout = null;
    target.mTextDato = null;
    target.mTextType = null;
    target.mTextAdresse = null;
    target.mTextStatus = null;
    target.mLayoutDetails = null;
    target.statusLabel = null;
    target.addressLabel = null;
  }
}
