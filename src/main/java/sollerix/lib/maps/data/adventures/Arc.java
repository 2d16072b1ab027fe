/*
 * Represents one segment of an adventure route read from JSON: topographic names, forward and
 * reversed descriptions in three languages, length, lower and upper bounds, a category and a
 * space-separated list of CORINE codes. Flags that are not JSON properties record the arc's index,
 * whether it is first or last, and whether it is traversed in reverse. The reversed flag decides
 * which description set getDescription and setDescription use.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonMethod;
import sollerix.lib.db.lib.JsonProperty;

import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class Arc extends JsonDataObject {
  private boolean first;
  private boolean last;

  @JsonProperty(key = "arc_topo_GR")
  private String topoNameGr = "";

  @JsonProperty(key = "arc_topo_EN")
  private String topoNameEn = "";

  @JsonProperty(key = "arc_topo_FR")
  private String topoNameFr = "";

  @JsonProperty(key = "arc_grdesc_rev")
  private String reversedDescriptionGr = "";

  @JsonProperty(key = "arc_endesc_rev")
  private String reversedDescriptionEn = "";

  @JsonProperty(key = "arc_frdesc_rev")
  private String reversedDescriptionFr = "";

  @JsonProperty(key = "arc_length")
  private int length;

  @JsonProperty(key = "llb")
  private int lowerBound;

  @JsonProperty(key = "lub")
  private int upperBound;

  @JsonProperty(key = "description")
  private String description = "";

  @JsonProperty(key = "endescription")
  private String descriptionEn = "";

  @JsonProperty(key = "frdescription")
  private String descriptionFr = "";

  @JsonProperty(key = "category")
  private int category;

  private boolean reversed;

  private int index;

  private String[] corine = new String[0];

  public Arc() {
  }

  public Arc(JSONObject json) {
    applyJson(json);

    // The arc_corine key is applied again here; any exception while reading or splitting it is
    // ignored, and corine keeps whatever it already held, by default an empty array.
    try {
      setCorine(getString(json, "arc_corine"));
    } catch (Exception e) {
    }
  }

  @Override
  public Arc clone() {
    return (Arc) copyFieldsTo(new Arc());
  }

  public int getCategory() {
    return category;
  }

  public String[] getCorine() {
    return corine;
  }

  public String getDescription() {

    String grDescription;
    String enDescription;
    String frDescription;

    if (reversed) {
      grDescription = reversedDescriptionGr;
      enDescription = reversedDescriptionEn;
      frDescription = reversedDescriptionFr;
    } else {
      grDescription = description;
      enDescription = descriptionEn;
      frDescription = descriptionFr;
    }

    return getString(grDescription, enDescription, frDescription);
  }

  public int getIndex() {
    return index;
  }

  public int getLength() {
    return length;
  }

  public int getLowerBound() {
    return lowerBound;
  }

  public boolean getReversed() {
    return reversed;
  }

  public String getTopoName() {
    return getString(topoNameGr, topoNameEn, topoNameFr);
  }

  public int getUpperBound() {
    return upperBound;
  }

  @Override
  public void initedComplete() {
  }

  public boolean isFirst() {
    return first;
  }

  public boolean isLast() {
    return last;
  }

  public void setCategory(int category) {
    this.category = category;
  }

  @JsonMethod(key = "arc_corine")
  public void setCorine(String corineStr) {
    // Null becomes an empty string, and String.split on an empty string returns one empty element,
    // so corine is then a one-element array holding an empty string; "311 112" gives {"311",
    // "112"}.
    if (corineStr == null) corineStr = "";
    corine = corineStr.split(" ");
  }

  public void setDescription(String value) {
    // Only the English field of the current direction is written; the Greek and French fields are
    // left unchanged.
    if (reversed) {
      reversedDescriptionEn = value;
    } else {
      descriptionEn = value;
    }
  }

  public void setFirst(boolean first) {
    this.first = first;
  }

  public void setIndex(int index) {
    this.index = index;
  }

  public void setLast(boolean last) {
    this.last = last;
  }

  public void setLowerBound(int lowerBound) {
    // Negative bounds are clamped to 0, so -5 is stored as 0; setUpperBound has no such clamp.
    if (lowerBound < 0) lowerBound = 0;
    this.lowerBound = lowerBound;
  }

  public void setReversed(boolean reversed) {
    this.reversed = reversed;
  }

  public void setUpperBound(int upperBound) {
    this.upperBound = upperBound;
  }

}
