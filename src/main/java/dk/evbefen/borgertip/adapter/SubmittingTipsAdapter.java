/*
 * Lists registrations that have not finished uploading as cards showing their creation time and an
 * upload status. Each bind formats the date and wires a card tap to the listener. Depending on the
 * Upload flag, it then either hides the retry and delete actions or shows them with listeners
 * bound to that row's registration. Listener calls go out through OnTipUnderCreationClicked, which
 * the host supplies at construction.
 */
package dk.evbefen.borgertip.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.object.Registration;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class SubmittingTipsAdapter extends RecyclerView.Adapter {

  private List<Registration> tipUnderCreation;
  private OnTipUnderCreationClicked clickListener;
  /**
   * Parsed timestamps are rendered as a date plus bracketed hours and minutes; all three formats
   * use the default locale, so month abbreviations follow the device language.
   */
  private static final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
  private static final SimpleDateFormat formatDate = new SimpleDateFormat("dd MMM yyyy");
  private static final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");

  public SubmittingTipsAdapter(final List<Registration> tipUnderCreation,
      OnTipUnderCreationClicked clickListener) {
    this.tipUnderCreation = tipUnderCreation;
    this.clickListener = clickListener;
  }

  @NonNull @Override
  public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    View underCreationView = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.list_tip_not_registered_item, parent, false);
    return new TipUnderCreationViewHolder(underCreationView);
  }

  @Override public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    // The cast holds because onCreateViewHolder only ever creates this holder type.
    TipUnderCreationViewHolder tipHolder = (TipUnderCreationViewHolder) holder;
    final Registration item = tipUnderCreation.get(position);
    try {
      Date date = format.parse(item.getFullDateText());
      tipHolder.date.setText(formatDate.format(date) + " (" + formatTime.format(date) + ")");
    } catch (ParseException exc) {
      // Fallback when parsing fails: it reads TipDate rather than the full date text, taking
      // characters 0 to 9 as the date and 11 to 15 as the time, so TipDate must hold at least 16
      // characters or substring throws.
      tipHolder.date.setText(item.TipDate.substring(0, 10) + " (" + item.TipDate.substring(11, 16)
          + ")");
    }

    tipHolder.tipCardView.setOnClickListener(new View.OnClickListener() {
      @Override public void onClick(final View view) {
        clickListener.onRegistrationClicked(item);
      }
    });

    // Clearing both listeners first keeps a recycled holder from firing callbacks for the
    // registration it showed before, since the still-uploading branch sets none.
    tipHolder.tipRefreshButton.setOnClickListener(null);
    tipHolder.tipDeleteButton.setOnClickListener(null);
    // Upload 0 is shown as still uploading with no actions; every other value is treated as an
    // upload error and offers retry and delete.
    if (item.Upload == 0) {
      tipHolder.tipUploadStatus.setText(
          holder.itemView.getContext().getString(R.string.tip_is_uploading));
      tipHolder.tipActionDivider.setVisibility(View.GONE);
      tipHolder.tipActionWrapper.setVisibility(View.GONE);
    } else {
      tipHolder.tipUploadStatus.setText(
          holder.itemView.getContext().getString(R.string.tip_uploading_error));
      tipHolder.tipRefreshButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(final View view) {
          clickListener.onRefreshClicked(item);
        }
      });
      tipHolder.tipDeleteButton.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(final View view) {
          clickListener.onDeleteClicked(item);
        }
      });
      tipHolder.tipActionDivider.setVisibility(View.VISIBLE);
      tipHolder.tipActionWrapper.setVisibility(View.VISIBLE);
    }
  }

  @Override public int getItemCount() {
    return tipUnderCreation.size();
  }

  public static class TipUnderCreationViewHolder extends RecyclerView.ViewHolder {
    @BindView(R.id.tipCreationDate) protected TextView date;
    @BindView(R.id.tipUploadStatus) protected TextView tipUploadStatus;
    @BindView(R.id.tipCardView) protected CardView tipCardView;

    @BindView(R.id.refreshTipButton) protected ImageView tipRefreshButton;
    @BindView(R.id.deleteTipButton) protected ImageView tipDeleteButton;

    @BindView(R.id.tipActionsWrapper) protected ViewGroup tipActionWrapper;
    @BindView(R.id.tipActionDivider) protected View tipActionDivider;

    public TipUnderCreationViewHolder(View itemView) {
      super(itemView);
      ButterKnife.bind(this, itemView);
    }
  }

  public interface OnTipUnderCreationClicked {

    void onRegistrationClicked(Registration registration);

    void onRefreshClicked(Registration registration);

    void onDeleteClicked(Registration registration);
  }
}
