/*
 * Collects HtmlPoi entries from two HTML info files and replaces the app's rows in the htmlpois
 * table with them. reload runs a background task that parses the file returned for false into the
 * English names, then the file returned for true into the local names, then saves. Each file is
 * cut into blocks between start and end markers. addEntry merges blocks from both files into one
 * entry, matched by POI id or by coordinates, so the second pass fills in the other language of
 * entries the first pass created.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.help.ActivityAppInfo;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.util.ArrayList;

public class HtmlPoiList extends ArrayList<HtmlPoi>
{
    private static class LoadTask extends AsyncTask
    {
        @Override
        protected Object doInBackground(Object[] params)
        {
            return loadAll((Void[]) params);
        }

        /**
         * Works on a fresh list, so each reload rebuilds every row from the files alone; a missing
         * file just contributes nothing.
         */
        protected Void loadAll(Void... params)
        {
            Context context;
            File dataFile;

            HtmlPoiList list = new HtmlPoiList();

            context = AppBase.getContext();

            dataFile = ActivityAppInfo.getInfoFile(context, false);
            if ((dataFile != null)  && (dataFile.exists()))
            {
                list.parseEntries(ActivityAppInfo.readFileContents(dataFile), false);
            }

            dataFile = ActivityAppInfo.getInfoFile(context, true);
            if ((dataFile != null)  && (dataFile.exists()))
            {
                list.parseEntries(ActivityAppInfo.readFileContents(dataFile), true);
            }

            list.save();
            return null;
        }
    }

    public static void reload()
    {
        new LoadTask().execute(new Void[0]);
    }

    private double parseNumber(String item)
    {
        double number;
        try
        {
            number = Double.parseDouble(item);
        } catch (Exception e)
        {
            number = 0;
        }
        return number;
    }

    /**
     * Matches on exact double equality, so coordinates must parse to identical values.
     */
    public HtmlPoi findAt(double lat, double lon)
    {
        for (HtmlPoi poi : this)
        {
            if ((poi.getLat() == lat) && (poi.getLon() == lon)) return poi;
        }
        return null;
    }

    public HtmlPoi findByPoiId(String poiId)
    {
        for (HtmlPoi poi : this)
        {
            if (poi.getPoiId().equals(poiId)) return poi;
        }
        return null;
    }

    /**
     * A key with no slash is a POI id, and a match found by id has its coordinates zeroed so that
     * it is keyed by id alone. A key like "23.7/37.9" is read as lon 23.7 and lat 37.9, and a
     * match found by position has its id cleared. Without a match a new entry is added with those
     * values; primary then sets the local HTML, otherwise the English HTML is set.
     */
    public void addEntry(String key, String html, boolean primary)
    {
        double lon;
        double lat;
        String[] chunks;
        HtmlPoi found;

        if (key == null) return;
        chunks = key.split("/");
        if (chunks.length < 1) return;
        lon = 0;
        lat = 0;
        found = null;
        String poiId = key;
        if (chunks.length == 1)
        {
            found = findByPoiId(key);
            if (found !=null)
            {
                found.setLat(0);
                found.setLon(0);
            }
        } else
        {
            lon = parseNumber(chunks[0]);
            lat = parseNumber(chunks[1]);
            found = findAt(lat, lon);
            if (found != null)
            {
                found.setPoiId("");
            }
            poiId = "";
        }
        if (found ==null)
        {
            found = new HtmlPoi();
            found.setLat(lat);
            found.setLon(lon);
            found.setPoiId(poiId);
            super.add(found);
        }

        if (primary)
        {
            found.setNameLocal(html);
        } else
        {
            found.setNameEn(html);
        }
    }

    /**
     * Repeatedly finds the first start marker, reads the key up to the next quote and looks for
     * the matching end marker after it; the text from the start marker up to the end marker
     * becomes one entry. Parsing stops at the first missing marker or quote.
     */
    public void parseEntries(String file, boolean primary)
    {
        int i;
        int k;
        int n;
        int t;


        String sequence;
        String poikey;
        String range;
        String startMark;
        start:
        while(true)
        {
            startMark = "<div id=\"start_";
            i = file.indexOf(startMark);
            if (i < 0) break start;

            i += startMark.length();
            t = file.indexOf("\"",i);
            if (t < 0) break start;
            poikey = file.substring(i, t);

            n = file.indexOf("<br id=\"end_"+poikey, i);
            if (n < 0) break start;

            // the range starts at the opening div
            range = file.substring(i - startMark.length(), n);
            // Dropping everything before the end marker makes the next search find the following
            // block.
            file = file.substring(n);

            if (poikey.length() == 0)
            {
                sequence = "<a href=\"poi://";
                k = range.indexOf(sequence);
                if (k > 0)
                {
                    k += sequence.length();

                    sequence = "\"";
                    poikey = range.substring(k, range.indexOf(sequence, k));
                }

            }

            addEntry(poikey, range, primary);
        }
    }

    /**
     * Deletes all rows carrying this app's tag before saving each entry; new entries have row id
     * 0, so they are inserted.
     */
    public void save()
    {
        RetryingDatabase db = DatabaseManager.getAppSecondary();

        db.execSql("delete from htmlpois where app_id = '" + Shared.AppConfig.getApplicationTag()+"'");

        for (HtmlPoi poi: this)
        {
            poi.save(db);
        }

        db.close();

    }
}
