// One POI kind of the theme file: its id, group, icon name and string resources.
package sollerix.lib.poi;

public class PoiType
{
	private int id;
	private String group;
	private String name;
	private int resource;
	private int titleResource;

	/**
	 * The name is the theme value with "/" between its parts; it is also the icon's asset name
	 * below "pois/". The title resource is the plural string of the kind.
	 */
	public PoiType(int id, String group, String name, int resource, int titleResource)
	{
		this.id = id;
		this.group = group;
		this.name = name;
		this.resource = resource;
		this.titleResource = titleResource;
	}

	public int getId()
	{
		return id;
	}

	public String getName()
	{
		return name;
	}

	public String getIconName()
	{
		return name;
	}

	public int getResource()
	{
		return resource;
	}

	public int getTitleResource()
	{
		return titleResource;
	}
}
