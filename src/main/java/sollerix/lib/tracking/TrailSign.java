/*
 * Describes one trail sign image and the strings derived from its name and asset file.
 */
package sollerix.lib.tracking;

public class TrailSign {
	
	private String signName;
	private String fileName;
	private String placeholder;
	private String assetPath;
	private String imageHtml;
	
	public TrailSign(String signName, String fileName) {
		this.signName = signName;
		this.fileName = fileName;
		
		// For example, the name "red" with the file "simansi_red.png" gives the placeholder
		// "{red}" and an img tag pointing into the trailsigns asset folder.
		this.placeholder = "{" + this.signName + "}";
		this.assetPath = "file:///android_asset/trailsigns/" + this.fileName;
		this.imageHtml = "<img class=\"inlineImg\" src=\"" + assetPath + "\"/>";
	}
	
	public String getPlaceholder() {
		return placeholder;
	}
	
	public String getSignName() {
		return signName;
	}

	public String getImageHtml() {
		return imageHtml;
	}
	
}
