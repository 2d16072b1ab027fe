/*
 * Builds one category entry per distinct site sub type found across every region's sites, then
 * appends the entry that the first site seen returns from getAllCategory(1002). populateFrom
 * rebuilds the list from scratch, and sort then orders it with the comparator below.
 */
package sollerix.lib.sites;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class SiteEntryList extends ArrayList<SiteCategory> {

	public void sort() {
		Collections.sort(this, new EntryComparator());
	}

	public void populateFrom(RegionList regions) {
		super.clear();
		Site s = null;
		for (Region2 r : regions) {
			for (Site t : r.getSites()) {
				// Remembers the first site seen, which later supplies the extra entry appended
				// after the loop.
				if (s == null) s = t;
				boolean bExist = false;
				int sp = t.getSubType();
				// Linear scan for an entry with this sub type, so each sub type yields one entry
				// however many sites share it.
				for (SiteCategory g : this) {
					if (g.getId() == sp) {
						bExist = true;
						break;
					}
				}
				if (!bExist) {
					int id = t.getCategoryTitle();
					// A zero title falls back to the category resource as the label id.
					if (id == 0) {
						id = t.getCategoryResource();
					}
					super.add(new SiteCategory(sp, id, t.getSiteButtonDrawable()));
				}
			}
		}
		// With no sites in any region the list stays empty and gets no extra entry.
		if (s == null) return;
		
		super.add(s.getAllCategory(1002));
	}

	private class EntryComparator implements Comparator {
		
		// Ids below 1001 are sorted by label and placed before all others
		public int compareEntries(SiteCategory o1, SiteCategory o2) {
			if (o1.getId() < 1001 && o2.getId() < 1001) {
        		return o1.getLabel().compareTo(o2.getLabel()); 
        	} else if (o1.getId() < 1001) {
        		return -1; 
        	} else {
        		return 1; 
        	}
        }
        
        @Override
        public int compare(Object o1, Object o2) {
        	return compareEntries((SiteCategory) o1, (SiteCategory) o2); 
        }	
	}	
	
}
