/*
 * Draws a four-sector ring menu as a left-facing half ring centred near the view's right edge, and
 * reports which sector the user taps. onSizeChanged builds each sector's outline with
 * buildSectorPath and stores it, with a hit-test Region, through setSegment. onDraw paints those
 * paths and centres one icon in each, and onTouchEvent tests touches against the same regions. The
 * parallel arrays menuIcons, menuActionIds, menuPaths and menuRegions share one index, so sector i
 * shows icon i and reports action id i. highlightedIndex picks the press colour for one sector and
 * is rewritten by every touch event.
 */
package sollerix.lib.controls;

import sollerix.lib.AppBase;
import sollerix.lib.R;
import sollerix.lib.utils.ColorUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class StartMenu extends View
{
	/**
	 * Receives the entry of menuActionIds for the sector released on, not the sector's index.
	 */
	public interface OnStartMenuClickListener
	{
		public void onItemClick(int identifier);
	}

	private OnStartMenuClickListener listener;

	private float innerRadius;
	private float outerRadius;
	/**
	 * Upper bound for a sector's sweep, keeping it just short of a full turn in either direction.
	 */
	private final float maxSweepAngle = 359.9999f;

	private int menuColor;
	private int menuPressColor;
	private int[] menuActionIds;
	private Bitmap[] menuIcons;
	private Path[] menuPaths;
	private Region[] menuRegions;
	/**
	 * Sector drawn with pressPaint, or -1 for none; onTouchEvent resets it at the start of every
	 * event.
	 */
	private int highlightedIndex = -1;

	/**
	 * Sector hit by the last ACTION_DOWN, kept so ACTION_MOVE knows a press is in progress; -1
	 * when none.
	 */
	private int lastTouchedIndex = -1;
	private Paint normalPaint;
	private Paint pressPaint;

	public StartMenu(final Context context, final AttributeSet attrs, final int defStyle)
	{
		super(context, attrs, defStyle);

		init(context, attrs);
	}

	public StartMenu(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);

		init(context, attrs);
	}

	public StartMenu(final Context context)
	{
		super(context);

		init(context, null);
	}

	@SuppressLint("NewApi")
	public StartMenu(final Context context, final AttributeSet attrs, final int defStyle, final int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);

		init(context, attrs);
	}

	/**
	 * create a <b>path</b> of the specified <b>section</b> of a <b>ring</b> with the given <b>center</b> and <b>radii</b>, starting at <b>startDegree</b> and spanning <b>sweepDegree</b>
	 */
	private Path buildSectorPath(final float x0, final float y0, final float radius1, final float radius2, final float startDegree, final float sweepDegree)
	{
		// The sweep is clamped to plus or minus maxSweepAngle, and the start is moved back by 0.75
		// degrees.
		final float _sweep = (sweepDegree > maxSweepAngle) ? maxSweepAngle : ((sweepDegree < -maxSweepAngle) ? -maxSweepAngle : sweepDegree);
		final float _start = startDegree - 0.75f;

		// set bounds
		final RectF bounds1 = new RectF(x0 - radius2, y0 - radius2, x0 + radius2, y0 + radius2);
		final RectF bounds2 = new RectF(x0 - radius1, y0 - radius1, x0 + radius1, y0 + radius1);

		final Path pth = new Path();

		// build arc
		pth.moveTo((float) (x0 + radius1 * Math.cos(Math.toRadians(_start + 1.5f))), (float) (y0 + radius1 * Math.sin(Math.toRadians(_start + 1.5f))));
		// With startDegree 90 and sweep 45, _start is 89.25: the outline starts on the inner
		// radius at 90.75 degrees, runs out to the outer radius at the same angle, and the outer
		// arc then covers 89.25 to 134.25 degrees.
		pth.lineTo((float) (x0 + radius2 * Math.cos(Math.toRadians(_start + 1.5f))), (float) (y0 + radius2 * Math.sin(Math.toRadians(_start + 1.5f))));
		pth.arcTo(bounds1, _start, _sweep);

		// build arc
		final float _end = _start + _sweep;
		// The return edge goes to the inner radius at _end minus 1.5 (132.75 in the example), and
		// the inner arc runs backwards from 134.25 to 89.25, so filling the path gives the ring
		// section; Canvas angles run clockwise from the positive x axis because y grows downwards.
		pth.lineTo((float) (x0 + radius1 * Math.cos(Math.toRadians(_end - 1.5f))), (float) (y0 + radius1 * Math.sin(Math.toRadians(_end - 1.5f))));
		pth.arcTo(bounds2, _end, -_sweep);

		return pth;
	}

	/**
	 * Returns a square of half-size buttonHeight centred at distance buttonWidth from
	 * (iconPositionX, iconPositionY) along degrees; onDraw passes the ring's mid radius and a
	 * third of its thickness, so icons span two thirds of the ring width.
	 */
	private RectF computeIconBounds(final float degrees, final float iconPositionX, final float iconPositionY, final float buttonWidth, final float buttonHeight)
	{
        final float _posX = (float) (iconPositionX + buttonWidth * Math.cos(Math.toRadians(degrees)));
        final float _posY = (float) (iconPositionY + buttonWidth * Math.sin(Math.toRadians(degrees)));

        // set bounds
        return new RectF(_posX-buttonHeight, _posY-buttonHeight, _posX+buttonHeight, _posY+buttonHeight); 
	}

	private void notifyItemClicked(final int index)
	{
		// Does nothing without a listener or for an index outside menuActionIds.
		if (this.listener == null)
			return;

		if (index < 0 || index >= this.menuActionIds.length)
			return;

		final int identifier = this.menuActionIds[index];
		this.listener.onItemClick(identifier);
	}

	private void init(final Context context, final AttributeSet attrs)
	{
		final Resources res = context.getResources();

		// Defaults from colour resources; readAttributes may override them, and it must run before
		// the paints below are created because they take the colours once.
		this.menuColor = ColorUtils.getColor(context, R.color.start_menu);
		this.menuPressColor = ColorUtils.getColor(context, R.color.appthemelight_color);

		// read attributes
		readAttributes(context, attrs);

		// Outside the layout editor, slot 3's icon comes from the app services; a result of 0, or
		// edit mode, falls back to ic_start_info.
		int iconId = 0;
		if (!super.isInEditMode())
			iconId = AppBase.getInstance().getServices().getIconRes();
		if (iconId == 0)
			iconId = R.drawable.ic_start_info;

		this.menuIcons = new Bitmap[4];
		this.menuIcons[0] = BitmapFactory.decodeResource(res, R.drawable.ic_start_adventures);
		this.menuIcons[1] = BitmapFactory.decodeResource(res, AppBase.getInstance().getStartIconRes());
		this.menuIcons[2] = BitmapFactory.decodeResource(res, R.drawable.ic_start_map);
		this.menuIcons[3] = BitmapFactory.decodeResource(res, iconId);

		// Order must match menuIcons and the sector angles in onSizeChanged: index 0 spans 90 to
		// 135 degrees (bottom), index 3 spans 225 to 270 (top).
		this.menuActionIds = new int[] { R.id.action_adventures, R.id.action_pois, R.id.action_maps, R.id.action_app_info};

		this.menuPaths = new Path[4];
		this.menuRegions = new Region[4];

		this.normalPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.normalPaint.setStyle(Paint.Style.FILL);
		this.normalPaint.setColor(this.menuColor);
		this.normalPaint.setStrokeWidth(1);
		this.pressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		this.pressPaint.setStyle(Paint.Style.FILL);
		this.pressPaint.setColor(this.menuPressColor);
		this.pressPaint.setStrokeWidth(1);
	}

	private void setSegment(final Path path, final int index)
	{
		this.menuPaths[index] = path;

		// We need to create a Region that tells us later on what area the path occupies.
		final RectF bounds = new RectF();
		// Region.setPath needs a clip region; the path's bounds, truncated to ints, serve as the
		// clip, so the region matches the filled outline for hit-testing in onTouchEvent.
		path.computeBounds(bounds, true);
		final Region region = new Region();
		region.setPath(path, new Region((int) bounds.left, (int) bounds.top, (int) bounds.right, (int) bounds.bottom));
		this.menuRegions[index] = region;
	}

	private void readAttributes(final Context context, final AttributeSet attrs)
	{
		if (attrs == null)
			return;

		final TypedArray attrArray = context.obtainStyledAttributes(attrs, R.styleable.StartMenu);

		// getIndexCount covers only attributes actually set in XML, so unset ones keep the
		// defaults from init.
		for (int i = 0; i < attrArray.getIndexCount(); ++i)
		{
			final int attr = attrArray.getIndex(i);

			if (attr == R.styleable.StartMenu_menuColor)
				this.menuColor = attrArray.getColor(attr, this.menuColor);
			else if (attr == R.styleable.StartMenu_menuPressColor)
				this.menuPressColor = attrArray.getColor(attr, this.menuPressColor);
		}

		// Returns the TypedArray to the framework; it must not be read after this.
		attrArray.recycle();
	}

	@SuppressLint("DrawAllocation")
	@Override
	protected void onDraw(final Canvas canvas)
	{
		super.onDraw(canvas);

		final int iconPosX = getMeasuredWidth() - 2;
		final int iconPosY = getMeasuredHeight() / 2;
		// Icons sit on the ring's mid radius; outer 200 and inner 80 give r = 140 and iconSize =
		// 40, an 80-pixel square.
		final float r = (this.outerRadius + this.innerRadius) / 2.0f;
		final float iconSize = (this.outerRadius - this.innerRadius) / 3.0f;

		// iterate all paths and draw icons
		float currentStartAngle = 112.5f;
		for (int i = 0; i < this.menuPaths.length; ++i)
		{
			// draw the path
			final Paint pnt = this.highlightedIndex == i ? this.pressPaint : this.normalPaint;
			canvas.drawPath(this.menuPaths[i], pnt);

			// draw the icon
			final RectF bounds = computeIconBounds(currentStartAngle, iconPosX, iconPosY, r, iconSize);
			canvas.drawBitmap(this.menuIcons[i], null, bounds, null);

			// next angle
			currentStartAngle += 45.0f;
		}
	}

	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh)
	{
		// A zero size would give zero radii, so the earlier paths and regions are kept.
		if (w == 0 || h == 0)
			return;

		// Centre two pixels in from the right edge; h / 2 is integer division.
		final float x0 = w - 2;
		final float y0 = h / 2 - 2;

		// create the path using the drawable Path class:
		this.outerRadius = x0;
		// The outer radius reaches almost to the left edge and the inner is 40% of it: width 202
		// gives 200 and 80.
		this.innerRadius = x0 / 2.5f;

		setSegment(buildSectorPath(x0, y0, this.innerRadius, this.outerRadius, 90.0f, 45.0f), 0);
		setSegment(buildSectorPath(x0, y0, this.innerRadius, this.outerRadius, 135.0f, 45.0f), 1);
		setSegment(buildSectorPath(x0, y0, this.innerRadius, this.outerRadius, 180.0f, 45.0f), 2);
		setSegment(buildSectorPath(x0, y0, this.innerRadius, this.outerRadius, 225.0f, 45.0f), 3);
	}

	@SuppressLint({ "ClickableViewAccessibility", "ClickableViewAccessibility" })
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// Cleared on every event, so a highlight is set only by an ACTION_DOWN on a sector.
		this.highlightedIndex = -1;
		final int x = (int) event.getX();
		final int y = (int) event.getY();
		switch (event.getAction())
		{
			// Returning true claims the gesture so MOVE and UP follow; returning false when no
			// sector is hit lets the touch pass on.
			case MotionEvent.ACTION_DOWN:
				for (int i = 0; i < this.menuRegions.length; ++i)
				{
					final Region r = this.menuRegions[i];
					if (r.contains(x, y))
					{
						this.highlightedIndex = i;

						this.lastTouchedIndex = i;
						invalidate();
						return true;
					}
				}

				return false;

			case MotionEvent.ACTION_MOVE:
			{
				// While the finger is inside any sector the event is consumed without a redraw;
				// leaving every sector drops the tracked press.
				if (this.lastTouchedIndex >= 0)
				{
					for (int i = 0; i < this.menuRegions.length; ++i)
					{
						final Region r = this.menuRegions[i];
						if (r.contains(x, y))
							return true;
					}

					this.highlightedIndex = -1;
					this.lastTouchedIndex = -1;
				}

				invalidate();

				break;
			}
			// Fires for whichever sector the finger is released on, whether or not the press began
			// there.
			case MotionEvent.ACTION_UP:
				for (int i = 0; i < this.menuRegions.length; ++i)
				{
					final Region r = this.menuRegions[i];
					if (r.contains(x, y))
					{
						this.lastTouchedIndex = -1;

						notifyItemClicked(i);
						invalidate();
						return true;
					}
				}

				return false;

			// Redraws so the highlight cleared at the top of the method disappears.
			case MotionEvent.ACTION_OUTSIDE:
				invalidate();
				return true;
		}

		return false;
	}

	public void setOnStartMenuOnClickListener(final OnStartMenuClickListener listener)
	{
		this.listener = listener;
	}
}
