/*
 * Models one surveyed work item stored in the "workitems" table: position, dimensions, type codes,
 * photo, comments, progress and priority, with subclasses answering the abstract capability
 * questions per kind. The static create factory maps a numeric code to a concrete subclass, and
 * codes 91 to 96 become a type-2 item with a preset sub type. fromCursor rebuilds an item from a
 * row through create and the setters, and save writes the same columns back, inserting or updating
 * depending on id. Map symbols are rendered from a path built from the type code and kept in a
 * static icon cache shared by every instance, so updatePath has to run after the type and sub type
 * are final.
 */
package sollerix.lib.signs.work;

import sollerix.lib.R;
import sollerix.lib.database.DatabaseManager;
import sollerix.lib.database.RetryingDatabase;
import sollerix.lib.maps.layers.SvgBitmap;
import sollerix.lib.signs.Work;
import sollerix.lib.sites.SiteIcon;
import sollerix.lib.sites.SiteIconCache;
import sollerix.lib.tracking.TrackPoint;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.ViewStub;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlSerializer;

public abstract class WorkItem extends WorkPhotoRenamer {
    /**
     * -1 marks an item not yet stored; save treats any id below 1 as new and inserts it, then
     * keeps the returned row id.
     */
    protected long id = -1;
    protected long projectId;
    protected long parentId;
    protected String name = "";
    private int itemType;
    protected double latitude;
    protected double longitude;
    protected double altitude;
    protected int length;
    protected int width;
    protected int height;
    protected int depth;
    protected int slope;
    protected int size;
    /**
     * setParentId raises this to 1 when a nonzero parent is set while it is still 0.
     */
    protected int parentSize;
    protected boolean rail;
    protected int subType;
    protected int thirdType;
    protected String photo = "";
    protected String comments = "";
    protected boolean visible;
    protected String path = "";
    protected OptionListAdapter markerSet;
    protected OptionListAdapter iconSet;
    protected WorkItemList details;
    private String progress = "";
    /**
     * Kept in the range 1 to 3 by setPriority.
     */
    private int priority = 1;
    /**
     * Shared by all items and created lazily on the first cache write; lookups before that return
     * null.
     */
    private static SiteIconCache symbolCache;

    private void updatePath() {
        // For example, item type 3 gives "signs/work_item_3", and item type 2 with sub type 3
        // gives "signs/work_item_94".
        path = "signs/work_item_" + Integer.toString(getTypeCode());
    }

    // Item type 2 uses its own icon code per sub type, starting at 91
    private int getTypeCode() {
        return itemType == 2 ? subType + 91 : itemType;
    }

    protected WorkItem() {
    }

    /**
     * A null point leaves latitude, longitude and altitude at 0, which is how listAvailable builds
     * its sample items.
     */
    protected WorkItem(int type, TrackPoint p) {
        itemType = type;
        updatePath();
        visible = true;
        if (p != null) {
            latitude = p.getLatitude();
            longitude = p.getLongitude();
            altitude = p.getAltitude();
        }
    }

    /**
     * Nine zeros, one for each field in the order toDimensionString writes them.
     */
    public static String getDefaultDimensions() {
        return "0,0,0,0,0,0,0,0,0";
    }

    /**
     * Codes missing from the switch fall through to createSubType, which returns null for anything
     * outside 91 to 96.
     */
    public static WorkItem create(int type, TrackPoint p) {
        switch (type) {
            case 3:
                return new BarrierItem(p);
            case 10:
                return new CutItem(p);
            case 11:
                return new CrossingItem(p);
            case 7:
                return new DitchItem(p);
            case 8:
                return new EmbankmentItem(p);
            case 12:
                return new GrateItem(p);
            case 9:
                return new MaterialSign(p);
            case 1:
                return new HeadwallItem(p);
            case 13:
                return new BridgeWorkItem(p);
            case 15:
                return new ManholeItem(p);
            case 14:
                return new PipeItem(p);
            case 4:
                return new SeaWallItem(p);
            case 5:
                return new SidewalkItem(p);
            case 6:
                return new SlabItem(p);
            case 2:
                return new LabelSign(p);
            case 51:
                return new StripedLineItem(p);
            case 52:
                return new PoleLineItem(p);
            case 53:
                return new BoreholeItem(p);
        }
        return createSubType(type, p);
    }

    // Codes 91 to 96 stand for item type 2 with a preset sub type
    private static WorkItem createSubType(int type, TrackPoint p) {
        if (type < 91 || type > 96) {
            return null;
        }
        // For example, code 94 yields a LabelSign with sub type 3.
        LabelSign item = new LabelSign(p);
        item.setSubType(type - 91);
        ((WorkItem) item).updatePath();
        return item;
    }

    public static WorkItem loadById(long id) {
        RetryingDatabase db = DatabaseManager.getCurrentPrimary();
        if (db == null) {
            return null;
        }

        WorkItem item = null;
        String query = "select * from workitems where _id = " + id;
        Cursor cursor = db.rawQuery(query, null);
        // Only the first row is read; when no row matches, the method returns null after closing
        // the cursor and the database.
        if (cursor.moveToFirst()) {
            item = fromCursor(cursor);
        }
        cursor.close();
        db.close();
        if (item != null) {
            item.updatePath();
        }
        return item;
    }

    public static WorkItem fromCursor(Cursor cursor) {
        int type = cursor.getInt(cursor.getColumnIndex("item_type"));
        TrackPoint p = new TrackPoint(
                cursor.getDouble(cursor.getColumnIndex("lat")),
                cursor.getDouble(cursor.getColumnIndex("lon"))
        );
        p.setAltitude(cursor.getDouble(cursor.getColumnIndex("alt")));
        // create builds the item at the row's position; an unknown item_type makes this return
        // null instead of a partly filled item.
        WorkItem item = create(type, p);
        if (item == null) {
            return null;
        }
        item.setId(cursor.getLong(cursor.getColumnIndex("_id")));
        // Parent id is set before parent size on purpose: setParentId may raise parentSize to 1,
        // and the next line then restores the stored value, so a saved 0 stays 0.
        item.setParentId(cursor.getLong(cursor.getColumnIndex("parent_id")));
        item.setParentSize(cursor.getInt(cursor.getColumnIndex("parent_size")));
        item.setName(cursor.getString(cursor.getColumnIndex("name")));
        item.setLength(cursor.getInt(cursor.getColumnIndex("length")));
        item.setWidth(cursor.getInt(cursor.getColumnIndex("width")));
        item.setHeight(cursor.getInt(cursor.getColumnIndex("height")));
        item.setDepth(cursor.getInt(cursor.getColumnIndex("depth")));
        item.setSlope(cursor.getInt(cursor.getColumnIndex("slope")));
        item.setSize(cursor.getInt(cursor.getColumnIndex("size")));
        item.setRail(cursor.getInt(cursor.getColumnIndex("rail")) != 0);
        // Sub type must come before third type, because a changed sub type resets thirdType to 0
        // and would otherwise wipe the loaded value.
        item.setSubType(cursor.getInt(cursor.getColumnIndex("sub_type")));
        item.setThirdType(cursor.getInt(cursor.getColumnIndex("third_type")));
        item.setVisible(cursor.getInt(cursor.getColumnIndex("visible")) != 0);
        item.setComments(cursor.getString(cursor.getColumnIndex("comments")));
        item.setProjectId(cursor.getLong(cursor.getColumnIndex("project_id")));
        // A null photo column becomes an empty string through setPhoto.
        item.setPhoto(cursor.getString(cursor.getColumnIndex("photo")));
        item.setProgress(cursor.getString(cursor.getColumnIndex("progress")));
        // Out-of-range stored priorities are clamped to 1 to 3 here.
        item.setPriority(cursor.getInt(cursor.getColumnIndex("priority")));
        // The add_data column goes to the subclass hook; the base class ignores it.
        item.setAddData(cursor.getString(cursor.getColumnIndex("add_data")));
        // Run last because the path depends on both item type and sub type.
        item.updatePath();
        return item;
    }

    public static ArrayList<WorkItem> listAvailable(boolean allowRestricted) {
        ArrayList<WorkItem> list = new ArrayList<WorkItem>();
        // Each code from 1 to 15 maps to a class in create, so anItem is never null here;
        // restricted kinds are dropped unless allowRestricted is set.
        for (int i = 1; i <= 15; i++) {
            WorkItem anItem = WorkItem.create(i, null);
            if (anItem.isAvailable()) {
                if (!allowRestricted) {
                    if (anItem.isRestricted()) {
                        continue;
                    }
                }
                list.add(anItem);
            }
        }
        return list;
    }

    public static ArrayList<WorkItem> listExtraAvailable() {
        ArrayList<WorkItem> list = new ArrayList<WorkItem>();
        // Codes 51 to 53 are the extra kinds; restriction is not checked for these.
        for (int i = 51; i <= 53; i++) {
            WorkItem anItem = WorkItem.create(i, null);
            if (anItem.isAvailable()) {
                list.add(anItem);
            }
        }
        return list;
    }

    /**
     * Adds a rendered symbol to the shared cache, creating the cache on first use; a null bitmap
     * is not cached.
     */
    private void cacheBitmap(int typeId, org.oscim.android.canvas.AndroidBitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        if (symbolCache == null) {
            symbolCache = SiteIconCache.createEmpty();
        }
        symbolCache.add(new SiteIcon(typeId, bitmap));
    }

    private String formatInt(int value) {
        try {
            return Integer.toString(value);
        } catch (Exception e) {
            return "0";
        }
    }

    public abstract int getKind();
    public abstract boolean isAvailable();
    public abstract boolean hasPhoto();
    public abstract boolean hasLength();
    public abstract boolean hasWidth();
    public abstract boolean hasDepth();
    public abstract boolean hasSlope();
    public abstract boolean hasSize();
    public abstract boolean hasRail();
    public abstract boolean hasProgress();
    public abstract boolean isRestricted();

    public boolean isEditable() {
        return true;
    }

    public boolean isDeletable() {
        return true;
    }

    /**
     * Reads a kind's own views (bound in bindStub) back into the item before a save.
     */
    public boolean isDeletableUpdate() {
        return true;
    }

    /**
     * Returns the raw item type, not the 91-based code used for symbols.
     */
    @Override
    public int getTypeId() {
        return itemType;
    }

    /**
     * Subclass hook for the add_data column; save stores whatever this returns.
     */
    protected String getAddData() {
        return "";
    }

    protected void setAddData(String data) {

    }

    public int getLength() {
        return length;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getDepth() {
        return depth;
    }

    public int getSlope() {
        return slope;
    }

    public int getSize() {
        return size;
    }

    public boolean getRail() {
        return rail;
    }

    public String getPhoto() {
        return photo;
    }

    public int getParentSize() {
        return parentSize;
    }

    public String getName() {
        return name;
    }

    public String getComments() {
        return comments;
    }

    public int getUnitLabel() {
        return R.string.label_meters;
    }

    public int getTypeLabel() {
        return R.string.label_type;
    }

    public int getSubType() {
        return subType;
    }

    public int getThirdType() {
        return thirdType;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public double getAltitude() {
        return altitude;
    }

    public String getPath() {
        return path;
    }

    public boolean getVisible() {
        return visible;
    }

    public String getProgress() {
        return progress;
    }

    /**
     * Built lazily from the item id without a database handle; loadDetails replaces it with a list
     * read through a given database.
     */
    public WorkItemList getDetails() {
        if (details == null) {
            details = new WorkItemList(id);
        }
        return details;
    }

    public TrackPoint getTrackPoint() {
        TrackPoint p = new TrackPoint(latitude, longitude);
        p.setAltitude(altitude);
        return p;
    }

    public int getPriority() {
        return priority;
    }

    /**
     * Renders the RoundMap symbol, PNG-encodes it and decodes the bytes into a Drawable; returns
     * null when no symbol could be produced.
     */
    public Drawable createDrawable() {
        org.oscim.android.canvas.AndroidBitmap bitmap = getBitmap(SvgBitmap.ViewType.RoundMap);
        if (bitmap == null) {
            return null;
        }
        byte[] pict = bitmap.getPngEncodedData();
        return Drawable.createFromStream(new ByteArrayInputStream(pict), "articleImage");
    }

    /**
     * Order is sub type, length, width, height, depth, slope, size, parent size, third type; sub
     * type 2 and length 10 with the rest 0 gives "2,10,0,0,0,0,0,0,0".
     */
    public String toDimensionString() {
        return formatInt(subType) + ","
                + formatInt(length) + ","
                + formatInt(width) + ","
                + formatInt(height) + ","
                + formatInt(depth) + ","
                + formatInt(slope) + ","
                + formatInt(size) + ","
                + formatInt(parentSize) + ","
                + formatInt(thirdType);
    }

    private org.oscim.android.canvas.AndroidBitmap getCachedBitmap(int typeId) {
        if (symbolCache == null) {
            return null;
        }
        return symbolCache.findIcon(typeId);
    }

    /**
     * Writes every column to the given database and returns the item id; the caller owns the
     * database and closes it.
     */
    public long save(RetryingDatabase db) {
        ContentValues values = new ContentValues();
        // Only a new item with no project is assigned the current project; an existing row keeps
        // whatever projectId it has, even 0.
        if (id < 1 && projectId == 0) {
            projectId = Work.getCurrentId();
        }
        // The photo is renamed from project and coordinates before the values are built, so the
        // stored name is the renamed one.
        photo = super.renamePhoto(projectId, photo, latitude, longitude);
        values.put("parent_id", parentId);
        values.put("parent_size", parentSize);
        values.put("name", name);
        values.put("item_type", itemType);
        values.put("lat", latitude);
        values.put("lon", longitude);
        values.put("alt", altitude);
        values.put("length", length);
        values.put("width", width);
        values.put("height", height);
        values.put("depth", depth);
        values.put("slope", slope);
        values.put("size", size);
        values.put("rail", rail ? 1 : 0);
        values.put("sub_type", subType);
        values.put("third_type", thirdType);
        values.put("visible", visible ? 1 : 0);
        values.put("comments", comments);
        values.put("project_id", projectId);
        values.put("photo", photo);
        values.put("progress", progress);
        values.put("priority", priority);
        values.put("add_data", getAddData());
        // After an insert the new row id is kept in id, so the next save on this object updates
        // that row.
        if (id < 1) {
            id = db.insert("workitems", null, values);
        } else {
            db.update("workitems", values, "_id=" + Long.toString(id), null);
        }
        return id;
    }

    /**
     * Built once and reused; setSubType clears it so the next call rebuilds the list.
     */
    public OptionListAdapter getMarkerSet(Context context) {
        if (markerSet == null) {
            markerSet = new OptionListAdapter(context, OptionListAdapter.OptionList.create());
        }
        return markerSet;
    }

    public org.oscim.android.canvas.AndroidBitmap getBitmap(SvgBitmap.ViewType type) {
        // The cache is queried with the 91-based code only, so the view type plays no part in a
        // cache hit.
        org.oscim.android.canvas.AndroidBitmap bitmap = getCachedBitmap(getTypeCode());
        if (bitmap != null) {
            return bitmap;
        }
        SvgBitmap.ViewType actualType = type;
        // Item type 1 is drawn with the Small symbol when a RoundMap view is asked for.
        if (itemType == 1
                && type == SvgBitmap.ViewType.RoundMap) {
            actualType = SvgBitmap.ViewType.Small;
        }
        bitmap = SvgBitmap.symbolFor(getPath(), actualType);
        cacheBitmap(itemType, bitmap);
        return bitmap;
    }

    /**
     * Hook for kinds with extra views; the base class inflates nothing.
     */
    public void bindStub(ViewStub stub) {

    }

    public void setId(long id) {
        this.id = id;
    }

    public void setProjectId(long projectId) {
        this.projectId = projectId;
    }

    /**
     * A zero parent leaves parentSize untouched; a nonzero parent guarantees parentSize is at
     * least 1.
     */
    public void setParentId(long parentId) {
        this.parentId = parentId;
        if (this.parentId == 0) {
            return;
        }
        if (parentSize == 0) {
            parentSize = 1;
        }
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setDepth(int depth) {
        this.depth = depth;
    }

    public void setSlope(int slope) {
        this.slope = slope;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setParentSize(int parentSize) {
        this.parentSize = parentSize;
    }

    public void setRail(boolean rail) {
        this.rail = rail;
    }

    /**
     * Null becomes an empty string so later code always has a non-null photo name.
     */
    public void setPhoto(String photo) {
        this.photo = photo == null ? "" : photo;
    }

    public void setComments(String comments) {
        this.comments = comments;
    }

    public void setLength(int length) {
        this.length = length;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    /**
     * Setting the same sub type is a no-op and keeps thirdType; a change clears the cached marker
     * list and resets thirdType to 0, but does not rebuild path.
     */
    public void setSubType(int subType) {
        if (subType == this.subType) {
            return;
        }
        this.subType = subType;
        markerSet = null;
        this.thirdType = 0;
    }

    public void setThirdType(int thirdType) {
        this.thirdType = thirdType;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public void setProgress(String progress) {
        this.progress = progress;
    }

    /**
     * For example, 0 becomes 1 and 5 becomes 3.
     */
    public void setPriority(int priority) {
        if (priority < 1) {
            priority = 1;
        } else if (priority > 3) {
            priority = 3;
        }
        this.priority = priority;
    }

    public void writeXml(XmlSerializer out) {

    }

    /**
     * Writes one element with no namespace; a null value is written as an empty element and other
     * values are trimmed first.
     */
    protected void writeTag(XmlSerializer out, String tag, String value)
            throws IOException {
        if (value == null) {
            value = "";
        } else {
            value = value.trim();
        }
        out.startTag(null, tag);
        out.text(value);
        out.endTag(null, tag);
    }

    public void loadDetails(RetryingDatabase db) {
        details = new WorkItemList(id, db);
    }

    /**
     * Saves through the secondary database and closes it; with an id of 1 or more this updates the
     * existing row rather than inserting.
     */
    public long insert() {
        RetryingDatabase db = DatabaseManager.getCurrentSecondary();
        save(db);
        db.close();

        return id;
    }

    public long getId() {
        return id;
    }

    public long getProjectId() {
        return projectId;
    }

    public int getItemTypeValue() {
        return itemType;
    }

    /**
     * Unlike markerSet, this list is not cleared when the sub type changes.
     */
    public OptionListAdapter getIconSet(Context context) {
        if (iconSet == null) {
            iconSet = new OptionListAdapter(context, OptionListAdapter.OptionList.create());
        }
        return iconSet;
    }

}
