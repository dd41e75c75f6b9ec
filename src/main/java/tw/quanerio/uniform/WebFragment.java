/*
 * Pager page showing one web page: newInstance stores the URL under the key WebActivity also
 * reads, and onCreateView builds the view with WebActivity's factory.
 */
package tw.quanerio.uniform;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import tw.quanerio.uniform.app.BaseFragment;

/**
 * A page of the pager that shows one web page.
 */
public class WebFragment extends BaseFragment {
    public static final String ARG_URL = "open_url";

    public static WebFragment newInstance(String url) {
        WebFragment fragment = new WebFragment();
        Bundle args = new Bundle();
        // Arguments, unlike fields, are restored when the system recreates the fragment.
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return WebActivity.createWebView(getActivity(), getArguments().getString(ARG_URL));
    }
}
