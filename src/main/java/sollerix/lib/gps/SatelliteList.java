/*
 * Builds a list of SatelliteInfo from a GpsSatellite iterator and counts the satellites used in
 * the fix while copying them.
 */
package sollerix.lib.gps;

import android.location.GpsSatellite;

import java.util.ArrayList;
import java.util.Iterator;

public class SatelliteList extends ArrayList<SatelliteInfo>
{
	private int usedCount;
	
	public SatelliteList()
	{
		
	}
	
	public SatelliteList(Iterator<GpsSatellite> satIterator)
	{
		while( satIterator.hasNext() )
		{
			final SatelliteInfo info = new SatelliteInfo( 
					satIterator.next() );
			
			if( info.getUsedInFix() )
				usedCount ++;
			
			super.add( info );
		}		
	}

	/**
	 * Counts only satellites added by the iterator constructor; later add calls leave the count
	 * unchanged.
	 */
	public int getUsedCount() 
	{
		return usedCount;
	}
}
