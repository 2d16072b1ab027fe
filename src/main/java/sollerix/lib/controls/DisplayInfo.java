/*
 * Captures the screen size and density values once from the context's display metrics, and maps
 * the density dpi onto a bucket enum. The fields never change after construction.
 */
package sollerix.lib.controls;

import android.content.Context;
import android.util.DisplayMetrics;

public class DisplayInfo {
	/**
	 * The larger and smaller screen sides, e.g. 1080x1920 gives 1920 and 1080. A square screen
	 * gives both the same value.
	 */
	private int longSide;
	private int shortSide;
	
	public enum DensityTypeEnum {
		Normal(160),
		Low(120),
		Medium(160),
		High(240),
		XHigh(320);
		
		private int dpi;
		
		private DensityTypeEnum(int dpi) {
			this.dpi = dpi;
		}
		
		/**
		 * Constants are checked in declaration order, so 160 returns Normal rather than Medium. A
		 * dpi matching no constant, such as 480, also falls back to Normal.
		 */
		public static DensityTypeEnum fromDpi(int dpi) {
			for (DensityTypeEnum dte : DensityTypeEnum.class.getEnumConstants()) {
				if (dte.getDpi() == dpi) {
					return dte;
				}
			}
			return Normal;
		}
		
		public int getDpi() {
			return this.dpi;
		}
	}
	
	private int screenWidth;
	private int screenHeight;
	private float density;
	private float densityDpi;
	private float scaledDensity;
	private float xdpi;
	private float ydpi;
	private DensityTypeEnum densityType = DensityTypeEnum.Normal;
	
	public DisplayInfo(Context c) {
		
		DisplayMetrics metrics = c.getResources().getDisplayMetrics();
		
		// densityDpi is also kept as a float below. The enum only keeps exact bucket matches.
		this.densityType = DensityTypeEnum.fromDpi(metrics.densityDpi);
		
		this.screenWidth = metrics.widthPixels;
		this.screenHeight = metrics.heightPixels;
		this.density = metrics.density;
		this.densityDpi = metrics.densityDpi;
		this.scaledDensity = metrics.scaledDensity;
		this.xdpi = metrics.xdpi;
		this.ydpi = metrics.ydpi;
		
		this.longSide = this.screenWidth > this.screenHeight ? this.screenWidth : this.screenHeight;
		this.shortSide = this.longSide == this.screenWidth ? this.screenHeight : this.screenWidth;
	}
	
	public int getScreenWidth() {
		return screenWidth;
	}
	
	public int getScreenHeight() {
		return screenHeight;
	}

	public float getDensity() {
		return density;
	}

	public float getDensityDpi() {
		return densityDpi;
	}

	public float getScaledDensity() {
		return scaledDensity;
	}

	public float getXdpi() {
		return xdpi;
	}

	public float getYdpi() {
		return ydpi;
	}
}
