/*
 * Turns a list of tip records into cards for a ListView-style widget, showing each tip's
 * timestamp, address, feature and status. Each getView call reuses the offered card if there is
 * one. It then fills every text field afresh, so a recycled card never keeps the previous tip's
 * values.
 */
package dk.evbefen.borgertip.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.object.TipInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class TipAdapter extends BaseAdapter
{
	private Context m_Context;
	private ArrayList<TipInfo> m_Items;

	public TipAdapter(Context p_Context, ArrayList<TipInfo> p_Items)
	{
		this.m_Context = p_Context;
		this.m_Items = p_Items;
	}

	public int getCount()
	{
		return this.m_Items.size();
	}

	public Object getItem(int p_Position)
	{
		return this.m_Items.get(p_Position);
	}

	public long getItemId(int p_Position)
	{
		return 0;
	}

	public View getView(int p_Position, View p_ConvertView, ViewGroup p_Parent)
	{
		TipInfo l_item = this.m_Items.get(p_Position);
		CardView l_CardView;
		
		if (p_ConvertView == null)
		{
			LayoutInflater l_Inflater = LayoutInflater.from(this.m_Context);
			l_CardView = (CardView) l_Inflater.inflate(R.layout.list_tip_item, p_Parent, false);
		}
		else l_CardView = (CardView) p_ConvertView;

		TextView l_TipDato = (TextView) l_CardView.findViewById(R.id.text_tip_dato);
		// The formatters are built on every call; a parsed timestamp is printed as a date with the
		// hours and minutes in brackets.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		SimpleDateFormat formatDate = new SimpleDateFormat("dd MMM yyyy");
		SimpleDateFormat formatTime = new SimpleDateFormat("HH:mm");
		try
		{
			Date l_date = format.parse(l_item.Timestamp);
			l_TipDato.setText(formatDate.format(l_date) + " (" + formatTime.format(l_date) + ")");
		}
		catch (ParseException exc)
		{
			// If Timestamp does not match the parse pattern, its first ten characters stand in for
			// the date and characters 11 to 15 for the time, which requires at least 16
			// characters.
			l_TipDato.setText(l_item.Timestamp.substring(0, 10) + " (" + l_item.Timestamp.substring(11, 16) + ")");
		}
		
		TextView l_TipAddress = (TextView) l_CardView.findViewById(R.id.text_tip_adress);
		l_TipAddress.setText(l_item.Address);
		
		TextView l_TipTitle = (TextView) l_CardView.findViewById(R.id.text_tip_type);
		l_TipTitle.setText(l_item.Feature);

		TextView l_TipStatus = (TextView) l_CardView.findViewById(R.id.text_tip_status);
		// A null or empty status blanks the field so a reused card shows no stale status.
		if (!TextUtils.isEmpty(l_item.Status)) l_TipStatus.setText(l_item.Status);
		else l_TipStatus.setText("");

		// Four known status values are replaced by their string resources; any other non-empty
		// status stays as the raw text set above.
		if ("Registreret".equals(l_item.Status))
		{
			l_TipStatus.setText(p_Parent.getContext().getResources().getString(R.string.tip_status_registreret));
		}
		else if ("Tildelt".equals(l_item.Status))
		{
			l_TipStatus.setText(p_Parent.getContext().getResources().getString(R.string.tip_status_tildelt));
		}
		else if ("Udført".equals(l_item.Status))
		{
			l_TipStatus.setText(p_Parent.getContext().getResources().getString(R.string.tip_status_udfoert));
		}
		else if ("Afvist".equals(l_item.Status))
		{
			l_TipStatus.setText(p_Parent.getContext().getResources().getString(R.string.tip_status_afvist));
		}
		
		return l_CardView;
	}
}
