/*
 * Plain value holder for a sign's id, container type, text, count and fixed and enabled flags; it
 * has no database access of its own.
 */
package sollerix.lib.signs;

public class SignProperties {
	private long id;
	private SignContainer.ContainerType containerType;
	private String text;
	private int count;
	private boolean fixed;
	private boolean enabled;
	
	/**
	 * Defaults are: standing alone, empty text, enabled, not fixed and count 1. The id stays 0
	 * until it is set.
	 */
	public SignProperties(){
		this.containerType = SignContainer.ContainerType.Alone;
		this.text = "";
		this.enabled = true;
		this.fixed = false;
		this.count = 1;
	}

	public SignContainer.ContainerType getContainerType() {
		return containerType;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setContainerType(SignContainer.ContainerType containerType) {
		this.containerType = containerType;
	}

	public void setText(String text) {
		this.text = text;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public long getId(){
		return id;
	}
	
	public void setFixed(boolean value){
		this.fixed = value;
	}
	
	public String getText() {
		return text;
	}

	public boolean isEnabled() {
		return enabled;
	}
	
	public boolean isFixed(){
		return fixed;
	}
	
	/**
	 * The count can only grow from its starting value of 1, because there is no setter or
	 * decrement.
	 */
	public void incrementCount(){
		count++;
	}
	
	public int getCount() {
		return count;
	}
}
