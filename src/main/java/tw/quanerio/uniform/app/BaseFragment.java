package tw.quanerio.uniform.app;

import android.support.v4.app.Fragment;

import com.google.android.gms.analytics.HitBuilders;

/**
 * Base of the pages of MainActivity's pager.
 */
public class BaseFragment extends Fragment {

	/**
	 * Sends an analytics event through the application's tracker.
	 */
	public void sendEvent(String category, String action, String label, long value) {
		((BaseApplication) getActivity().getApplication()).getTracker().send(new HitBuilders.EventBuilder()
				.setCategory(category)
				.setAction(action)
				.setLabel(label)
				.setValue(value)
				.build());
	}
}
