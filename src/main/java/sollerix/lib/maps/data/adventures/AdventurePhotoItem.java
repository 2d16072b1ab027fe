/*
 * Places one adventure photo on the map, using the photo's Y as latitude and its X as longitude.
 * When shown, it fills an AdventureBubble with the photo's file path, title and description.
 */
package sollerix.lib.maps.data.adventures;

import sollerix.lib.maps.providers.MapMarkerItem;
import sollerix.lib.maps.providers.MarkerBubble;

import org.oscim.android.MapView;

public class AdventurePhotoItem extends MapMarkerItem {
    private Adventure adventure;
    private AdventurePhoto photo;

    public AdventurePhotoItem(Adventure adventure, AdventurePhoto photo) {
        super(photo.getTitle(), "", new org.oscim.core.GeoPoint(photo.getY(), photo.getX()));
        this.adventure = adventure;
        this.photo = photo;
        super.setImage(this.adventure.getPhoto(photo, false));
    }

    @Override
    public org.oscim.core.GeoPoint getPoint() {
        return super.getPoint();
    }

    /**
     * The bubble must be an AdventureBubble or the cast throws ClassCastException; setPhoto runs
     * before showForItem so the bubble opens in photo mode.
     */
    @Override
    public void showInBubble(MarkerBubble bubble, MapView mapView) {
        ((AdventureBubble)bubble).setPhoto(Adventure.getAdventurePhoto(photo, false).getAbsolutePath(),photo.getTitle(), photo.getDescription());
        bubble.showForItem(this, super.getImage());
    }

    public Adventure getAdventure() {
        return adventure;
    }

    public AdventurePhoto getPhoto() {
        return photo;
    }
}
