/*
 * Supplies the map activity class to the shared launcher base as this app's main activity class.
 */
package sollerix.adventures.sifnos;

import sollerix.lib.activities.ActivityMainBase;
import sollerix.lib.activities.ActivityMap;

public class ActivityMain extends ActivityMainBase {
	@Override
	public Class<?> getMainActivityClass() { return ActivityMap.class; }
}
