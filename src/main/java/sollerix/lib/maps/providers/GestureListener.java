// Receives the taps and presses a map layer sees, as latitude and longitude; true consumes the gesture.
package sollerix.lib.maps.providers;

public interface GestureListener {

    boolean onTap(double latitude, double longitude, org.oscim.event.MotionEvent event);

    boolean onLongPress(double latitude, double longitude, org.oscim.event.MotionEvent event);

    boolean onDoubleTap(double latitude, double longitude, org.oscim.event.MotionEvent event);

    boolean onPress(double latitude, double longitude, org.oscim.event.MotionEvent event);
}
