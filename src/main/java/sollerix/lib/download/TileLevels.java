package sollerix.lib.download;

import sollerix.lib.gps.projection.TileProjection;
import sollerix.lib.maps.data.adventures.Adventure;
import sollerix.lib.maps.data.adventures.Point;
import sollerix.lib.routing.Route;
import sollerix.lib.tracking.TrackPoint;

import java.util.ArrayList;

// a tile levels contains an list of Tile Grid-s
// a Tile Grid contains an array of tiles to be downloaded
// 
// A tile ref refers to a tile of a grid
// a tile ref denotes the task to download a certain tile
public class TileLevels extends ArrayList<TileGrid> {
	/**
	 * The codes are the values of the "start_command" intent extra. fromCode maps unknown codes to
	 * First.
	 */
	public enum StartCommand {
		First(0), Default(1), Force(2), Full(3);

		private int code;

		StartCommand(int code) {
			this.code = code;
		}

		public static StartCommand fromCode(final int code) {
			for (StartCommand l : StartCommand.values())
				if (l.code == code)
					return l;

			return StartCommand.First;
		}
	};

	/**
	 * Start levels below 10 are raised to 10. The three-argument constructor uses
	 * defaultStartLevel (18) as the end level.
	 */
	private final int minLevel = 10;
	private final int defaultStartLevel = 18;
	private final int defaultEndLevel = 17;
	/**
	 * Each route or adventure point adds a square of (2 * 5 + 1)^2 = 121 tiles.
	 */
	private final int neighborRadius = 5;

	private int cursor = 0;
	private int startLevel;
	private int endLevel;
	private int currentLevel;
	private int totalSize;
	private int fetchedCount;
	private boolean complete;
	private StartCommand startCommand;

	/**
	 * Creates the tile grids of the boundary from the start level up to the
	 * end level.
	 */
	public TileLevels(BoundingBox parBoundary, int parStartLevel,
			int parEndLevel, StartCommand startCommand) {
		super();
		init(parBoundary, parStartLevel, parEndLevel, startCommand);
	}

	/**
	 * Creates the tile grids of the boundary from the start level up to the
	 * default last level.
	 */
	public TileLevels(BoundingBox parBoundary, int parStartLevel,
			StartCommand startCommand) {
		super();
		init(parBoundary, parStartLevel, defaultStartLevel, startCommand);
	}

	private void init(BoundingBox boundary, int parStartLevel, int parEndLevel,
			StartCommand startCommand) {
		super.clear();
		totalSize = 0;

		startLevel = parStartLevel < minLevel ? minLevel : parStartLevel;
		this.startCommand = startCommand;
		endLevel = parEndLevel; // set to end level
		currentLevel = startLevel; // set to start level

		// maximum number of tiles, Full has no limit
		int maxSize = startCommand == StartCommand.Full ? Integer.MAX_VALUE
				: (startCommand == StartCommand.First ? 1000 : 15000);
		for (int level = startLevel; level <= endLevel; ++level) {
			TileGrid grid = new TileGrid(level, boundary.getMinLongitude(),
					boundary.getMaxLongitude(), boundary.getMaxLatitude(),
					boundary.getMinLatitude());

			// A grid that would reach the cap is left out, along with all higher levels. For
			// example, with First and grids of 300, 600 and 200, the first two (900) are kept and
			// the third stops the loop at 1100.
			if ((totalSize + grid.size()) >= maxSize) // stop before the limit
														// is reached
				break;

			super.add(grid);
			totalSize += grid.size();

			// currentLevel ends at the last level added, and complete is true only when that is
			// endLevel.
			currentLevel = level;
		}

		complete = currentLevel == endLevel;

		seekToTile();
	}

	private void recomputeSize() {
		totalSize = 0;

		for (TileGrid grid : this) {
			totalSize += grid.size();
		}
	}

	/**
	 * Adds tiles around the adventure points on levels above currentLevel. A grid of the same zoom
	 * is reused, otherwise a new one is appended. These tiles are not capped by maxSize.
	 */
	public void addTilesForAdventure(Adventure adventure) {
		adventure.loadInfo(false);

		for (int zoomLevel = currentLevel + 1; zoomLevel <= endLevel; ++zoomLevel) {
			TileGrid grid = null;

			for (TileGrid g : this) {
				if (g.getZoom() == zoomLevel) {
					grid = g;
					break;
				}
			}

			boolean gridIsNew = false;

			if (null == grid) {
				grid = new TileGrid(zoomLevel);
				gridIsNew = true;
			}

			int lastTx = 0;
			int lastTy = 0;

			for (Point p : adventure.getPoints()) {
				final int tx = (int) TileProjection.longitudeToTileX(zoomLevel,
						p.getX());
				final int ty = (int) TileProjection.latitudeToTileY(zoomLevel,
						p.getY());

				if (lastTx == tx && lastTy == ty)
					continue;

				lastTx = tx;
				lastTy = ty;

				for (int x = tx - neighborRadius; x <= (tx + neighborRadius); ++x) {
					for (int y = ty - neighborRadius; y <= (ty + neighborRadius); ++y) {
						grid.addTile(x, y);
					}
				}
			}

			if (gridIsNew) {
				super.add(grid);
			}
		}

		recomputeSize();
		complete = true;
	}

	/**
	 * Same as addTilesForAdventure, using the route's track points.
	 */
	public void addTilesForRoute(Route route) {
		route.loadPoints();

		for (int zoomLevel = currentLevel + 1; zoomLevel <= endLevel; ++zoomLevel) {
			TileGrid grid = null;

			for (TileGrid g : this) {
				if (g.getZoom() == zoomLevel) {
					grid = g;
					break;
				}
			}

			boolean gridIsNew = false;

			if (null == grid) {
				grid = new TileGrid(zoomLevel);
				gridIsNew = true;
			}

			int lastTx = 0;
			int lastTy = 0;

			for (TrackPoint p : route.getPoints()) {
				final int tx = (int) TileProjection.longitudeToTileX(zoomLevel,
						p.getLongitude());

				final int ty = (int) TileProjection.latitudeToTileY(zoomLevel, p.getLatitude());

				if (lastTx == tx && lastTy == ty) {
					continue;
				}

				lastTx = tx;
				lastTy = ty;

				for (int x = tx - neighborRadius; x <= (tx + neighborRadius); ++x) {
					for (int y = ty - neighborRadius; y <= (ty + neighborRadius); ++y) {
						grid.addTile(x, y);
					}
				}
			}

			if (gridIsNew) {
				super.add(grid);
			}
		}

		recomputeSize();
		complete = true;
	}

	public boolean isComplete() {
		return complete;
	}

	/**
	 * When DownloadSettings holds a saved position, tiles are consumed up to the saved zoom, x and
	 * y, so a restart resumes after it. The skipped tiles count toward fetchedCount.
	 */
	public boolean seekToTile() {
		cursor = 0;

		if (!DownloadSettings.isComplete()) {
			return false;
		}

		int lastLevel = startLevel;
		int lastMapCode = DownloadSettings.getMapCode();

		if (lastLevel > lastMapCode) {
			return true;
		}

		// seek to the last found task
		while (true) {
			TileRef tr = nextTile();

			if (null == tr) {
				DownloadSettings.setEnabled(true, 0);
				return false;
			}

			lastLevel = tr.getZoom();

			if (tr.getZoom() == lastMapCode
					&& tr.getX() == DownloadSettings
							.getBookCode()
					&& tr.getY() == DownloadSettings
							.getDataCode()) {
				return true;
			}
		}
	}

	// returns the next tile to download, or null when all grids are done
	public TileRef nextTile() {
		// cursor only moves forward, so an exhausted grid is never visited again.
		if (cursor >= super.size()) {
			return null;
		}

		TileRef task = super.get(cursor).next();
		if (null == task) {
			// no tiles left in this grid
			cursor++;
			return nextTile();
		}

		// This counts tiles handed out, not tiles saved; failed downloads are still counted.
		fetchedCount++;

		return task;
	}

	public int getCurrentLevel() {
		return currentLevel;
	}

	public int getTotalSize() {
		return totalSize;
	}

	public int getFetchedCount() {
		return fetchedCount;
	}

	/**
	 * For example, 150 fetched of 600 gives 25. It is 0 before any tile is handed out.
	 */
	public int getPercent()
	{
		if(fetchedCount == 0)
			return 0;

		float percent = (fetchedCount * 100 / totalSize);
		int intPercent = (int) percent;

		if(  intPercent > percent )
			intPercent--;
		return intPercent;
	}

	public StartCommand getStartCommand() {
		return startCommand;
	}
}
