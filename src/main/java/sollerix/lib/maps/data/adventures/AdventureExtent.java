/*
 * Holds the four edges of a rectangular area as doubles, filled from the JSON keys top, bottom,
 * left and right by the inherited applyJson when built from a JSONObject.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import org.json.JSONObject;

public class AdventureExtent extends JsonDataObject {
	
	@JsonProperty(key="top")
	public double top;

	@JsonProperty(key="bottom")
	public double bottom;

	@JsonProperty(key="left")
	public double left;

	@JsonProperty(key="right")
	public double right;

	public AdventureExtent() {
	}

	public AdventureExtent(JSONObject json) {
		applyJson(json);
	}

	@Override
	public void initedComplete() {
	}
}
