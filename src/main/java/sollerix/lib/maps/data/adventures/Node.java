/*
 * Holds one route node read from JSON: an id, longitude from x, latitude from y, altitude from z,
 * a land-cover code from node_corine and an arr_id reference, with getters and setters that store
 * values as given.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import org.json.JSONObject;

public class Node extends JsonDataObject {

	@JsonProperty(key = "id")
	private long id;

	@JsonProperty(key = "x")
	private double longitude;

	@JsonProperty(key = "y")
	private double latitude;

	@JsonProperty(key = "z")
	private double altitude;

	/**
	 * Stored as a raw int; Corine.fromCode can turn it into an entry, giving None for unknown
	 * codes.
	 */
	@JsonProperty(key = "node_corine")
	private int corine;

	@JsonProperty(key = "arr_id")
	private int arrId;

	public Node() {
	}

	public Node(JSONObject json) {
		applyJson(json);
	}

	public double getAltitude() {
		return altitude;
	}

	public int getArrId() {
		return arrId;
	}

	public int getCorine() {
		return corine;
	}

	public long getId() {
		return id;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	@Override
	public void initedComplete() {
	}

	public void setAltitude(double altitude) {
		this.altitude = altitude;
	}

	public void setArrId(int arrId) {
		this.arrId = arrId;
	}

	public void setCorine(int corine) {
		this.corine = corine;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
}
