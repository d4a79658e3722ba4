/*
 * Wires the three views of a registration detail row into the holder's fields by id, and clears
 * them again on unbind. The constructor must run before unbind, and unbind may run only once per
 * binding.
 */
package dk.evbefen.borgertip.adapter;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.facebook.drawee.view.SimpleDraweeView;

import dk.evbefen.borgertip.R;

public class RegistrationDetailAdapter$ViewHolder_ViewBinding implements Unbinder {
  private RegistrationDetailAdapter.ViewHolder target;

  @UiThread
  public RegistrationDetailAdapter$ViewHolder_ViewBinding(RegistrationDetailAdapter.ViewHolder target,
      View source) {
    this.target = target;

    // Each lookup throws an exception naming the field if the layout lacks the id or the view has
    // a different type, so the row layout must contain all three views.
    target.detailName = Utils.findRequiredViewAsType(source, R.id.registration_detail_name, "field 'detailName'", TextView.class);
    target.detailValue = Utils.findRequiredViewAsType(source, R.id.registration_detail_value, "field 'detailValue'", TextView.class);
    target.registrationImage = Utils.findRequiredViewAsType(source, R.id.registration_image, "field 'registrationImage'", SimpleDraweeView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    RegistrationDetailAdapter.ViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.detailName = null;
    target.detailValue = null;
    target.registrationImage = null;
  }
}
