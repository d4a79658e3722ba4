/*
 * Fills and clears the view fields of MyTipsAdapter.CreatedTipViewHolder for ButterKnife. The
 * constructor looks up each field's view by id in the row view and casts it, failing if a view is
 * missing or of another type. unbind nulls every field and may only be called once.
 */
package dk.evbefen.borgertip.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dk.evbefen.borgertip.R;

public class MyTipsAdapter$CreatedTipViewHolder_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind, and also serves as the marker for whether unbind has
   * already run.
   */
  private MyTipsAdapter.CreatedTipViewHolder target;

  public MyTipsAdapter$CreatedTipViewHolder_ViewBinding(MyTipsAdapter.CreatedTipViewHolder target,
      View source) {
    this.target = target;

    // The quoted text names the field in the error raised when the id is absent or the view has
    // the wrong type.
    target.cardView = Utils.findRequiredViewAsType(source, R.id.card_mytips_header, "field 'cardView'", CardView.class);
    target.tipDate = Utils.findRequiredViewAsType(source, R.id.text_tip_dato, "field 'tipDate'", TextView.class);
    target.tipAddress = Utils.findRequiredViewAsType(source, R.id.text_tip_adress, "field 'tipAddress'", TextView.class);
    target.tipType = Utils.findRequiredViewAsType(source, R.id.text_tip_type, "field 'tipType'", TextView.class);
    target.tipStatus = Utils.findRequiredViewAsType(source, R.id.text_tip_status, "field 'tipStatus'", TextView.class);
    target.tipTypeWrapper = Utils.findRequiredViewAsType(source, R.id.layout_type, "field 'tipTypeWrapper'", ViewGroup.class);
    target.tipAddressWrapper = Utils.findRequiredViewAsType(source, R.id.layout_adress, "field 'tipAddressWrapper'", ViewGroup.class);
    target.tipMessageWrapper = Utils.findRequiredViewAsType(source, R.id.layout_message, "field 'tipMessageWrapper'", ViewGroup.class);
    target.tipStatusWrapper = Utils.findRequiredViewAsType(source, R.id.layout_status, "field 'tipStatusWrapper'", ViewGroup.class);
    target.tipMessage = Utils.findRequiredViewAsType(source, R.id.text_tip_message, "field 'tipMessage'", TextView.class);
  }

  @Override
  public void unbind() {
    MyTipsAdapter.CreatedTipViewHolder target = this.target;
    // A second unbind throws instead of doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared before the fields, so this binding stops referencing the holder.
    this.target = null;

    target.cardView = null;
    target.tipDate = null;
    target.tipAddress = null;
    target.tipType = null;
    target.tipStatus = null;
    target.tipTypeWrapper = null;
    target.tipAddressWrapper = null;
    target.tipMessageWrapper = null;
    target.tipStatusWrapper = null;
    target.tipMessage = null;
  }
}
