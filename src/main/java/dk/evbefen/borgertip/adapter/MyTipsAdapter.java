/*
 * Binds a user's submitted tips to RecyclerView cards. setCreatedTips swaps in the caller's list.
 * Each bind shows the timestamp, address and feature, translates the known Danish status codes
 * into string resources, and routes card taps to the OnMyTipClickListener. A "Besked" status turns
 * the card into a message card: the address and status rows are hidden and the first parsed
 * attribute's value is shown instead.
 */
package dk.evbefen.borgertip.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.object.TipInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class MyTipsAdapter extends RecyclerView.Adapter {

    static private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
    static private final SimpleDateFormat formatDate = new SimpleDateFormat("dd MMM yyyy");
    static private final SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
    
    /**
     * Starts empty so getItemCount is 0 until setCreatedTips is called.
     */
    private List<TipInfo> createdTips = new ArrayList<>();
    private OnMyTipClickListener clickListener;

    public MyTipsAdapter(OnMyTipClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * Replaces the list reference without notifying, so the caller has to trigger the refresh.
     */
    public void setCreatedTips(List<TipInfo> items) {
        this.createdTips = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_tip_item, parent, false);
        CreatedTipViewHolder holder = new CreatedTipViewHolder(view);

        return holder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        // The cast holds because onCreateViewHolder only creates CreatedTipViewHolder.
        bindCreatedTipViewHolder((CreatedTipViewHolder) holder, position);
    }

    private void bindCreatedTipViewHolder(CreatedTipViewHolder holder, int position) {
    	final TipInfo item = createdTips.get(position);

		holder.cardView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// The listener is checked when the tap happens, so a null listener just makes
				// cards inert.
				if (clickListener != null)
					clickListener.onCreatedTipClicked(item);
			}
		});

		holder.tipDate.setText( item.Timestamp);
        holder.tipAddress.setText(item.Address);
        holder.tipType.setText(item.Feature);

        String statusTxt = item.Status;
        String newStatusTxt = "";

        // An unknown status is shown as is, and a null or empty status shows empty text.
        if(!TextUtils.isEmpty(statusTxt))
        	newStatusTxt = statusTxt;

		// Reset to the normal layout first because holders are recycled; otherwise a card last
		// bound to a Besked tip would keep its address and status hidden.
		setBeskedVisibility(holder, false);
        // The four codes match exactly and case-sensitively, while Besked is matched ignoring
        // case, so "besked" also counts.
        if("Registreret".equals(statusTxt))
        	newStatusTxt = holder.itemView.getContext().getResources().getString(R.string.tip_status_registreret);
        else if("Tildelt".equals(statusTxt))
			newStatusTxt = holder.itemView.getContext().getResources().getString(R.string.tip_status_tildelt);
		else if("Udført".equals(statusTxt))
			newStatusTxt = holder.itemView.getContext().getResources().getString(R.string.tip_status_udfoert);
		else if("Afvist".equals(statusTxt))
			newStatusTxt = holder.itemView.getContext().getResources().getString(R.string.tip_status_afvist);
		else if("Besked".equalsIgnoreCase(statusTxt)) {
			setBeskedVisibility(holder, true);
			// With no parsed attributes, the message text is cleared on this bind.
			if(item.parsedAttributes != null && item.parsedAttributes.size() > 0)
				holder.tipMessage.setText(item.parsedAttributes.get(0).Value);
			else
				holder.tipMessage.setText("");
		}

        // For Besked the status text is still set, but its wrapper is hidden.
        holder.tipStatus.setText(newStatusTxt);
    }

	/**
	 * tipTypeWrapper is not touched, so the type row stays visible in both modes.
	 */
	private void setBeskedVisibility(CreatedTipViewHolder holder, boolean isBesked) {
		holder.tipAddressWrapper.setVisibility(isBesked ? View.GONE : View.VISIBLE);
		holder.tipStatusWrapper.setVisibility(isBesked ? View.GONE : View.VISIBLE);

		holder.tipMessageWrapper.setVisibility(isBesked ? View.VISIBLE : View.GONE);
	}

	@Override
    public int getItemCount() {
        return createdTips.size();
    }

    //cannot be private if you want to use ButterKnife
    public static class CreatedTipViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.text_tip_dato)
        protected TextView tipDate;
        @BindView(R.id.text_tip_adress)
        protected TextView tipAddress;
        @BindView(R.id.text_tip_message)
        protected TextView tipMessage;
        @BindView(R.id.text_tip_type)
        protected TextView tipType;
        @BindView(R.id.text_tip_status)
        protected TextView tipStatus;
		@BindView(R.id.card_mytips_header)
        protected CardView cardView;
		@BindView(R.id.layout_type)
        protected ViewGroup tipTypeWrapper;
		@BindView(R.id.layout_adress)
		protected ViewGroup tipAddressWrapper;
		@BindView(R.id.layout_message)
		protected ViewGroup tipMessageWrapper;
		@BindView(R.id.layout_status)
		protected ViewGroup tipStatusWrapper;

        public CreatedTipViewHolder(View itemView) {
            super(itemView);
            // Binding runs in the constructor, so every field is set before onBindViewHolder reads
            // it.
            ButterKnife.bind(this, itemView);
        }
    }


	public interface OnMyTipClickListener{
		/**
		 * Receives the TipInfo of the tapped card.
		 */
		void onCreatedTipClicked(TipInfo tip);
	}
}
