/*
 * Backs a list with the items of one RSS channel, which an AsyncTask downloads and parses off the
 * main thread. The constructor starts the first download at once, and load can start another. Each
 * finished download replaces the shown channel, refreshes the list and calls the optional
 * listener. Tapping a row opens its link in WebActivity.
 */
package tw.quanerio.uniform.widget;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import naeco.util.RssParser;

import tw.com.gleeshare.uniform.R;
import tw.quanerio.uniform.WebActivity;
import tw.quanerio.uniform.app.ErrorDialog;

public class RssAdapter extends BaseAdapter {

	private RssParser.RssChannel rss = null;
	private Context context;
	private OnLoadedListener listener = null;

	/**
	 * The channel starts with an empty item list, so the list shows zero rows until the download
	 * ends.
	 */
	public RssAdapter(Context context, String url) {
		this.context = context;
		this.rss = new RssParser.RssChannel();
		this.rss.items = new ArrayList<>();
		load(url);
	}

	public void load(String url) {
		new UrlTask().execute(url);
	}

	/**
	 * onPostExecute runs on the main thread after the task finishes, so a listener set right after
	 * construction on that thread is in place for the first load.
	 */
	public void setOnLoadedListener(OnLoadedListener listener) {
		this.listener = listener;
	}

	@Override public int getCount() {
		return rss.items.size();
	}

	@Override public Object getItem(int position) {
		return rss.items.get(position);
	}

	/**
	 * Every row reports id 0, so ids cannot tell rows apart.
	 */
	@Override public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// inflate view
		ViewGroup root;
		// A recycled row is refilled completely, including a new click listener, so it never keeps
		// the previous item's text or link.
		if (convertView != null) {
			root = (ViewGroup) convertView;
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			root = (ViewGroup) inflater.inflate(R.layout.item_rss, parent, false);
		}
		// init UI
		final RssParser.RssItem item = (RssParser.RssItem) getItem(position);
		TextView title = (TextView) root.findViewById(R.id.textView1);
		TextView date = (TextView) root.findViewById(R.id.textView2);
		TextView author = (TextView) root.findViewById(R.id.textView3);
		TextView description = (TextView) root.findViewById(R.id.textView4);
		// set text
		title.setText(item.title);
		date.setText(item.pubDate);
		author.setText(", by " + item.creator);
		description.setText(item.description);
		// set max lines
		description.setMaxLines(3);
		description.setEllipsize(TextUtils.TruncateAt.END);
		// set click event
		root.setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				Log.e("rss", "link=" + item.link);
				context.startActivity(new Intent(context, WebActivity.class).putExtra("open_url", item.link));
			}
		});
		// return view
		return root;
	}

	private class UrlTask extends AsyncTask<String, Void, RssParser.RssChannel> {
		@Override
		protected RssParser.RssChannel doInBackground(String... params) {
			try {
				RssParser parser = new RssParser();
				InputStream stream = new URL(params[0]).openStream();
				// Only the first parsed channel is kept, and onPostExecute replaces the whole channel
				// with it. On an exception the previous items stay. parse closes the stream.
				return parser.parse(stream).get(0);
			} catch (MalformedURLException e) {
				ErrorDialog.show(context, "連線錯誤", e.toString());
			} catch (IOException e) {
				ErrorDialog.show(context, "連線錯誤", e.toString());
			}
			return null;
		}
		@Override
		protected void onPostExecute(RssParser.RssChannel result) {
			// A failed download returns null and keeps the current items, but the list is still
			// refreshed and the listener still called, so onLoaded means the attempt ended, not
			// that it succeeded.
			if (result != null) {
				rss = result;
			}
			notifyDataSetChanged();
			if (listener != null) {
				listener.onLoaded();
			}
		}
	}

	public interface OnLoadedListener {
		void onLoaded();
	}

}
