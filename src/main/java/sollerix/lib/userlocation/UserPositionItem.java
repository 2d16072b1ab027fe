// Map marker of one user's position; its bubble shows the user's name.
package sollerix.lib.userlocation;

import sollerix.lib.maps.providers.MapMarkerItem;

public class UserPositionItem extends MapMarkerItem {

	private UserInfo user;

	public UserPositionItem(UserInfo user) {
		super(user.getDisplayName(), user.getUserName(), user.getLocation().getGeoPoint());
		this.user = user;
	}

	public UserInfo getUser() {
		return user;
	}
}
