/*
 * Holds a picked location: LocationInfo keeps coordinates, an address, a location name and
 * isChecked and isHead flags. Its constructor sets only the two names, leaving the coordinates at
 * 0.0.
 */
package com.selroria.bimview4phone.events;

import java.io.Serializable;

// 存储定位相关的实体类
public class PatrolLocationEntity {
	public static class LocationInfo implements Serializable {
		public double latitude, longitude;
		public String addressName;
		public String locationName;
		public boolean isChecked, isHead;

		public LocationInfo(String locationName, String addressName) {
			this.locationName = locationName;
			this.addressName = addressName;
		}
	}
}
