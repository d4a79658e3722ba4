/*
 * Attaches the seven views of a pending-tip row to the holder's fields by id, and detaches them on
 * unbind. Unbind clears the target first, so a second call throws instead of nulling the fields
 * twice.
 */
package dk.evbefen.borgertip.adapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.cardview.widget.CardView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import dk.evbefen.borgertip.R;

public class SubmittingTipsAdapter$TipUnderCreationViewHolder_ViewBinding implements Unbinder {
  private SubmittingTipsAdapter.TipUnderCreationViewHolder target;

  @UiThread
  public SubmittingTipsAdapter$TipUnderCreationViewHolder_ViewBinding(
      SubmittingTipsAdapter.TipUnderCreationViewHolder target, View source) {
    this.target = target;

    // Each typed lookup throws if the id is absent from the row layout or the view is not of the
    // requested class, and the message names the field.
    target.date = Utils.findRequiredViewAsType(source, R.id.tipCreationDate, "field 'date'", TextView.class);
    target.tipUploadStatus = Utils.findRequiredViewAsType(source, R.id.tipUploadStatus, "field 'tipUploadStatus'", TextView.class);
    target.tipCardView = Utils.findRequiredViewAsType(source, R.id.tipCardView, "field 'tipCardView'", CardView.class);
    target.tipRefreshButton = Utils.findRequiredViewAsType(source, R.id.refreshTipButton, "field 'tipRefreshButton'", ImageView.class);
    target.tipDeleteButton = Utils.findRequiredViewAsType(source, R.id.deleteTipButton, "field 'tipDeleteButton'", ImageView.class);
    target.tipActionWrapper = Utils.findRequiredViewAsType(source, R.id.tipActionsWrapper, "field 'tipActionWrapper'", ViewGroup.class);
    // The divider is fetched without a type check because the holder's field is a plain View, so
    // any view with this id satisfies it.
    target.tipActionDivider = Utils.findRequiredView(source, R.id.tipActionDivider, "field 'tipActionDivider'");
  }

  @Override
  @CallSuper
  public void unbind() {
    SubmittingTipsAdapter.TipUnderCreationViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.date = null;
    target.tipUploadStatus = null;
    target.tipCardView = null;
    target.tipRefreshButton = null;
    target.tipDeleteButton = null;
    target.tipActionWrapper = null;
    target.tipActionDivider = null;
  }
}
