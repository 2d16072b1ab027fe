// Which paid product parts (maps, navigation, search) an app variant offers.
package sollerix.lib.hooks;

public class ProductFeatures {

	private boolean maps;
	private boolean navigation;
	private boolean search;

	public ProductFeatures(boolean maps, boolean navigation, boolean search) {
		this.maps = maps;
		this.navigation = navigation;
		this.search = search;
	}

	public boolean hasMaps() {
		return maps;
	}

	public boolean hasNavigation() {
		return navigation;
	}

	public boolean hasSearch() {
		return search;
	}
}
