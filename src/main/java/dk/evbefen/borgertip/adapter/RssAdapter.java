/*
 * Feeds RSS items to a ListView-style widget as cards that show only each item's title, reusing a
 * card when the widget offers one.
 */
package dk.evbefen.borgertip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import androidx.cardview.widget.CardView;

import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.rss.RssItem;

import java.util.ArrayList;

public class RssAdapter <T> extends BaseAdapter
{
	private Context m_Context;
	private ArrayList<T> m_Items;

	public RssAdapter(Context p_Context, ArrayList<T> p_Items)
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
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public View getView(int p_Position, View p_ConvertView, ViewGroup p_Parent)
	{
		if (this.m_Items.size() == 0) return null;
		// The cast assumes every element is an RssItem whatever T is; any other element type
		// throws ClassCastException here.
		RssItem l_item = (RssItem) this.m_Items.get(p_Position);
		CardView l_CardView;
		
		// A non-null convert view is cast straight to CardView, so it must be a card this adapter
		// inflated earlier.
		if (p_ConvertView == null)
		{
			LayoutInflater l_Inflater = LayoutInflater.from(this.m_Context);
			l_CardView = (CardView) l_Inflater.inflate(R.layout.rss_feed_item, p_Parent, false);
		}
		else l_CardView = (CardView) p_ConvertView;

		TextView l_RssTitle = (TextView) l_CardView.findViewById(R.id.rss_title);
		l_RssTitle.setText(l_item.getTitle());
		
		return l_CardView;
	}
}
