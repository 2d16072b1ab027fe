// The activity types a track is recorded for, their tracking profile defaults and their menu.
package sollerix.lib.tracking;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.nav.NavEntry;
import sollerix.lib.nav.NavMenuList;

public class TrackingActivity {

	/**
	 * The code, name, rate and speed are those of the adventure activity type that
	 * Adventure.ActivityType.fromTrackingType gives. The default value of a profile is its icon
	 * and the category its name, as ProfileAdapter shows them.
	 */
	public enum ActivityType {
		Car(1, R.drawable.routing_faster, 0, 20, -16758127),
		Suv(2, R.drawable.routing_suv, 0, 20, -5288057),
		OffRoad(3, R.drawable.routing_4x4, 0, 15, -2288773),
		Walk(4, R.drawable.ic_tracktype_hike, 0, 5, -8076763),
		Hike(5, R.drawable.ic_tracktype_hike, 0, 5, -8076763),
		Mountain(6, R.drawable.ic_tracktype_hike, 0, 5, -8076763),
		Bike(7, R.drawable.ic_activity_bike, 0, 10, -16735260),
		MountainBike(8, R.drawable.ic_activity_bike, 0, 10, -16735260),
		Running(9, R.drawable.ic_run, 0, 5, -2480867),
		MountainRunning(10, R.drawable.ic_run, 0, 5, -2480867);

		private int profileId, iconRes, tInterval, dInterval, color;

		ActivityType(int profileId, int iconRes, int tInterval, int dInterval, int color) {
			this.profileId = profileId;
			this.iconRes = iconRes;
			this.tInterval = tInterval;
			this.dInterval = dInterval;
			this.color = color;
		}

		private Adventure.ActivityType toAdventureType() {
			return Adventure.ActivityType.fromTrackingType(this);
		}

		public int getProfileId() {
			return profileId;
		}

		public int getCode() {
			return toAdventureType().getCode();
		}

		public int getIconRes() {
			return iconRes;
		}

		public int getCategory() {
			return toAdventureType().getLabelResId();
		}

		public int getTInterval() {
			return tInterval;
		}

		public int getDInterval() {
			return dInterval;
		}

		public int getColor() {
			return color;
		}

		public double getRate() {
			return toAdventureType().getPaceFactor();
		}

		public float getSpeed() {
			return toAdventureType().getSpeed();
		}

		/**
		 * Unknown codes give Hike, the generic profile.
		 */
		public static ActivityType fromCode(int code) {
			for (ActivityType type : values()) {
				if (type.getCode() == code)
					return type;
			}
			return Hike;
		}

		public static ActivityType fromId(int profileId) {
			for (ActivityType type : values()) {
				if (type.profileId == profileId)
					return type;
			}
			return Hike;
		}

		/**
		 * The type fromTrackingType maps back to the adventure type; the adventure types it never
		 * gives go to their nearest type, and all others to Hike.
		 */
		public static ActivityType fromAdventureType(Adventure.ActivityType adventureType) {
			for (ActivityType type : values()) {
				if (type.toAdventureType() == adventureType)
					return type;
			}
			switch (adventureType) {
				case CampingCar:
					return Car;
				case X4Extreme:
					return OffRoad;
				case RockClimbing:
					return Mountain;
				case CityBike:
				case FamillyBike:
				case CustomBike:
					return Bike;
				default:
					return Hike;
			}
		}
	}

	public static NavMenuList buildMenu(ActivityType selected) {
		return buildMenu(ActivityType.values(), selected);
	}

	/**
	 * One entry per type, with the profile id as entry id; the selected type's position is marked
	 * selected.
	 */
	public static NavMenuList buildMenu(ActivityType[] types, ActivityType selected) {
		NavMenuList list = new NavMenuList();
		for (ActivityType type : types) {
			if (type == selected)
				list.setSelected(list.size());
			list.add(new NavEntry(type.getProfileId(), type.getIconRes(),
					AppBase.getContext().getString(type.getCategory())));
		}
		return list;
	}
}
