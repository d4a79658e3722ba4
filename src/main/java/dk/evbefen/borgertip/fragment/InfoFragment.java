package dk.evbefen.borgertip.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

import dk.evbefen.borgertip.DataAccess;
import dk.evbefen.borgertip.R;
import dk.evbefen.borgertip.Utils;
import dk.evbefen.borgertip.object.CustomerInfo;

/**
 * The info tab: shows the customer's web page (CustomerInfo.Link).
 */
public class InfoFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

    private WebView mWebInfo;

    /**
     * The page last loaded; the link can change when a version check brings new customer info.
     */
    private String mLoadedLink;

    public InfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_info, container, false);

        mWebInfo = v.findViewById(R.id.web_info);
        WebSettings settings = mWebInfo.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        mWebInfo.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // web pages stay in the tab; mail, phone and other links go to their apps
                Uri uri = Uri.parse(url);
                if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                    return false;
                }
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    Utils.log(e.toString());
                }
                return true;
            }
        });
        mLoadedLink = null;

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        mWebInfo.onResume();

        String link = getCustomerLink();
        if (link == null) {
            Utils.log("No customer link to show");
        } else if (!link.equals(mLoadedLink)) {
            mLoadedLink = link;
            mWebInfo.loadUrl(link);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mWebInfo.onPause();
    }

    /**
     * @return the customer's link, with http:// added when it has no scheme, or null if none
     */
    private String getCustomerLink() {
        CustomerInfo info = new DataAccess().getCustomerInfo();
        if (info == null || TextUtils.isEmpty(info.Link) || TextUtils.isEmpty(info.Link.trim())) {
            return null;
        }
        String link = info.Link.trim();
        if (Uri.parse(link).getScheme() == null) {
            link = "http://" + link;
        }
        return link;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mListener = (OnFragmentInteractionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
