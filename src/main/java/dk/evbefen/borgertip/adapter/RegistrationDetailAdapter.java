/*
 * Shows a list of registration values in a RecyclerView, one row per value, with the attribute
 * name as a label and the value either as text or as an image. Rows are inflated once per holder,
 * and the holder's views are looked up through ButterKnife. Each bind picks which of the two value
 * views is visible. The list is held by reference, so its current size and contents decide what
 * getItemCount and onBindViewHolder see.
 */
package dk.evbefen.borgertip.adapter;

import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.facebook.drawee.view.SimpleDraweeView;

import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.object.RegistrationValue;

import java.util.List;

public class RegistrationDetailAdapter extends RecyclerView.Adapter<RegistrationDetailAdapter.ViewHolder> {

  private List<RegistrationValue> attributeList;

  public RegistrationDetailAdapter(List<RegistrationValue> attributeList) {
    this.attributeList = attributeList;
  }

  @NonNull @Override
  public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View detailView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.registration_item_detail, parent, false);
    return new ViewHolder(detailView);
  }

  @Override public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
    RegistrationValue registrationValue = attributeList.get(position);
    // Only the exact type "jpg" takes the image path, where Value is parsed as a URI and loaded
    // into the drawee; any other type, including null, shows Value as text. Both branches set both
    // visibilities because a recycled holder may still carry the other kind of row's state.
    if (TextUtils.equals(registrationValue.Type, "jpg")) {
      holder.detailValue.setVisibility(View.GONE);
      holder.registrationImage.setVisibility(View.VISIBLE);
      holder.registrationImage.setImageURI(Uri.parse(registrationValue.Value));
    } else {
      holder.detailValue.setVisibility(View.VISIBLE);
      holder.registrationImage.setVisibility(View.GONE);
      holder.detailValue.setText(registrationValue.Value);
    }
    holder.detailName.setText(registrationValue.AttributeNameMapped);
  }

  @Override public int getItemCount() {
    return attributeList.size();
  }

  static class ViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.registration_detail_name) protected TextView detailName;
    @BindView(R.id.registration_detail_value) protected TextView detailValue;
    @BindView(R.id.registration_image) protected SimpleDraweeView registrationImage;

    public ViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }

  public static class DetailsAttribute {

    public final String type;
    public final String value;
    public final String attributeDisplayName;

    public DetailsAttribute(final String type, final String value,
        final String attributeDisplayName) {
      this.type = type;
      this.value = value;
      this.attributeDisplayName = attributeDisplayName;
    }
  }
}
