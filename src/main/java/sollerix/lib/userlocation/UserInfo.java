// A user whose position came in a push message: who sent it and where they are.
package sollerix.lib.userlocation;

import sollerix.lib.fcm.FcmMessage;
import sollerix.lib.tracking.TrackPoint;

public class UserInfo {

	/**
	 * Asset of the symbol shown for a user on the map.
	 */
	private static final String iconPath = "user/user_edit_point";

	private String userName;
	private String displayName;
	private TrackPoint location;

	public UserInfo(FcmMessage message) {
		userName = message.getFromUser();
		// The message title names the user; without one the account name is shown.
		String title = message.getTitle();
		displayName = title != null && title.length() > 0 ? title : userName;
		location = message.getLocation();
	}

	public String getUserName() {
		return userName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getName() {
		return displayName;
	}

	public TrackPoint getLocation() {
		return location;
	}

	public String getIconPath() {
		return iconPath;
	}
}
