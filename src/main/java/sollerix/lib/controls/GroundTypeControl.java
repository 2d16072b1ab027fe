/*
 * Renders a horizontal strip showing ground cover along an adventure's route. setAdventure stores
 * each point's distance from the previous point and sums them into totalDistance. rebuildBitmap
 * then groups consecutive points with the same corine code into runs. Each run is painted as a
 * repeating tile from the asset "corine/<code>.png", with a width proportional to the run's share
 * of the total distance. Decoded tiles, including missing ones stored as null, are cached in a
 * TileList, and onDraw only copies the prepared bitmap.
 */
package sollerix.lib.controls;

import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Point;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class GroundTypeControl extends View {
	
	private class Tile {
		private int id;
		private BitmapDrawable drawable;
	
		public int getId() {
			return id;
		}
		
		public BitmapDrawable getDrawable() {
			return drawable;
		}
		
		public Tile(int id, BitmapDrawable drawable) {
			this.id = id;
			this.drawable = drawable;
		}
		
	}

	private class TileList extends ArrayList<Tile> {
		public Tile findTile(int id) {
			for (Tile tile : this) {
				if (tile.getId() == id) {
					return tile;
				}
			}
			return null;
		}
	}

	private int width;
	private int height;
	private AssetManager assets;
	private Context context;
	private Adventure adventure;
	private TileList tiles;
	private Paint fillPaint;
	private Bitmap groundBitmap;
	private boolean drawn;
	private double totalDistance;
	
	public GroundTypeControl(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context);
	}

	public GroundTypeControl(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}

	private int distanceToPixels(double value) {
		// Maps route distance to x pixels. Example: width 200 and totalDistance 1000 turn a 250
		// run into 50 px.
		return (int) (value * width / totalDistance);
	}
	
	private void rebuildBitmap() {
		// Before the view has a size there is nothing to draw into; onSizeChanged calls back here
		// once it has one.
		if (width == 0 || height == 0) { return; }
		if (groundBitmap != null) {
			if (groundBitmap.isRecycled() == false) {
				groundBitmap.recycle();
			}
			groundBitmap = null;
		}
		groundBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(groundBitmap);
		canvas.drawRect(0, 0, width, height, fillPaint);
		if (adventure == null) {
			return;
		}
		if (adventure.getPoints().size() == 0) {
			return;
		}
		// corine holds the code of the run in progress. separatedDistance is where that run
		// starts, and accumulatedDistance is its length so far.
		int corine = adventure.getPoints().get(0).getCorine(); //first item
		double accumulatedDistance = 0;
		double separatedDistance = 0;
		BitmapDrawable drawable;
		for (int i = 1; i < adventure.getPoints().size(); i++) {
			Point point = adventure.getPoints().get(i);
			// A point's distance is measured from the previous point and is added before the code
			// check. So the segment that crosses into a new code counts toward the run that ends
			// there.
			accumulatedDistance += point.getDistance();
			if (point.getCorine() == corine) { continue; }
			// When a code has no tile, the neighbouring codes code-1 and then code+1 are tried
			// before the run is left as the grey background.
			drawable = loadTile(corine);
			if (drawable == null) {
				drawable = loadTile(corine - 1);
			}
			if (drawable == null) {
				drawable = loadTile(corine + 1);
			}
			if (drawable != null) {
				int pixelsLeft = distanceToPixels(separatedDistance);
				// Left and right edges are rounded separately, so adjacent runs can overlap or
				// leave a 1 px gap.
				int pixelsRight = pixelsLeft + distanceToPixels(accumulatedDistance);
				drawable.setBounds(pixelsLeft, 0, pixelsRight, height);
				drawable.draw(canvas);
			}
			separatedDistance += accumulatedDistance;
			accumulatedDistance = 0;
			corine = point.getCorine();
		}
		// The last run stretches to the right edge, and unlike earlier runs it uses only its exact
		// code's tile.
		drawable = loadTile(corine);
		if (drawable != null) {
			drawable.setBounds(distanceToPixels(separatedDistance), 0, width, height);
			drawable.draw(canvas);
		}
		// Set only after a full route has been drawn, which stops onSizeChanged from rebuilding on
		// later resizes.
		drawn = true;
	}
	
	private void init(Context context) {
		tiles = new TileList();
		this.context = context;
		assets = this.context.getAssets();
		fillPaint = new Paint();
		fillPaint.setColor(Color.argb(255, 51, 51, 51));
		fillPaint.setStyle(Paint.Style.FILL_AND_STROKE);
	}

	public BitmapDrawable loadTile(int id) {
		// The cache also holds null for assets that failed to open, so a missing tile is looked up
		// only once.
		Tile tile = tiles.findTile(id);
		if (tile != null) {
			return tile.getDrawable();
		}
		InputStream in = null;
		BitmapDrawable d = null;
		try {
			in = assets.open("corine/" + id + ".png");
			Bitmap tileImage = BitmapFactory.decodeStream(in);
			d = new BitmapDrawable(context.getResources(), tileImage);
			d.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
		} catch (IOException ex) {
			// a missing tile is cached as null
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		tiles.add(new Tile(id, d));
		return d;
	}

	public Adventure getAdventure() {
		return adventure;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (width == 0 || height == 0) { return; }
		if (groundBitmap == null) {
			return;
		}
		canvas.drawBitmap(groundBitmap, 0, 0, null); 
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		width = w;
		height = h;
		// Resizes rebuild the strip only until the first complete drawing; after that the old
		// bitmap is kept.
		if (drawn == false) {
			rebuildBitmap();
		}
	}
	
	public void setAdventure(Adventure adventure) {
		this.adventure = adventure;
		totalDistance = 0;
		Point previousPoint = null;
		// The first point gets no distance, and a NaN result from distanceTo counts as 0, so
		// totalDistance stays a finite sum.
		for (Point point : this.adventure.getPoints()) {
			if (previousPoint != null) {
				double distance = previousPoint.distanceTo(point);
				if (Double.isNaN(distance)) {
					distance = 0;
				}
				point.setDistance(distance);
				totalDistance += point.getDistance();
			}
			previousPoint = point;
		}
		rebuildBitmap();
		invalidate();
	}
	
}
