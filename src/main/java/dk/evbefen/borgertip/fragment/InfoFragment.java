/*
 * Inflates the info layout, turns on JavaScript in its WebView and loads the link from the
 * customer info that DataAccess returns. When there is no customer info, or its link is null or
 * empty, nothing is loaded and the tab shows an empty page.
 */
package dk.evbefen.borgertip.fragment;

import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.object.CustomerInfo;

/**
 * The info tab: shows the customer's web page (CustomerInfo.Link).
 */
public class InfoFragment extends Fragment {

    public InfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_info, container, false);
        WebView webInfo = v.findViewById(R.id.web_info);
        webInfo.getSettings().setJavaScriptEnabled(true);
        // links open in the tab
        webInfo.setWebViewClient(new WebViewClient());
        CustomerInfo info = new DataAccess().getCustomerInfo();
        // All three checks are needed: getCustomerInfo can give null, and a null or empty Link
        // would give loadUrl no page to load.
        if (info != null && info.Link != null && !info.Link.equals("")) {
            webInfo.loadUrl(info.Link);
        }
        return v;
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
