// The users whose positions are shown on the map.
package sollerix.lib.userlocation;

import java.util.ArrayList;

public class UserInfoList extends ArrayList<UserInfo> {
}
