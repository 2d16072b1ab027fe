/*
 * Describes one photo placed on an adventure: an id, Greek and English title and text, x/y
 * coordinates and a photo address, read from JSON by the inherited applyJson. getTitle and
 * getDescription pick the Greek or English field from Preferences.isGreekMode() and pass it
 * through the inherited normalize. The address also yields a SHA-1 hex string, addressCoded, and a
 * decoded BitmapDrawable can be attached for display.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.settings.Preferences;
import sollerix.lib.utils.Hashing;

import android.graphics.drawable.BitmapDrawable;

import org.json.JSONObject;

public class AdventurePhoto extends JsonDataObject {

  @JsonProperty(key = "arr_id")
  private double id;

  @JsonProperty(key = "titlegr")
  private String titleGr = "";

  @JsonProperty(key = "titleen")
  private String titleEn = "";

  @JsonProperty(key = "textgr")
  private String descriptionGr = "";

  @JsonProperty(key = "texten")
  private String descriptionEn = "";

  @JsonProperty(key = "x")
  private double x;

  @JsonProperty(key = "y")
  private double y;

  @JsonProperty(key = "photo")
  private String address;

  /**
   * Not a JSON property; it stays null until setDrawable is called.
   */
  private BitmapDrawable drawable;

  /**
   * Derived from address; the address constructor and setAddress keep it in step, and otherwise it
   * is computed on first request.
   */
  private String addressCoded;

  public AdventurePhoto() {
  }

  public AdventurePhoto(JSONObject json) {
    applyJson(json);
  }

  public AdventurePhoto(double id, String address) {
    this.id = id;
    this.address = address;
    setFilename();
  }

  public String getAddress() {
    return address;
  }

  public String getDescription() {
    return normalize(Preferences.isGreekMode() ? descriptionGr : descriptionEn);
  }

  public String getDesrciptionEn() {
    return descriptionEn;
  }

  public String getDesrciptionGr() {
    return descriptionGr;
  }

  public BitmapDrawable getDrawable() {
    return drawable;
  }

  public String getAddressCoded() {
    // Objects filled by applyJson never go through setFilename, so the hash is computed here the
    // first time it is asked for.
    if (addressCoded == null) {
      setFilename();
    }
    return addressCoded;
  }

  public double getId() {
    return id;
  }

  public String getTitle() {
    return normalize(Preferences.isGreekMode() ? titleGr : titleEn);
  }

  public String getTitleEn() {
    return titleEn;
  }

  public String getTitleGr() {
    return titleGr;
  }

  public double getX() {
    return x;
  }

  public double getY() {
    return y;
  }

  @Override
  public void initedComplete() {
  }

  public void setAddress(String address) {
    this.address = address;
    setFilename();
  }

  public void setDrawable(BitmapDrawable drawable) {
    this.drawable = drawable;
  }

  public void setFilename() {
    this.addressCoded = Hashing.sha1Hex(address);
  }

  public void setX(double x) {
    this.x = x;
  }

  public void setY(double y) {
    this.y = y;
  }

  public void setid(double id) {
    this.id = id;
  }
}
