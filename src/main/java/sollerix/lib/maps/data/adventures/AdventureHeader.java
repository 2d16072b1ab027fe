/*
 * Carries the text and colour of one adventure header: names, description, start and end points
 * and sub-region in Greek, English and sometimes French, read from JSON by the inherited
 * applyJson, plus an RGB colour. The combined getters pass the language variants to the inherited
 * getString, while the per-language getters and setters expose each field directly. Every text
 * field starts as an empty string.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;

import android.graphics.Color;

import org.json.JSONObject;

public class AdventureHeader extends JsonDataObject {

	@JsonProperty(key="name")
	private String nameGr = "";

	@JsonProperty(key="enname")
	private String nameEn = "";

	@JsonProperty(key="frname")
	private String nameFr = "";

	@JsonProperty(key="description")
	private String description = "";

	@JsonProperty(key="description")
	private String comment = "";

	@JsonProperty(key="adv_grstart")
	private String startGr = "";

	@JsonProperty(key="adv_enstart")
	private String startEn = "";

	@JsonProperty(key="adv_grend")
	private String endGr = "";

	@JsonProperty(key="adv_enend")
	private String endEn = "";

	@JsonProperty(key="adv_gr_subregion")
	private String subRegionGr = "";

	@JsonProperty(key="adv_en_subregion")
	private String subRegionEn = "";

	@JsonProperty(key="adv_fr_subregion")
	private String subRegionFr = "";

	/**
	 * The colour channels default to 0xff, 0x00 and 0xff, so a header with no colour keys yields
	 * getColor() of Color.argb(0xff, 0xff, 0x00, 0xff).
	 */
	@JsonProperty(key="colorR")
	private int colorR = 0xff;

	@JsonProperty(key="colorG")
	private int colorG = 0x00;

	@JsonProperty(key="colorB")
	private int colorB = 0xff;

	public AdventureHeader(){}

	public AdventureHeader(JSONObject json) {
		applyJson(json);
	}

	/**
	 * Alpha is always 0xff, so the result is fully opaque; the three channels are passed as
	 * stored, with no clamping here to 0..255.
	 */
	public int getColor(){
		return Color.argb(0xff,colorR,colorG,colorB);
	}

	public String getComment() {
		return comment;
	}

	public String getDescription(){
		return description;
	}

	/**
	 * There is no French end field, so an empty string fills the French slot of getString;
	 * getStart does the same.
	 */
	public String getEnd(){
		return getString(endGr, endEn, "");
	}

	public String getEndEn(){
		return endEn;
	}

	public String getEndGr(){
		return endGr;
	}

	public String getNameEn(){
		return nameEn;
	}

	public String getNameFr(){
		return nameFr;
	}

	public String getNameGr(){
		return nameGr;
	}

	public String getStart(){
		return getString(startGr, startEn, "");
	}

	public String getStartEn(){
		return startEn;
	}

	public String getStartGr(){
		return startGr;
	}

	public String getSubRegion(){
		return getString(subRegionGr, subRegionEn, subRegionFr);
	}

	public String getSubRegionEn(){
		return subRegionEn;
	}

	public String getSubRegionFr(){
		return subRegionFr;
	}

	public String getSubRegionGr(){
		return subRegionGr;
	}

	@Override
	public void initedComplete() {
	}

	public void setComment(String comment) {
		this.comment = comment;
	}
	public void setEndEn(String endEn){
		this.endEn = endEn;
	}

	public void setEndGr(String endGr){
		this.endGr = endGr;
	}

	public void setNameEn(String nameEn){
		this.nameEn = nameEn;
	}

	public void setNameFr(String nameFr){
		this.nameFr = nameFr;
	}

	public void setNameGr(String nameGr){
		this.nameGr = nameGr;
	}

	public void setStartEn(String startEn){
		this.startEn = startEn;
	}

	public void setStartGr(String startGr){
		this.startGr = startGr;
	}

	/**
	 * The three sub-region setters store an empty string in place of null; the other setters store
	 * their argument as given.
	 */
	public void setSubRegionEn(String subRegion){
		this.subRegionEn = subRegion==null ? "" : subRegion;
	}

	public void setSubRegionFr(String subRegion){
		this.subRegionFr = subRegion==null ? "" : subRegion;
	}

	public void setSubRegionGr(String subRegion){
		this.subRegionGr = subRegion==null ? "" : subRegion;
	}


}
