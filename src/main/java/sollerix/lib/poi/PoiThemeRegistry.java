/*
 * Holds the POI type list read from the asset pois/theme.json as one shared instance. init must
 * run before findById or findByName, which scan the instance built by the most recent init. The
 * constructor reads the file as UTF-8, parses it, and loads the "pois", "places" and "topo"
 * objects in that order as groups POI, CITY and TOPO. A read or parse failure leaves the list
 * empty.
 */
package sollerix.lib.poi;

import sollerix.lib.db.lib.JsonKeys;

import android.content.Context;
import android.content.res.Resources;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;

import org.json.JSONObject;
import org.oscim.android.AndroidAssets;

public class PoiThemeRegistry extends ArrayList<PoiType>
{
	private static PoiThemeRegistry instance;

	private PoiThemeRegistry(Context ctx)
	{
		String content = null;

		InputStream data = AndroidAssets.readFileAsStream("pois/theme.json");
		if (data == null) return;

		try
		{
			char[] buffer = new char[4096];
			InputStreamReader r = new InputStreamReader(data, "UTF8");
			StringWriter sw = new StringWriter();
			int charsRead;
			while ((charsRead = r.read(buffer)) != -1)
				sw.write(buffer, 0, charsRead);
			content = sw.toString();
		} catch (Exception e)
		{
			return;
		} finally
		{
			try
			{
				data.close();
			} catch (Exception e)
			{
			}
		}

		if (content == null || content.length() == 0) return;

		JSONObject json = null;
		try
		{
			json = new JSONObject(content);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		if (json == null) return;

		Resources res = ctx.getResources();
		String packageName = ctx.getPackageName();

		loadEntries(optObject(json, "pois"), "POI", res, packageName);
		loadEntries(optObject(json, "places"), "CITY", res, packageName);
		loadEntries(optObject(json, "topo"), "TOPO", res, packageName);
	}

	private JSONObject optObject(JSONObject parent, String key)
	{
		try
		{
			return parent.getJSONObject(key);
		} catch (Exception e)
		{
			return null;
		}
	}

	public static void init(Context ctx)
	{
		instance = new PoiThemeRegistry(ctx);
	}

	private void loadEntries(JSONObject source, String group, Resources res,
			String packageName)
	{
		if (source == null) return;

		JsonKeys ids = new JsonKeys(source.keys());
		for (String key : ids)
		{
			// keys prefixed with "x" are skipped
			if (key.startsWith("x")) continue;

			String value = null;
			try
			{
				value = source.getString(key);
			} catch (Exception e)
			{
			}

			if (value == null || value.length() == 0) continue;

			int id = -1;
			try
			{
				id = Integer.parseInt(key);
			} catch (Exception e)
			{
			}

			// Keys must be non-negative integers, and each id is added only once, so when two
			// sections share an id the entry from the earlier section is kept.
			if (id < 0 || hasId(id)) continue;

			int strid = 0;
			int strid_plural = 0;

			try
			{
				// A value such as a.b is looked up as string resources a_b and a_b_plural and
				// stored with the name a/b; a resource that is missing gives id 0.
				String strName = value.replace(".", "_");
				strid = res.getIdentifier(strName, "string", packageName);
				strid_plural = res.getIdentifier(strName + "_plural", "string",
						packageName);
				// fall back to the singular string when no plural exists
				if (strid_plural == 0) strid_plural = strid;
			} catch (Exception e)
			{
			}

			super.add(new PoiType(id,group, value.replace(".", "/"), strid,
					strid_plural));
		}
	}

	private boolean hasId(int id)
	{
		for (PoiType pt : this)
			if (pt.getId() == id) return true;

		return false;
	}

	public static PoiType findById(int id)
	{
		// Id 0 returns null without scanning the list.
		if (id == 0) return null;

		for (PoiType pt : instance)
			if (pt.getId() == id) return pt;

		return null;
	}

	public static PoiType findByName(String name)
	{
		if (name == null) return null;

		// The query is uppercased and then compared exactly with each stored name.
		String typeName = name.toUpperCase();
		for (PoiType pt : instance)
			if (pt.getName().equals(typeName)) return pt;

		return null;
	}
}
