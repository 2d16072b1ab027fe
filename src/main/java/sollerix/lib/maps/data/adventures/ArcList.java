/*
 * Builds Arc objects from each value of a JSON object and skips entries that fail to parse.
 * updateIndexes sets each arc's index to its current list position.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;

import java.util.ArrayList;

import org.json.JSONObject;

public class ArcList extends ArrayList<Arc> 
{
	public ArcList()
	{
		super();
	}
	
	public ArcList(JSONObject json)
	{		
		if (json == null)
			return;
		
        JsonKeys keys = new JsonKeys(json.keys());			
        for (String key: keys)
        {
        	try
        	{
        		super.add(new Arc(json.getJSONObject(key)));
        	}
        	catch (Exception e)
        	{
        	}
        }	
        
        if (super.size() == 0)
        {
        	return;
        }        
	}
	
	/**
	 * Call this after the list changes so that each stored index matches its position.
	 */
	public void updateIndexes()
	{
		for (int i = 0; i < super.size(); i++)
			super.get(i).setIndex(i);
	}
}
