/*
 * Builds Node objects from each value of a JSON object, skipping any entry that fails to parse. A
 * null JSON object leaves the list empty.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.db.lib.JsonKeys;

import java.util.ArrayList;

import org.json.JSONObject;

public class NodeList2 extends ArrayList<Node>
{
	public NodeList2()
	{
		super();
	}
	
	public NodeList2(JSONObject nodeList)
	{	
		if (nodeList == null)
			return;
		
        JsonKeys keys = new JsonKeys(nodeList.keys());			
        for (String key: keys)
        {
        	try
        	{
        		super.add(new Node(nodeList.getJSONObject(key)));
        	}
        	catch (Exception e)
        	{
        	}
        }			
	}
}
