/*
 * Holds the App entries parsed from a JSON object whose values are app objects, stored in a
 * per-application file in the data directory. load reads that file when it exists. save rewrites
 * the file from new JSON, parses the same JSON again and queues each app's photo in the shared
 * image loader.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.AppBase;
import sollerix.lib.Shared;
import sollerix.lib.db.lib.JsonDataObject;
import sollerix.lib.db.lib.JsonKeys;
import sollerix.lib.storage.StorageDirs;
import sollerix.lib.imagecache.CachedImageList;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.json.JSONObject;

public class AppList extends ArrayList<App>
{
	/**
	 * Private, so lists are created only through load, fromJson and save.
	 */
	private AppList()
	{
		super();
	}
	
	public static AppList load()
	{
		AppList dest = new AppList();
		
		File file = getFile();
		if (!file.exists())
			return dest;
		
		JSONObject json = JsonDataObject.getJson(file);
		return fromJson(dest, json);
	}
	
	/**
	 * A null dest creates a new list and a null json returns dest unchanged. Parsed apps are
	 * appended, so entries already in dest remain.
	 */
	public static AppList fromJson(AppList dest, JSONObject json)
	{
		if (dest == null)
			dest = new AppList();
		
		if (json == null)
			return dest;

        try
        {    			
            JsonKeys keys = new JsonKeys(json.keys());
            for (String key: keys)
            {
            	try
            	{
            		// An entry that fails to parse is skipped without a message, and the other
            		// keys are still read.
            		dest.add(new App(json.getJSONObject(key)));
            	}
            	catch (Exception e)
            	{
            	}
            }			
        } 
        catch (Exception e) 
        {
            e.printStackTrace();
        }		
        
        return dest;		
	}
	
	/**
	 * The old file is deleted first, so a null json leaves no file and returns an empty list. A
	 * write failure is only printed, and the list is still built from the JSON in memory.
	 */
	public static AppList save(JSONObject json)
	{
		File file = getFile();
		if (file.exists())
			file.delete();
		
		if (json == null)
			return new AppList();
		
		FileOutputStream fileOutputStream = null;
		OutputStreamWriter outputStreamWriter = null; 
		
		try 
		{
			fileOutputStream = new FileOutputStream(file); 
            outputStreamWriter = new OutputStreamWriter(fileOutputStream);

            outputStreamWriter.write(json.toString());
        }
    	catch (IOException e) 
    	{
            e.printStackTrace();
        }
    	finally
    	{
    	    if (outputStreamWriter != null)
				try
				{
    	    		outputStreamWriter.close();
				}
				catch (IOException e)
				{
                    e.printStackTrace();
				}
    	    
    	    if (fileOutputStream != null)
				try
				{
					fileOutputStream.close();
				}
				catch (IOException e)
				{
                    e.printStackTrace();
				}
    	}		
		
		AppList list = fromJson(null, json);
		
		// load photos of apps
		CachedImageList imageLoader = AppBase.getInstance().getLoader();
		for (App a : list)
			imageLoader.addUnique(a.getPhoto());			
		
		return list; 
	}
	
	private static File getFile()
	{
		// The path is the data directory, a separator, the application tag and ".apps".
		return new File(StorageDirs.getDataDir() + File.separator + Shared.AppConfig.getApplicationTag() + ".apps");
	}
}
