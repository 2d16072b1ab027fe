/*
 * Enumerates track surface types by numeric code. Each has a title string resource, a fill color,
 * an optional stroke color and a dash style, and is turned into Android Paint objects for drawing
 * tracks. The shorter constructors default the stroke color to noColor and the dash style to Fill.
 * Paints stay null until initAllPaints runs; after that they are held on the constants and shared
 * by every user. getGroupCode and getBaseCode fold the codes into coarser classes.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.R;

import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.PathEffect;

public enum Surface {
	/**
	 * None has no fill color, so initPaints makes no fill paint for it.
	 */
	None(-1, R.string.track_type_00_title, Palette.noColor, Palette.darkGrayColor),
	Road(0, R.string.track_type_00_title, Palette.darkBlueColor, -5340097),
	HighwayToll(11, R.string.track_type_11_title, Palette.darkBlueColor, -3257782),
	HighwayNoToll(12, R.string.track_type_12_title, Palette.darkBlueColor, -3257782),
	MotorwayToll(13, R.string.track_type_13_title, Palette.darkBlueColor, -7051937),
	MotorwayNoToll(14, R.string.track_type_14_title, Palette.darkBlueColor, -7051937),
	MajorRoad(20, R.string.track_type_20_title, Palette.darkBlueColor, -5340097),
	MainAsphaltRoad(21, R.string.track_type_21_title, Palette.darkBlueColor, -5340097),
	NarrowAsphaltRoad(22, R.string.track_type_22_title, Palette.darkBlueColor, -5340097),
	NarrowPavedRoad(23, R.string.track_type_23_title, Palette.darkBlueColor, -5340097),
	Ramp(25, R.string.track_type_25_title, Palette.darkBlueColor, -3257782),
	UnderConstruction(29, R.string.track_type_29_title, Palette.darkBlueColor, -65463), // color: Red
	MainDirtRoad(31, R.string.track_type_31_title, Palette.darkBlueColor, -3881788),
	SecondaryDirtRoad(41, R.string.track_type_41_title, Palette.darkBlueColor, -3881788),
	DirtRoadOfVariableConditions(42, R.string.track_type_42_title, Palette.darkBlueColor, -1973791),
	DirtRoadOnlyFor4x4Vehicle(50, R.string.track_type_50_title, Palette.darkBlueColor, -1),
	ImpassableRoad(60, R.string.track_type_60_title, Palette.darkBlueColor, -1),
	Street(83, R.string.track_type_83_title, Palette.darkBlueColor, -5340097),
	/**
	 * Entries with one color have no stroke color and get a single fill paint that carries their
	 * dash style.
	 */
	PedestrialStreet(85, R.string.track_type_85_title, Palette.darkGrayColor),
	EuropeanNationalTrailOnPedestrianWay(61, R.string.track_type_61_title, Palette.orangeColor, Palette.darkGrayColor),
	WaymarkedPedestrianWay(62, R.string.track_type_62_title, Palette.grayColor, Palette.darkGrayColor),
	PedestrianWay(63, R.string.track_type_63_title, Palette.darkGrayColor),
	EuropeanNationalTrailOnCobbledPath(64, R.string.track_type_64_title, Palette.orangeColor, Palette.darkGrayColor),
	WaymarkedCobbledPath(65, R.string.track_type_65_title, Palette.grayColor, Palette.darkGrayColor),
	CobbledPath(66, R.string.track_type_66_title, Palette.darkGrayColor),
	EuropeanNationalTrailOnPath(67, R.string.track_type_67_title, Palette.orangeColor, Palette.darkGrayColor, Palette.DashStyle.Dash1),
	WaymarkedPath(68, R.string.track_type_68_title, Palette.grayColor, Palette.darkGrayColor, Palette.DashStyle.Dash1),
	SecondaryWaymarkedPath(69, R.string.track_type_69_title, Palette.darkGrayColor, Palette.DashStyle.Dash1),
	Path(70, R.string.track_type_70_title, Palette.darkGrayColor, Palette.DashStyle.Dash1),
	SecondaryPath(71, R.string.track_type_71_title, Palette.darkGrayColor, Palette.DashStyle.Dash2),
	EuropeanNationalTrailOnFaintPath(72, R.string.track_type_72_title, Palette.orangeColor, Palette.darkGrayColor, Palette.DashStyle.Dash2),
	WaymarkedFaintPath(73, R.string.track_type_73_title, Palette.grayColor, Palette.darkGrayColor, Palette.DashStyle.Dash2),
	SecondaryWaymarkedFaintPath(74, R.string.track_type_74_title, Palette.darkGrayColor, Palette.DashStyle.Dash2),
	FaintPath(75, R.string.track_type_75_title, Palette.darkGrayColor, Palette.DashStyle.Dash3),
	SecondaryFaintPath(76, R.string.track_type_76_title, Palette.darkGrayColor, Palette.DashStyle.Dash3),
	WaymarkedNaturalLine(77, R.string.track_type_77_title, Palette.grayColor, Palette.darkGrayColor, Palette.DashStyle.Dash3),
	NaturalLine(78, R.string.track_type_78_title, Palette.darkGrayColor, Palette.DashStyle.Dash3),
	GeneralStreet(101, R.string.track_type_101_title, Palette.darkBlueColor, -5340097),
	GeneralDirtRoad(102, R.string.track_type_102_title, Palette.darkBlueColor, -1973791);

	/**
	 * Colors are packed ARGB ints as passed to Paint.setColor; noColor also serves as the marker
	 * for an absent color.
	 */
	private static class Palette {
		static int noColor = 0;
		static int orangeColor = -5120;
		static int grayColor = -32897;
		static int darkBlueColor = -9605519;
		static int darkGrayColor = -14475488;

		enum DashStyle {
			Fill,
			Dash1,
			Dash2,
			Dash3
		}
	}

	private int code;
	private int titleRes;
	private int fillColor;
	private int strokeColor;

	private Palette.DashStyle dashStyle;

	private Paint fillPaint;
	private Paint strokePaint;

	Surface(int code, int titleRes, int fillColor) {
		this(code, titleRes, fillColor, Palette.noColor, Palette.DashStyle.Fill);
	}

	Surface(int code, int titleRes, int fillColor, int strokeColor) {
		this(code, titleRes, fillColor, strokeColor, Palette.DashStyle.Fill);
	}

	Surface(int code, int titleRes, int fillColor, int strokeColor, Palette.DashStyle dashStyle) {

		this.code = code;
		this.titleRes = titleRes;

		this.fillColor = fillColor;
		this.strokeColor = strokeColor;

		this.dashStyle = dashStyle;
	}

	Surface(int code, int titleRes, int fillColor, Palette.DashStyle dashStyle) {
		this(code, titleRes, fillColor, Palette.noColor, dashStyle);
	}

	/**
	 * Linear search; an unknown code falls back to Road, not None, e.g. fromCode(999) gives Road.
	 */
	public static Surface fromCode(int code) {
		for (Surface surface : Surface.values()) {
			if (surface.code == code) {
				return surface;
			}
		}
		return Surface.Road;
	}

	/**
	 * Every paint uses STROKE style. Dash lengths are 20 on 5 off for Dash1, 10 on 5 off for Dash2
	 * and 5 on 5 off for Dash3, while Fill sets no path effect.
	 */
	private Paint createPaint(int color, int stroke, Palette.DashStyle dashStyle) {

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(color);
		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setStrokeWidth(stroke);
		paint.setStyle(Paint.Style.STROKE);

		if (dashStyle != Palette.DashStyle.Fill) {
			float dashOn = (dashStyle == Palette.DashStyle.Dash2) ? 10f : 5f;
			float dashOff = 5f;
			if (dashStyle == Palette.DashStyle.Dash1) {
				dashOn = 20f;
				dashOff = 5f;
			}
			PathEffect pathEffect = new DashPathEffect(new float[] { dashOn, dashOff }, 0f);
			paint.setPathEffect(pathEffect);
		}

		return paint;
	}

	/**
	 * Must run before getFillPaint or getStrokePaint return anything but null.
	 */
	public static void initAllPaints() {
		for (Surface surface : Surface.values()) {
			surface.initPaints();
		}
	}

	private void initPaints() {

		// With a stroke color, the fill becomes a solid 12-wide band and the 5-wide stroke carries
		// the dash; WaymarkedPath, for example, gets a solid fill plus a 20/5 dashed stroke.
		// Without one, as for Path, the 8-wide fill carries the dash itself. Existing paints are
		// kept, so repeat calls change nothing.
		boolean isLine = this.strokeColor != Palette.noColor && this.strokePaint == null;

		if (this.fillPaint == null && this.fillColor != Palette.noColor) {

			int fillWidth = isLine ? 12 : 8;
			Palette.DashStyle dashStyle = isLine ? Palette.DashStyle.Fill : this.dashStyle;

			this.fillPaint = createPaint(this.fillColor, fillWidth, dashStyle);
		}

		if (isLine) {
			this.strokePaint = createPaint(this.strokeColor, 5, this.dashStyle);
		}
	}

	/**
	 * Codes below 31 and 83 fold into 101, codes 31 to 60 into 102, and the rest are returned as
	 * they are, e.g. 22 gives 101, 42 gives 102, 70 stays 70.
	 */
	public int getGroupCode() {
		if (this.code < 0) {
			return -1;
		} else if (this.code < 31 || this.code == 83) {
			return 101;
		} else if (this.code < 61) {
			return 102;
		} else {
			return this.code;
		}
	}

	/**
	 * Same folding as getGroupCode below 61, but every code above 60 becomes 70, including 101 and
	 * 102 themselves, e.g. 78 gives 70.
	 */
	public int getBaseCode() {
		if (this.code < 0) {
			return -1;
		} else if (this.code < 31 || this.code == 83) {
			return 101;
		} else if (this.code < 61) {
			return 102;
		} else if (this.code > 60) {
			return 70;
		} else {
			return this.code;
		}
	}

	public int getCode() {
		return this.code;
	}

	public int getTitleRes() {
		return titleRes;
	}

	public Paint getFillPaint() {
		return this.fillPaint;
	}

	public Paint getStrokePaint() {
		return this.strokePaint;
	}
}
