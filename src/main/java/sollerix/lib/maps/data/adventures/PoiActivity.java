/*
 * Describes one activity, with an icon, name and tooltip from JSON, and a `Pois` collection that
 * receives names per language. The JSON constructor builds a separate `Pois` from each of the
 * `GR`, `EN`, `FR` and `DE` sub-objects in turn and applies its names into `pois` under the tags
 * `gr`, `en`, `fr` and `de`.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import org.json.JSONObject;

public class PoiActivity extends JsonDataObject {
	
	@JsonProperty(key = "icon")
	private String icon;
	
	@JsonProperty(key = "name")
	private String name;

	@JsonProperty(key = "tooltip")
	private String tooltip;
	
	private Pois pois;

	public PoiActivity(JSONObject o) {
		super.applyJson(o);
		this.pois = new Pois();
		readGrNames(super.getObject(o, "GR"));
		readEnNames(super.getObject(o, "EN"));
		readFrNames(super.getObject(o, "FR"));
		readDeNames(super.getObject(o, "DE"));
	}
	
	/**
	 * Leaves the tooltip null and `pois` empty.
	 */
	public PoiActivity(String icon, String name) {
		this.icon = icon;
		this.name = name;
		this.pois = new Pois();
	}
	
	private void readDeNames(JSONObject postsJSON) {
		Pois namePois = new Pois(postsJSON);
		this.pois.applyNames(namePois, "de");
	}

	private void readEnNames(JSONObject postsJSON) {
		Pois namePois = new Pois(postsJSON);
		this.pois.applyNames(namePois, "en");
	}

	private void readFrNames(JSONObject postsJSON) {
		Pois namePois = new Pois(postsJSON);
		this.pois.applyNames(namePois, "fr");
	}

	private void readGrNames(JSONObject postsJSON) {
		Pois namePois = new Pois(postsJSON);
		this.pois.applyNames(namePois, "gr");
	}
	
	public String getIcon() {
		return this.icon;
	}

	
	public String getName() {
		return this.name;
	}
	
	public Pois getPois() {
		return this.pois;
	}
	
	public String getTooltip() {
		return this.tooltip;
	}
	
	@Override
	public void initedComplete() {
		
	}
	
	
}
