/*
 * Loads signs from the primary database as Sign objects and offers direction lookups over a loaded
 * list. Root rows are those with parent 0. loadChildren fills a list with the rows under one
 * parent, and each of those rows loads its own children through Sign.loadChildren using the same
 * handle. The static loaders open and close their own handle and return an empty list when no
 * primary database is current.
 */
package sollerix.lib.signs;

import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.signs.Sign.Direction;
import sollerix.lib.signs.SignContainer.ContainerType;

import android.database.Cursor;

import java.util.ArrayList;

public class SignList extends ArrayList<Sign>
{
	/**
	 * Project id 0 means no project filter, so every root sign is returned.
	 */
	public static SignList loadRoots()
	{
		return loadRootsForProject(0);
	}
	public static SignList loadRootsForProject(long projectId)
	{
		SignList result = new SignList();

		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		if (db == null)
			return result;

		String sql = "select * from signs where parent = 0";
		// Only a positive id adds the project_id condition.
		if(projectId > 0)
			sql = "select * from signs where parent = 0 and project_id = " + projectId;

		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext())
		{
			Sign sign = new Sign(c);

			result.add(sign);
		}

		c.close();
		db.close();

		return result;
	}

	/**
	 * loads signs belonging to an object
	 */
	public static SignList loadForContainer(ContainerType containerType, long id)
	{
		SignList result = new SignList();

		// Reads only root rows. Adventure and Track match their own id column, and any other type
		// reads rows attached to neither; for example, Adventure with id 12 appends "adv_id = 12".
		String sql = "select * from signs where parent = 0 and ";
		if (containerType == ContainerType.Adventure)
			sql += "adv_id = " + id;
		else if (containerType == ContainerType.Track)
			sql += "track_id = " + id;
		else
			sql += "adv_id = 0 and track_id = 0";

		RetryingDatabase db = DatabaseManager.getCurrentPrimary();
		if (db == null)
			return result;
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext())
		{
			Sign sign = new Sign(c);

			result.add(sign);
		}
		c.close();
		db.close();

		return result;
	}
	/**
	 * Converts the value through Direction.fromDegrees and returns null when that gives
	 * Direction.Null or when no sign has that direction.
	 */
	public Sign findByDirectionIndex(int directionIndex)
	{
		Direction direction = Direction.fromDegrees(directionIndex);

		return findByDirection(direction);
	}
	public Sign findByDirection(Direction direction)
	{
		if (direction == Direction.Null)
			return null;

		for (Sign sign : this)
		{
			if (sign.getDirection() == direction)
				return sign;
		}

		return null;
	}
	/**
	 * The caller owns db: it is read here but not closed. Parent 0 is skipped because those rows
	 * are roots, not children.
	 */
	public void loadChildren(RetryingDatabase db, long parentId)
	{
		if (db == null)
			return;
		if (parentId == 0)
			return;

		String sql = "select * from signs where parent = " + parentId;
		Cursor c = db.rawQuery(sql, null);
		while (c.moveToNext())
		{
			Sign sign = new Sign(c);

			// Each child's own subtree is loaded before the child is added, so the walk goes depth
			// first.
			super.add(sign.loadChildren(db));
		}

		c.close();
	}
	/**
	 * Ignores a sign whose id is already present, found by a linear scan of the list.
	 */
	public synchronized void addUnique(Sign sign)
	{
		for (Sign existing : this)
		{
			if (existing.getId() == sign.getId())
				return;
		}

		super.add(sign);
	}
	/**
	 * Unlike findByDirection, this compares Direction.Null like any other value.
	 */
	public boolean hasDirection(Direction direction)
	{
		for (Sign sign : this)
		{
			if (sign.getDirection() == direction)
				return true;
		}

		return false;
	}
}
