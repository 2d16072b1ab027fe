/*
 * Loads one page id's root signs and then its work items into a single flat list of Entry values,
 * so that one adapter can show both kinds. Signs always come before works. Entry is an inner,
 * non-static class, so each entry belongs to the list that built it.
 */
package sollerix.lib.signs.data;

import sollerix.lib.signs.Sign;
import sollerix.lib.signs.SignList;
import sollerix.lib.signs.work.WorkItem;
import sollerix.lib.signs.work.WorkItemList;

import java.util.ArrayList;

public class SignsData extends ArrayList<SignsData.Entry> {
    /**
     * Both queries run inside the constructor, so creating the list does the loading.
     * SignsListFragment therefore builds it in its background task.
     */
    public SignsData(long pageId) {
        for (Sign sign : SignList.loadRootsForProject(pageId)) {
            // Sign entries have no image path and use the comment as their subtitle. Their kind is
            // 0.
            add(new Entry(
                    SignType.Sign,
                    sign.getId(),
                    sign.getNameNat(),
                    "",
                    sign.getComment(),
                    0
            ));
        }
        for (WorkItem workItem : WorkItemList.queryByProject(pageId, true, false)) {
            // Work entries store the negated work id: a work with id 12 gets entry id -12. This
            // negated value is what SignsListFragment passes to notifySelected.
            add(new Entry(
                    SignType.Work,
                    -workItem.getId(),
                    workItem.getName(),
                    workItem.getPath(),
                    "",
                    workItem.getSubType()
            ));
        }
    }

    public class Entry {
        private long id;
        private SignType type;
        private String title;
        private String image;
        private String subtitle;
        private int kind;

        Entry(SignType pType, long pId, String pTitle, String pImage, String pSubtitle, int pKind) {
            id = pId;
            type = pType;
            title = pTitle;
            image = pImage;
            subtitle = pSubtitle;
            kind = pKind;
        }

        public long getId() {
            return id;
        }

        public SignType getType() {
            return type;
        }

        public String getTitle() {
            return title;
        }

        public String getImage() {
            return image;
        }

        public String getSubtitle() {
            return subtitle;
        }

        public int getKind() {
            return kind;
        }
    }

    public enum SignType {
        Sign,
        Work
    }
}
