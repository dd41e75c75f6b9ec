/*
 * Plain data holder for one school and its photos; getPosition returns the stored position so the
 * maps clustering utility can place it as a cluster item.
 */
package tw.quanerio.uniform.app;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.ClusterItem;

public class SchoolInfo implements ClusterItem {

	public int id;
	public double lat, lng;
	public String name, url, img, location;
	public PhotoInfo[] photos = null;
	public LatLng position;

	@Override
	public LatLng getPosition() {
		return this.position;
	}

	public static class PhotoInfo {
		public String img;
		public String img_s;
		public String url;
	}

}
