// Track types: the surface groups a track or an arc category belongs to, and their pick list.
package sollerix.lib.tracking;

import sollerix.lib.R;
import sollerix.lib.maps.data.adventures.Surface;

import java.util.ArrayList;

public class TrackType {

	/**
	 * The value is the surface group code (Surface.getGroupCode): every road is a general street
	 * or a general dirt road, paths and pedestrian ways keep their own code. 0 is no type.
	 */
	public enum TrackTypeEnum {
		None(0, R.string.track_type_00_title, 0),
		GeneralStreet(101, R.string.track_type_101_title, R.drawable.routing_faster),
		GeneralDirtRoad(102, R.string.track_type_102_title, R.drawable.routing_4x4),
		PedestrialStreet(85, R.string.track_type_85_title, R.drawable.ic_tracktype_hike),
		EuropeanNationalTrailOnPedestrianWay(61, R.string.track_type_61_title, R.drawable.ic_tracktype_hike),
		WaymarkedPedestrianWay(62, R.string.track_type_62_title, R.drawable.ic_tracktype_hike),
		PedestrianWay(63, R.string.track_type_63_title, R.drawable.ic_tracktype_hike),
		EuropeanNationalTrailOnCobbledPath(64, R.string.track_type_64_title, R.drawable.ic_tracktype_hike),
		WaymarkedCobbledPath(65, R.string.track_type_65_title, R.drawable.ic_tracktype_hike),
		CobbledPath(66, R.string.track_type_66_title, R.drawable.ic_tracktype_hike),
		EuropeanNationalTrailOnPath(67, R.string.track_type_67_title, R.drawable.ic_tracktype_hike),
		WaymarkedPath(68, R.string.track_type_68_title, R.drawable.ic_tracktype_hike),
		SecondaryWaymarkedPath(69, R.string.track_type_69_title, R.drawable.ic_tracktype_hike),
		Path(70, R.string.track_type_70_title, R.drawable.ic_tracktype_hike),
		SecondaryPath(71, R.string.track_type_71_title, R.drawable.ic_tracktype_hike),
		EuropeanNationalTrailOnFaintPath(72, R.string.track_type_72_title, R.drawable.ic_tracktype_hike),
		WaymarkedFaintPath(73, R.string.track_type_73_title, R.drawable.ic_tracktype_hike),
		SecondaryWaymarkedFaintPath(74, R.string.track_type_74_title, R.drawable.ic_tracktype_hike),
		FaintPath(75, R.string.track_type_75_title, R.drawable.ic_tracktype_hike),
		SecondaryFaintPath(76, R.string.track_type_76_title, R.drawable.ic_tracktype_hike),
		WaymarkedNaturalLine(77, R.string.track_type_77_title, R.drawable.ic_tracktype_hike),
		NaturalLine(78, R.string.track_type_78_title, R.drawable.ic_tracktype_hike);

		private int value, nameRes, iconRes;

		TrackTypeEnum(int value, int nameRes, int iconRes) {
			this.value = value;
			this.nameRes = nameRes;
			this.iconRes = iconRes;
		}

		public int getValue() {
			return value;
		}

		public int getNameRes() {
			return nameRes;
		}

		public int getIconRes() {
			return iconRes;
		}

		/**
		 * Unknown values give None.
		 */
		public static TrackTypeEnum fromValue(int value) {
			for (TrackTypeEnum type : values()) {
				if (type.value == value)
					return type;
			}
			return None;
		}

		/**
		 * The type of an arc category (a surface code).
		 */
		public static TrackTypeEnum fromCategory(int category) {
			return fromValue(Surface.fromCode(category).getGroupCode());
		}
	}

	/**
	 * A row of the pick list: a type, or a separator before a group.
	 */
	public static class Item {
		public final int typeId;
		public final boolean separator;
		public final TrackTypeEnum type;

		Item(TrackTypeEnum type, boolean separator) {
			this.type = type;
			this.typeId = separator ? -1 : type.getValue();
			this.separator = separator;
		}
	}

	@SuppressWarnings("serial")
	public static class ItemList extends ArrayList<Item> {
	}

	/**
	 * Roads first, then paths and pedestrian ways, each group after a separator.
	 */
	public static ItemList getItems() {
		ItemList items = new ItemList();
		for (TrackTypeEnum type : TrackTypeEnum.values()) {
			if (type == TrackTypeEnum.None)
				continue;
			if (type == TrackTypeEnum.GeneralStreet || type == TrackTypeEnum.PedestrialStreet)
				items.add(new Item(type, true));
			items.add(new Item(type, false));
		}
		return items;
	}

	/**
	 * A new track is a path unless chosen otherwise.
	 */
	public static int getDefaultTypeId() {
		return TrackTypeEnum.Path.getValue();
	}
}
