package sollerix.lib.maps.data.adventures;

// Distance covered on one surface type and its percentage of the total distance

public class SurfaceStat {
    private Surface surface;
    private double distance;
    private double total;
    private double percent;

    public SurfaceStat(Surface surface, double total) {
        this.surface = surface;
        this.total += total;
    }

    public Surface getSurface() {
        return surface;
    }

    public void addDistance(double d) {
        distance += d;
        percent = distance * 100.0 / total;
    }

    public double getDistance() {
        return distance;
    }

    public double getPercent() {
        return percent;
    }
}
