/*
 * Sets RegistrationDetailsActivity's list and toolbar fields from a root view and connects the
 * delete button's clicks to onDeleteRegistrationFAB; unbind undoes both. The one-argument
 * constructor searches the window's decor view, so it needs the content to be set already.
 */
package dk.evbefen.borgertip.activity;

import android.view.View;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import dk.evbefen.borgertip.R;

public class RegistrationDetailsActivity_ViewBinding implements Unbinder {
  private RegistrationDetailsActivity target;

  /**
   * Kept so that unbind can remove the click listener it attached.
   */
  private View deleteRegistrationFABView;

  public RegistrationDetailsActivity_ViewBinding(RegistrationDetailsActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RegistrationDetailsActivity_ViewBinding(final RegistrationDetailsActivity target,
      View source) {
    this.target = target;

    target.detailsList = Utils.findRequiredViewAsType(source, R.id.details_list, "field 'detailsList'", RecyclerView.class);
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.app_bar, "field 'mToolbar'", Toolbar.class);
    View view = Utils.findRequiredView(source, R.id.delete_registration_FAB, "method 'onDeleteRegistrationFAB'");
    deleteRegistrationFABView = view;
    // The debouncing listener ignores further clicks that arrive before the next frame, so a quick
    // double tap calls onDeleteRegistrationFAB only once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onDeleteRegistrationFAB();
      }
    });
  }

  @Override
  public void unbind() {
    RegistrationDetailsActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.detailsList = null;
    target.mToolbar = null;

    // Removing the listener drops its reference to the activity, so the button no longer calls
    // into the activity after unbind.
    deleteRegistrationFABView.setOnClickListener(null);
    deleteRegistrationFABView = null;
  }
}
