/*
 * Holds one sign path row with its id, number and sub-label, plus a checked flag used by list
 * selection. The path text is the number and sub-label joined and trimmed.
 */
package sollerix.lib.signs;

public class SignPath {
	private long id; 
	private int number;
	private String sub;
	private boolean checked = false;

	public SignPath(long id, int number, String sub) {
		super();
		this.id = id;
		this.number = number;
		this.sub = sub;
	}
	
	public long getId() {
		return id;
	}
	
	public void setChecked(boolean value){
		checked = value;
	}
	
	public boolean isChecked(){
		return checked;
	}

	/**
	 * For number 12 and sub "b " this gives "12b"; for sub "" it gives just "12".
	 */
	public String getPath() {
		return (number + sub).trim();
	}

	public void toggle(){
		checked = !checked;
	}
}
