/*
 * Generic ListView adapter that shows each item's toString in a list_feature_item row. An optional
 * prefix set through setPrefix is put in front of the lowercased text. With the default empty
 * prefix, the text is shown unchanged.
 */
package dk.evbefen.borgertip.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import dk.evbefen.borgertip.R;

import java.util.ArrayList;

public class ObjectAdapter<T> extends BaseAdapter {
	
    /**
     * Empty means no prefix. With prefix "Vælg" and an item whose toString is "Bænk", the row
     * shows "Vælg bænk".
     */
    private String m_Prefix = "";
    private ArrayList<T> m_Items;
    private Context m_Context;

    public ObjectAdapter(Context context, ArrayList<T> items) {
        m_Context = context;
        m_Items = items;
    }
    
    public void setPrefix(String s) {
    	m_Prefix = s;
    }
    
    public int getCount() {
        return m_Items.size();
    }

    public Object getItem(int i) {
        return m_Items.get(i);
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        T item = m_Items.get(position);

        RelativeLayout view;
        if (convertView == null)
        {
            // Inflates from the context given to the constructor, not the parent's.
            LayoutInflater li = LayoutInflater.from(m_Context);
            view = (RelativeLayout) li.inflate(R.layout.list_feature_item, parent, false);
        }
        else
            view = (RelativeLayout) convertView;

        TextView tv = (TextView) view.findViewById(R.id.text_feature_name);
        
        // setPrefix must not be given null, because equals is called on the prefix here.
        if (m_Prefix.equals(""))
        	tv.setText(item.toString());
        else
        	tv.setText(m_Prefix + " " + item.toString().toLowerCase());
        
        return view;

    }

}
