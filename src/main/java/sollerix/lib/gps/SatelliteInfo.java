/*
 * Copies one GpsSatellite's readings into plain fields and converts its sky position for drawing:
 * azimuth becomes radians measured from East, and elevation becomes a distance from the zenith in
 * degrees. tracked is set when the PRN is in Shared.codeSetOne.
 */
package sollerix.lib.gps;

import sollerix.lib.Shared;

import android.location.GpsSatellite;

public class SatelliteInfo
{
	private float azimuth = 0;
	private float elevation = 0;
	private int snr;
	private String prnLabel = "";
	private boolean hasAlmanac;
	private boolean hasEphemeris;
	
	private Boolean usedInFix;
	private Boolean tracked = false;
	
	public SatelliteInfo(GpsSatellite sat)
	{
		int prn = sat.getPrn();
		azimuth = sat.getAzimuth();
		elevation = sat.getElevation();
		usedInFix = sat.usedInFix();
		prnLabel = ""+prn;
		// The SNR is truncated to a whole number.
		snr = (int)sat.getSnr();
		hasAlmanac = sat.hasAlmanac();
		hasEphemeris = sat.hasEphemeris();
		tracked = Shared.codeSetOne.contains( prn );
		normalizeAngles();
	}

	/**
	 * Examples: azimuth 90 (East) gives 0 rad and azimuth 0 (North) gives -π/2. Elevation 90
	 * (overhead) gives 0 and elevation 0 (horizon) gives 90, so larger values lie further from the
	 * centre.
	 */
	private void normalizeAngles() 
	{
		// Azimuth angle (001 to 359)
		// Elevation angle (00 to 90)
		
		// [0..360], CW; 0 == North
		azimuth -= 90f; // now East is 0
		azimuth = (float)Math.toRadians( azimuth );
		// [0..90], 0 -- on skyline (horizon), 90 -- over observer, 
		// so to reverse it relative the center
		elevation -= 90f;
		elevation = -elevation;
	}
	
	public float getAzimuth()	
	{
		return azimuth;
	}

	public float getElevation() 
	{
		return elevation;
	}

	public String getPrnLabel() 
	{
		return prnLabel;
	}

	public Boolean getUsedInFix()
	{
		return usedInFix;
	}

	public int getSnr() 
	{
		return snr;
	}

	public Boolean getTracked() 
	{
		return tracked;
	}
}
