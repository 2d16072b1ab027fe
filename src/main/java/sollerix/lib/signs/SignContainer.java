/*
 * Groups SignProperties entries under one ContainerType. The export loader uses that type to
 * decide whether each entry's id names an adventure or a track, or stands for signs bound to
 * neither.
 */
package sollerix.lib.signs;

import sollerix.lib.R;

public class SignContainer {

	private ContainerType type;
	private SelectableItemList signs;

	public SignContainer(ContainerType type) {
		this.type = type;
		signs = new SelectableItemList();
	}
	
	public int size() {
		return signs.size();
	}

	public SignProperties get(int index) {
		return signs.get(index);
	}
	
	public SignProperties findById(long id) {
		// Linear search that returns null when no entry has the id.
		for (SignProperties item: signs) if (item.getId() == id) return item;
		return null;
	}
	
	public void add(SignProperties item) {
		signs.add(item);
	}

	public ContainerType getType() {
		return type;
	}

	public SelectableItemList getSigns() {
		return signs;
	}

	public enum ContainerType {
		Adventure(1, R.string.signs_type_adventure),
		Track(2, R.string.signs_type_track),
		Alone(3, R.string.signs_type_alone);
		
		private long id;
		private int labelRes;
		
		ContainerType(long id, int labelRes) {
			this.id = id;
			this.labelRes = labelRes;
		}
		
		/**
		 * Any id other than 1 or 2 maps to Alone.
		 */
		public static ContainerType fromId(long id) {
			for (ContainerType item: ContainerType.values()) {
				if (item.id == id) return item;
			}
			return Alone;
		}

		public long getId() {
			return id;
		}
		
		public int getLabelRes() {
			return labelRes;
		}
	}

	
}
