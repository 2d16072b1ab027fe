/*
 * Turns adventures into list rows, with a header row before each titled group, for a sectioned
 * list. For example, group A with two adventures and an untitled group with one give these rows:
 * header A, two adventure rows, then one adventure row.
 */
package sollerix.lib.maps.data.adventures;

import java.util.ArrayList;

public class SectionedAdventureList extends ArrayList<AdventureListItem> {
    private int sectionCount;

    public SectionedAdventureList(Adventure.SortType sortType) {
        this(new AdventureList(), sortType);
    }

    public SectionedAdventureList(AdventureList adventures, Adventure.SortType sortType) {
        super();

        AdventureGroupList groups = new AdventureGroupList(adventures, sortType);
        sectionCount = groups.getAdventureCount();

        // When grouping yields no groups, every adventure becomes a plain row in input order and
        // no headers appear.
        if (groups.size() == 0) {
            for (Adventure adventure : adventures) {
                AdventureListItem item = new AdventureListItem();
                item.setAdventure(adventure);
                super.add(item);
            }

        } else {
            for (AdventureGroup group : groups) {
                // An empty group adds nothing, not even a header; a group with an empty title adds
                // its rows with no header above them.
                if (group.getAdventures().size() > 0) {
                    if (group.getTitle().length() > 0) {
                        AdventureListItem header = new AdventureListItem();
                        header.setTitle(group.getTitle());
                        header.setHeader(true);
                        super.add(header);
                    }
                    for (Adventure adventure : group.getAdventures()) {
                        AdventureListItem item = new AdventureListItem();
                        item.setAdventure(adventure);
                        super.add(item);
                    }
                }
            }
        }
    }
}
