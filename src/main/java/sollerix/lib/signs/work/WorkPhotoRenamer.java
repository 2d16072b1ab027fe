/*
 * Moves a photo file to a name built from its work name, a running photo counter, the subclass
 * type id and the coordinates. It keeps the original extension and folder.
 */
package sollerix.lib.signs.work;

import sollerix.lib.settings.Preferences;
import sollerix.lib.signs.Work;
import sollerix.lib.utils.FileUtils;

import java.io.File;

public abstract class WorkPhotoRenamer {

    /**
     * Returns the path to use afterwards: "" for a null path or a missing file, and the input
     * unchanged when it is empty, has no extension, no work is found, the work has no name, or an
     * existing target cannot be deleted. For example, work "Trail" with counter 12, type 3, lat
     * 45.5 and lng 9.25 becomes "Trail_12_type3_9_25_45_5.jpg", with longitude before latitude. A
     * failed rename also keeps the original path, and both paths are passed to FileUtils.scanFile.
     */
    protected String renamePhoto(long projectId, String photoFileName, double lat, double lng) {
        if (photoFileName == null) {
            return "";
        }

        if (photoFileName.length() == 0) {
            return photoFileName;
        }

        File src = new File(photoFileName);
        if (!src.exists()) {
            return "";
        }

        String filename = src.getName();
        int dotPos = filename.lastIndexOf(".");
        if (dotPos < 0) {
            return photoFileName;
        }
        String ext = filename.substring(dotPos);

        Work work;
        // Project id 0 means the current work.
        if (projectId == 0) {
            work = Work.getCurrent();
        } else {
            work = new Work(projectId);
        }

        if (work == null) {
            return photoFileName;
        }

        String photoName = work.getName();
        if (photoName == null || photoName.length() == 0) {
            return photoFileName;
        }

        // The counter is advanced before the rename is attempted, so a failed rename still uses up
        // a number.
        photoName += "_" + Preferences.getInstance().incrementPhotoNumber();
        photoName += "_type" + getTypeId();
        photoName += "_" + Double.toString(lng).replace(".", "_");
        photoName += "_" + Double.toString(lat).replace(".", "_");

        File target = new File(src.getParent() + "/" + photoName + ext);
        if (target.exists()) {
            if (!target.delete()) {
                return photoFileName;
            }
        }

        if (src.renameTo(target)) {
            photoFileName = target.getAbsolutePath();
        }

        FileUtils.scanFile(src);
        FileUtils.scanFile(target);

        return photoFileName;
    }

    protected boolean allowsRename() {
        return true;
    }

    /**
     * Type number written into the file name after "_type".
     */
    public abstract int getTypeId();
}
