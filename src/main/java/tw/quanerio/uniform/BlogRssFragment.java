/*
 * Shows an RSS feed in a pull-to-refresh list, for a URL passed in through the fragment arguments.
 * newInstance stores the URL in the arguments bundle, and onCreateView reads it back and builds an
 * RssAdapter for it. The swipe gesture reloads that same URL. The adapter's loaded callback is the
 * only thing that hides the refresh spinner.
 */
package tw.quanerio.uniform;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import tw.com.gleeshare.uniform.R;
import tw.quanerio.uniform.app.BaseFragment;
import tw.quanerio.uniform.widget.RssAdapter;

public class BlogRssFragment extends BaseFragment {
    public static final String ARG_URL = "open_url";
    ListView listView = null;

    /**
     * The URL travels in the arguments bundle, so it is still there when the system recreates the
     * fragment. onCreateView reads it with getArguments(), so instances have to be built through
     * this method rather than the plain constructor.
     */
    public static BlogRssFragment newInstance(String url) {
        BlogRssFragment fragment = new BlogRssFragment();
        Bundle args = new Bundle();
        args.putString(ARG_URL, url);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_blog, container, false);

        final String url = getArguments().getString(ARG_URL);
        final RssAdapter adapter = new RssAdapter(getActivity(), url);
        final SwipeRefreshLayout srl = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout1);
        listView = (ListView) rootView.findViewById(R.id.listView1);

        // empty header and footer views
        listView.addHeaderView(new View(getActivity()));
        listView.addFooterView(new View(getActivity()));
        listView.setAdapter(adapter);
        // Every pull reloads the same URL that was captured from the arguments.
        srl.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapter.load(url);
            }
        });
        adapter.setOnLoadedListener(new RssAdapter.OnLoadedListener() {
            @Override
            public void onLoaded() {
                srl.setRefreshing(false);
            }
        });
        // The spinner is on from the start. It stays on until RssAdapter calls onLoaded.
        srl.setRefreshing(true);
        srl.setColorSchemeColors(0xFFD53AB5);
        return rootView;
    }
}
