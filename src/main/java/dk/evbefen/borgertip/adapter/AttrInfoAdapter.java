/*
 * Lists attribute strings in a ListView, where each entry may carry extra fields after semicolons.
 * The text before the first ';' is shown, and a non-empty second field becomes the link opened by
 * the info button. Three or more fields also show the open-in-app icon. Rows are recycled, so
 * every visibility and listener is set again on each bind.
 */
package dk.evbefen.borgertip.adapter;

import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;

import java.util.ArrayList;

public class AttrInfoAdapter extends BaseAdapter {

	/**
	 * The caller's list is stored as is, so later changes to it show after the adapter is
	 * notified.
	 */
	private ArrayList<String> m_Items;

	public AttrInfoAdapter(ArrayList<String> items) {
		m_Items = items;
	}

	public int getCount() {
		return m_Items.size();
	}

	public Object getItem(int i) {
		return m_Items.get(i);
	}

	public long getItemId(int i) {
		// Every row reports id 0, so ids cannot tell rows apart.
		return 0;
	}

	public View getView(int position, View convertView, final ViewGroup parent) {
		RelativeLayout view;
		if (convertView == null)
		{
			LayoutInflater li = LayoutInflater.from(parent.getContext());
			view = (RelativeLayout) li.inflate(R.layout.list_attribute_item, parent, false);
		}
		else
			view = (RelativeLayout) convertView;

		String text = m_Items.get(position);
		String url = "";
		boolean hasUrl = false;
		// "Bænk;u;app" shows "Bænk" with the button opening "u" and the icon visible. "Bænk;u"
		// gets the button but no icon. "Bænk;" splits to one part, so it shows neither.
		if (text.contains(";")) {
			String[] splittet = text.split(";");
			text = splittet[0];
			if (splittet.length >= 3) hasUrl = true;
			if (splittet.length > 1) url = splittet[1];
		}

		ImageView img = (ImageView) view.findViewById(R.id.open_in_app_icon);
		// The icon depends only on the field count: "a;;b" has three parts, so the icon shows
		// while the button stays hidden because the URL is empty.
		if (hasUrl) img.setVisibility(View.VISIBLE);
		else img.setVisibility(View.GONE);
		TextView tv = (TextView) view.findViewById(R.id.text_name);
		tv.setText(text);

		ImageButton imgBtn = (ImageButton) view.findViewById(R.id.imagebutton_info);
		if (!TextUtils.isEmpty(url))
		{
			imgBtn.setVisibility(View.VISIBLE);
			// A final copy lets the click listener capture the URL; the parent's context is read
			// when the click happens.
			final String _url = url;
			imgBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Utils.launchCustomTabOrDefault(_url, parent.getContext());

				}
			});
		}
		else
		{
			// genbrugte rækker må ikke beholde en tidligere knap
			imgBtn.setVisibility(View.GONE);
			imgBtn.setOnClickListener(null);
		}
		return view;
	}
}
