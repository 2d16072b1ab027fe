/*
 * Models a map point of interest read from compact JSON keys: a URL, a key, latitude y, longitude
 * x, a group, and Greek, English and French names and info. The icon file name is the key plus
 * .svg, and getPhoto wraps it in a CachedImage. getDrawable and getMarker both load lazily through
 * loadImage, which decodes the cached SVG if the file is on disk and the bundled default
 * otherwise. loadImage sets both fields at once, so whichever getter is called first does the work
 * for both.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonProperty;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.maps.layers.SvgBitmap;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.io.ByteArrayInputStream;
import java.io.File;

import org.json.JSONObject;
import org.oscim.android.canvas.AndroidBitmap;
import org.oscim.layers.marker.MarkerSymbol;

@SuppressWarnings("unchecked")
public class App extends JsonDataObject {

  private final String iconSuffix = ".svg";
  @JsonProperty(key = "u")
  private String url;
  @JsonProperty(key = "t")
  private String key = "";
  @JsonProperty(key = "y")
  private double latitude = 0;
  @JsonProperty(key = "x")
  private double longitude = 0;
  @JsonProperty(key = "g")
  private String group = "";
  @JsonProperty(key = "ngr")
  private String nameGr = "";
  @JsonProperty(key = "nen")
  private String nameEn = "";
  @JsonProperty(key = "nfr")
  private String nameFr = "";
  @JsonProperty(key = "igr")
  private String infoGr = "";
  @JsonProperty(key = "ien")
  private String infoEn = "";
  @JsonProperty(key = "ifr")
  private String infoFr = "";
  private String icon;
  private Drawable drawable;
  private MarkerSymbol marker;

  public App(JSONObject json) {
    applyJson(json);
  }

  public CachedImage getPhoto() {
    return new CachedImage(getIcon(), "http://assets.example/topoguide_apps/app_mapping/icons/");
  }

  /**
   * Nothing is downloaded here; the cached file is decoded with ViewType.Map, while the bundled
   * fallback uses ViewType.RoundMap.
   */
  private void loadImage() {
    CachedImage photo = getPhoto();
    File file = new File(photo.getLocalPath());
    Bitmap bitmap;
    if (file.exists()) {
      byte[] bytes = CachedImage.readCachedFile(file);
      bitmap = SvgBitmap.decodeStream(new ByteArrayInputStream(bytes), SvgBitmap.ViewType.Map);
    } else {
      // fall back to the bundled default icon
      bitmap = SvgBitmap.loadBitmap("adventures/app", SvgBitmap.ViewType.RoundMap);
    }
    // The same bitmap backs both the Drawable and the marker, whose hotspot is centred on the
    // position.
    drawable = new BitmapDrawable(bitmap);
    marker = new MarkerSymbol(new AndroidBitmap(bitmap), MarkerSymbol.HotspotPlace.CENTER);
  }

  public String getDescription() {
    return getString(infoGr, infoEn, infoFr);
  }

  public Drawable getDrawable() {
    if (drawable == null) {
      loadImage();
    }
    return drawable;
  }

  public String getGroup() {
    return group;
  }

  /**
   * Built once from key and then reused; with the default empty key the name is just .svg.
   */
  public String getIcon() {
    if (icon == null) {
      icon = key + iconSuffix;
    }
    return icon;
  }

  public String getInfoEn() {
    return infoEn;
  }

  public String getInfoFr() {
    return infoFr;
  }

  public String getInfoGr() {
    return infoGr;
  }

  public String getKey() {
    return key;
  }

  public double getLatitude() {
    return latitude;
  }

  public double getLongitude() {
    return longitude;
  }

  public MarkerSymbol getMarker() {
    if (marker == null) {
      loadImage();
    }
    return marker;
  }

  public String getName() {
    return getString(nameGr, nameEn, nameFr);
  }

  public String getNameEn() {
    return nameEn;
  }

  public String getNameFr() {
    return nameFr;
  }

  public String getNameGr() {
    return nameGr;
  }

  public String getUrl() {
    return url;
  }

  @Override
  public void initedComplete() {
  }

}
