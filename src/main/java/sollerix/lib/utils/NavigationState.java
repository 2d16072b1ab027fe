/*
 * Tracks a position in an ordered list of ids so that a screen can step to the previous or next
 * record. The list and starting id can come from intent extras. setState locates the starting id,
 * and previous and next move the index and update the current id together.
 */
package sollerix.lib.utils;

import android.content.Intent;
import android.os.Bundle;

public class NavigationState {

	private long[] ids;
	private long currentId;
	private int index;
	private boolean empty = false;

	public NavigationState() {
		currentId = 0;
		ids = new long[0];
	}

	public NavigationState(Intent data, String sDefaultFilterName) {
		long[] arrIds;
		long defaultId = 0;
		if (data == null) {
			arrIds = null;
		}
		else {
			String sIds;
			String[] arrParts;
			Bundle bundle = data.getExtras();
			if (bundle == null) {
				defaultId = 0;
				arrIds = null;
			}
			else {
				// The ids arrive as comma-separated text: "5,7,x" gives [5, 7, 0], because an
				// unparsable part becomes 0.
				sIds = bundle.getString("navigation_ids", "");
				defaultId = bundle.getLong(sDefaultFilterName, 0);
				if (sIds.length() > 0) {
					arrParts = sIds.split(",");
					arrIds = new long[arrParts.length];
					for (int i = 0; i < arrIds.length; i++) {
						try {
							arrIds[i] = Long.parseLong(arrParts[i]);
						}
						catch (Exception e) {
							arrIds[i] = 0;
						}
					}
				}
				else {
					arrIds = null;
				}
			}
		}
		setState(defaultId, arrIds);
	}

	private void setState(long currentId, long[] ids) {
		index = -1;
		this.currentId = currentId;
		if (ids == null) {
			ids = new long[0];
		}
		this.ids = ids;
		for (int i = 0; i < this.ids.length; i++) {
			if (this.ids[i] == currentId) {
				index = i;
				break;
			}
		}
		// When the current id is absent the index starts at 0 but the current id is kept: with id
		// 9 and ids [5, 7], next() returns 7.
		if (index == -1 && ids.length > 0) {
			index = 0;
		}
		empty = this.ids == null || this.ids.length == 0;
	}

	public long previous() {
		if (hasPrevious()) {
			index--;
			currentId = ids[index];
		}
		return currentId;
	}

	/**
	 * Moves only the index; the current id stays as it is until previous or next is called.
	 */
	public void setIndex(int index) {
		if (index >= 0 && index < ids.length) {
			this.index = index;
		}
	}

	public void setIds(long[] arrIds) {
		setState(currentId, arrIds);
	}

	public long next() {
		if (hasNext()) {
			index++;
			currentId = ids[index];
		}
		return currentId;
	}

	public boolean hasPrevious() {
		if (ids.length < 2) {
			return false;
		}
		return index > 0;
	}

	public boolean hasNext() {
		if (ids.length < 2) {
			return false;
		}
		return index < ids.length - 1;
	}

	public long getCurrentId() {
		return currentId;
	}

	public boolean isEmpty() {
		return empty;
	}

}
