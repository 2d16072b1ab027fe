/*
 * Holds one point of interest whose text is stored as HTML in a local and an English version,
 * keyed either by a POI id or by an exact latitude/longitude pair. An instance comes from a parsed
 * key looked up in the htmlpois table, from a database cursor, or from a Site whose fields are
 * turned into HTML with embedded photos; save writes the row back. Both database paths go through
 * init, which splits a photo list off the stored HTML. getName and getPreview then pick the
 * language version and pull a thumbnail and a text snippet out of it.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.imagecache.CachedImage;
import sollerix.lib.sites.Site;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.utils.LocaleDefaults;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

public class HtmlPoi
{
	private String poiId;
	private String key;
	private String openingHours;
	private String terrain;
	private String restrictions;
	private String warnings;
	private String notes;
	private String accessText;
	private String seasonal;
	private String openText;

	private double lat;
	private double lon;
	private long rowId;
	/**
	 * Both name fields hold HTML rather than plain names, and getName chooses one of them by
	 * locale.
	 */
	private String nameLocal;
	private String nameEn;
	/**
	 * Photo names whose thumbnail file exists, filled once by loadPhotos from the text after the
	 * separator in a stored name.
	 */
	private ArrayList<String> photos;

	private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

	public HtmlPoi()
	{
		photos = new ArrayList<>();
		poiId = "";
		key = "";
		seasonal = "";
		init(0, 0, "", "", 0, "");
	}

	/**
	 * A key with one part is taken as a POI id; a key with two or more slash-separated parts is
	 * read as longitude then latitude, so "23.7/37.9" gives lon 23.7 and lat 37.9 with an empty
	 * id. Returns null for a null key or one that splits into nothing, such as "/", and otherwise
	 * loads the matching row through the three-argument constructor.
	 */
	public static HtmlPoi parse(String key)
	{
		double lat = 0;
		double lon = 0;

		String poiId = "";
		String[] chunks;

		if (key ==null) return null;
		chunks = key.split("/");
		if (chunks.length < 1) return null;
		if (chunks.length == 1)
		{
			poiId = key.trim();
		} else
		{
			lon = parseCoord(chunks[0]);
			lat = parseCoord(chunks[1]);
		}

		return new HtmlPoi(lat, lon, poiId);
	}

	/**
	 * Unparsable text becomes 0, which load treats as no coordinate.
	 */
	private static double parseCoord(String value)
	{
		try
		{
			Double d = Double.parseDouble(value);
			return d;
		} catch (Exception e)
		{

		}
		return 0;
	}

	/**
	 * Opens the primary app database only for this lookup and closes it after load has filled the
	 * fields.
	 */
	public HtmlPoi(double lat, double lon, String poiId)
	{
		RetryingDatabase db = DatabaseManager.getAppPrimary();
		this.photos = new ArrayList<>();
		this.poiId = poiId;
		key = "";
		seasonal = "";
		load(db, lat, lon, poiId);
		db.close();
	}

	/**
	 * The info fields must be set before the two buildHtml calls, because buildHtml reads them
	 * through buildInfo; both languages share the same photos and the same info block.
	 */
	public HtmlPoi(Site site)
	{
		String[] photos;

		this.photos = new ArrayList<>();
		poiId = "";

		photos = site.getPhotos();
		rowId = site.getDbId();
		key = site.getName();

		lat = site.getLat();
		lon = site.getLng();
		seasonal = site.getAddress();
		warnings = site.getTel();
		notes = site.getTown();
		openingHours = site.getFirm();
		openText = site.getPoiTypeText();
		restrictions = site.getInfo();
		accessText = site.getAccess();
		terrain = site.getTerrain();

		nameEn = buildHtml(site.getRegionEnParts(), site.getTitleEn(), site.getDescEn(), site.getUrlEnParts(), photos);
		nameLocal = buildHtml(site.getRegionGrParts(), site.getTitleGr(), site.getDescGr(), site.getUrlGrParts(), photos);

	}

	public ArrayList<String> getPhotos()
	{
		return photos;
	}

	/**
	 * Turns null names and a null id into empty strings. When a name contains the <~> separator
	 * after its first character, the name is cut there and the comma-separated tail goes to
	 * loadPhotos. Because loadPhotos stops once it has any photos, photos found from the local
	 * version take precedence over those from the English one.
	 */
	private void init(double lat, double lon, String nameLocal, String nameEn, long rowId, String poiId)
	{
		this.lat = lat;
		this.lon = lon;
		this.rowId = rowId;

		if (nameLocal == null) nameLocal = "";
		int p = nameLocal.indexOf("<~>");
		if (p>0)
		{
			loadPhotos(nameLocal.substring(p+"<~>".length()));
			nameLocal = nameLocal.substring(0, p);
		}
		this.nameLocal = nameLocal;

		if (nameEn == null) nameEn = "";
		p = nameEn.indexOf("<~>");
		if (p>0)
		{
			loadPhotos(nameEn.substring(p+"<~>".length()));
			nameEn = nameEn.substring(0,p);
		}
		this.nameEn = nameEn;

		if (poiId == null) poiId = "";
		this.poiId = poiId;
	}

	/**
	 * Looks up by poi_id when an id is given, otherwise by exact lat and lon values; with no id
	 * and a zero coordinate it returns at once and leaves the fields as they were. Only the first
	 * matching row is read. With no match the object keeps the requested position and id, with
	 * empty names and row id 0, so a later save inserts a new row.
	 */
	private void load(RetryingDatabase db, double lat, double lon, String poiId)
	{
		this.poiId = poiId;

		String sql;
		String[] args;
		Cursor c;

		if (poiId == null || poiId.length() == 0)
		{
			if (lat == 0 || lon == 0) return;
			sql = "select * from htmlpois where "
					+ "lat" + " = " + Double.toString(lat) + " and "
					+ "lon" + " = " + Double.toString(lon);
			args = null;
		} else
		{
			sql = "select * from htmlpois where "
					+ "poi_id" + " = ?";
			args = new String[]{poiId};
		}
		c = db.rawQuery(sql, args);
		if (c.moveToFirst())
		{
			readCursor(c);
		} else
		{
			// nothing in database
			init(lat, lon, "", "", 0, poiId);
		}
		c.close();
	}

	/**
	 * Does nothing if photos were already collected; each name is kept only if its thumbnail file,
	 * the name with _t appended, exists in storage.
	 */
	private void loadPhotos(String photos)
	{
		if (this.photos.size() > 0) return;
		for (String photo : photos.split(","))
		{
			File file = StorageDirs.getFile(photo+"_t");
			if (file.exists()) this.photos.add(photo);
		}
	}


	/**
	 * Builds the page in a fixed order: the title heading; then either the info block or, only
	 * when info is empty, the region line; then the photos, the description and the links.
	 */
	private String buildHtml(String[] regionParts, String title, String desc, String[] url, String[] images)
	{
		StringBuilder sb = new StringBuilder();
		String info;

		if ((title != null) && (title.length() > 0))
		{
			sb.append("<p>"+"<h2>" + title + "</h2>"+"</p>");
		}

		info = buildInfo();
		if (info.length() >0 )
		{
			sb.append("<p>"+info+"</p>");
		} else
		{
			if ((regionParts != null) && (regionParts.length > 0))
			{
				String regionText = "";
				// Region parts are joined from last to first, so {"A","B","C"} becomes "C, B, A".
				for (int i = regionParts.length - 1; i> -1; i--)
				{
					if (regionText.length() > 0)
					{
						regionText += ", ";
					}
					regionText += regionParts[i];
				}
				sb.append("<p>"+"<b>" + regionText + "</b>"+"</p>");
			}
		}

		if ((images != null) && (images.length > 0))
		{
			File file;
			ByteArrayOutputStream stream;
			byte[] array;
			Bitmap icon;
			byte[] fileArray;
			int arrayLength;
			int shown;

			shown = 0;
			sb.append("<p>");
			for (String image:images)
			{
				file = StorageDirs.getFile(image);
				if (file.exists())
				{
					fileArray = CachedImage.readCachedFile(file);
					if ((fileArray == null) || (fileArray.length == 0)) continue;
					arrayLength = fileArray.length;
					icon = BitmapFactory.decodeByteArray(fileArray,0, arrayLength);
					if (icon == null) continue;

					stream = new ByteArrayOutputStream();
					icon.compress(Bitmap.CompressFormat.PNG, 100, stream);
					array = stream.toByteArray();
					if (shown > 0) sb.append("<br/><br/>");
					shown++;
					sb.append("<a href=\"photo://" + image+"\">");
					sb.append("<img src=\"data:image/png;base64,");
					sb.append(Base64.encodeToString(array, Base64.NO_WRAP));
					sb.append("\" style=\"max-width:95%"+"\"/>");
					sb.append("</a>");
				}
			}
			sb.append("</p>");
		}

		if ((desc != null) && (desc.length() > 0))
		{
			sb.append("<p>"+desc+"</p>");
		}

		if ((url != null) && (url.length > 0))
		{
			String urls = "";
			// Each URL becomes a link showing its own address, one per line.
			for (int i = 0; i< url.length; i++)
			{
				if (urls.length() > 0) urls += "<br/>";
				urls += "<a href=\""+url[i]+"\">"+url[i]+"</a>";
			}
			sb.append("<p>"+urls+"</p>");
		}

		return sb.toString();
	}

	/**
	 * Values shorter than two characters count as empty, so a single-character field is left out
	 * of the info block.
	 */
	private boolean hasText(String text)
	{
		if (text == null) return false;
		return text.length() >= 2;
	}

	/**
	 * Joins the non-empty fields with line breaks in this fixed order. Opening hours are bolded,
	 * and terrain, open and access each get a bold localized label, so terrain "rocky" with access
	 * "path" gives the terrain label and rocky, a break, then the access label and path.
	 */
	private String buildInfo()
	{
		String text = "";

		text = appendField(text, openingHours, true, 0);
		text = appendField(text, terrain, false, R.string.label_terrain);
		text = appendField(text, openText, false, R.string.label_open);
		text = appendField(text, accessText, false, R.string.label_access);
		text = appendField(text, restrictions, false, 0);
		text = appendField(text, seasonal, false, 0);
		text = appendField(text, warnings, false, 0);
		text = appendField(text, notes, false, 0);
		return text;
	}

	/**
	 * A hintRes of 0 means no label is put in front of the value.
	 */
	private String appendField(String text, String value, boolean bold, int hintRes)
	{
		if (!hasText(value)) return text;
		if (text.length() > 0) text+="<br/>";
		if (hintRes != 0)
		{
			text += "<b>"+ AppBase.getInstance().getString(hintRes)+"</b> ";
		}
		if (bold)
		{
			value = "<b>" + value + "</b>";
		}
		text += value;
		return text;
	}

	public void setLat(double lat)
	{
		this.lat = lat;
	}

	/**
	 * Row id 0 means the row is not yet stored, so it is inserted and the new id is kept; a second
	 * save then updates that row instead of inserting again. The app_id column ties the row to the
	 * current application tag, which HtmlPoiList.save uses when clearing rows.
	 */
	public void save(RetryingDatabase db)
	{
		ContentValues c;

		c = new ContentValues();
		c.put("lat", lat);
		c.put("lon", lon);
		c.put("name_local", nameLocal);
		c.put("name_en", nameEn);
		c.put("poi_id", poiId);
		c.put("app_id", Shared.AppConfig.getApplicationTag());

		if (rowId == 0)
		{
			rowId = db.insert("htmlpois", null, c);
		} else
		{
			db.update("htmlpois", c, "_id=" + rowId, null);
		}
	}

	/**
	 * Reads the current row and passes it through init, so stored names get the same photo
	 * splitting and null handling as the other paths.
	 */
	public void readCursor(Cursor c)
	{
		double lat;
		double lon;
		String nameLocal;
		String nameEn;
		String poiId;
		long rowId;

		lat = c.getDouble(c.getColumnIndex("lat"));
		lon = c.getDouble(c.getColumnIndex("lon"));
		nameLocal = c.getString(c.getColumnIndex("name_local"));
		nameEn = c.getString(c.getColumnIndex("name_en"));
		rowId = c.getLong(c.getColumnIndex("_id"));
		poiId = c.getString(c.getColumnIndex("poi_id"));

		init(lat, lon, nameLocal, nameEn, rowId, poiId);
	}

	public String getPoiId()
	{
		return poiId;
	}

	public void setLon(double lon)
	{
		this.lon = lon;
	}

	public void setPoiId(String poiId)
	{
		this.poiId = poiId;
	}

	public void setNameLocal(String nameLocal)
	{
		if (nameLocal == null) nameLocal = "";
		this.nameLocal = nameLocal;
	}

	public boolean hasName()
	{
		String name = getName();
		return (name !=null) && (name.length()!=0);
	}

	/**
	 * With an English default locale the English HTML is preferred, otherwise the local one;
	 * either falls back to the other when it is null or empty.
	 */
	@SuppressLint("DefaultLocale")
	public String getName()
	{
		Locale defaultLocale;
		String locale;
		String name;

		defaultLocale = LocaleDefaults.getDefaultLocale();
		locale = defaultLocale.getLanguage().toLowerCase();

		if (locale.equals("en"))
		{
			name = nameEn;
			if ((name == null) || (name.length() == 0)) name = nameLocal;
		} else
		{
			name = nameLocal;
			if ((name == null) || (name.length() == 0)) name = nameEn;
		}

		return name;
	}

	public void setNameEn(String nameEn)
	{
		if (nameEn == null) nameEn = "";
		this.nameEn = nameEn;
	}

	public double getLat()
	{
		return lat;
	}

	public double getLon()
	{
		return lon;
	}

	/**
	 * A thumbnail and a lightly cleaned text snippet taken from the POI HTML for a compact
	 * preview.
	 */
	public class PoiPreview
	{
		private Bitmap bitmap;
		private String text;

		PoiPreview(Bitmap bitmap, String text)
		{
			this.bitmap = bitmap;
			cleanText(text);
		}

		/**
		 * Removes only b and br tags, in their open, close and both self-closing forms, then
		 * collapses runs of spaces to one, so "a  <b>x</b>   b" becomes "a x b". Other tags are
		 * left in place, and a null text leaves the field null.
		 */
		private void cleanText(String text)
		{
			String built;

			if (text == null) return;
			String itag;
			String ifinish;
			String itagShort;
			String itagShort2;

			for (String tag: new String[]{"b","br"})
			{

				itag = "<" + tag + ">";
				ifinish = "</" + tag + ">";
				itagShort = "<" + tag + "/>";
				itagShort2 = "<" + tag + " />";

				text = text.replace(itag, "").replace(ifinish, "").replace(itagShort,"").replace(itagShort2, "");
			}

			do
			{
				built = text.replace("  ", " ");
				if (built==text) break;
				text = built;
			} while (built.contains("  "));

			this.text = text;
		}

		public String getText()
		{
			return text;
		}

		public Bitmap getBitmap()
		{
			return bitmap;
		}

		/**
		 * True when either a bitmap or a non-empty text was found.
		 */
		public boolean hasContent()
		{
			if (bitmap != null) return true;
			return (text != null) && (text.length() > 0);

		}
	}

	public PoiPreview getPreview()
	{
		Bitmap bitmap;
		String text;
		String name;
		int p;

		text = null;

		bitmap = null;


		name = getName();
		if (name.length() > 0)
		{
			String pre;
			String post;

			pre = "<a href=\"photo://";
			post = "\"";

			p = name.indexOf(pre);
			if (p>0)
			{
				String photoPart = name.substring(p+pre.length());
				p = photoPart.indexOf(post);
				if (p > 0)
				{
					// The photo name runs up to the closing quote, and GIF files are not decoded.
					CachedImage thumb = new CachedImage(photoPart.substring(0, p));
					String file;
					String extension;

					file = thumb.getLocalPath();
					extension = file.toLowerCase();
					if (!extension.endsWith(".gif"))
					{
						File cacheFile = new File(file);
						if (cacheFile.exists())
						{
							byte[] storedImage;
							int length;
							int width;
							int height;


							storedImage = CachedImage.readCachedFile(cacheFile);
							if (((storedImage != null) && (storedImage.length > 0)))
							{
								length = storedImage.length;
								try
								{
									BitmapFactory.Options options= new BitmapFactory.Options();
									options.inPreferredConfig = Bitmap.Config.ARGB_8888;
									bitmap= BitmapFactory.decodeByteArray(storedImage,0, length);
									// The ratio uses integer division, so a 900 by 300 image gives
									// 3 and is dropped, while an 800 by 300 image gives 2 and is
									// kept.
									width = bitmap.getWidth();
									height = bitmap.getHeight();
									// very wide images are not used as preview
									if (width/height >= 3)
									{
										bitmap = null;
									}

								} catch (Exception e)
								{
									// Any decode failure leaves the preview without an image.
									bitmap = null;
								}
							}
						}
					}
				}
			}

			// The text snippet is whatever lies between this paragraph-and-span opening and the
			// next closing span.
			pre = "<p style=\"text-align:justify\"><span>";
			post = "</span>";

			p = name.indexOf(pre);
			if (p>0)
			{
				name = name.substring(p+pre.length());
				p = name.indexOf(post);
				if (p > 0)
				{
					text = name.substring(0, p);
				}
			}


		}


		return new PoiPreview(bitmap, text);
	}

}
