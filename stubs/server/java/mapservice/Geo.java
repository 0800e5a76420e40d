// Stands in for the map service: the geometry sums of the map-service stand-in (distances, extents,
// web-mercator tile ranges) on GeoJSON points and polygons.
package mapservice;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

final class Geo {
    private static final double EARTH_METRES = 6371008.8;
    private static final double MAX_LAT = 85.0511287798;

    private Geo() {
    }

    /** Every [lon, lat] of a Point or Polygon geometry. */
    static List<double[]> points(JsonObject geometry) {
        List<double[]> out = new ArrayList<>();
        JsonArray c = geometry.getAsJsonArray("coordinates");
        if (geometry.get("type").getAsString().equals("Point")) {
            out.add(new double[]{c.get(0).getAsDouble(), c.get(1).getAsDouble()});
        } else {
            for (JsonElement ring : c)
                for (JsonElement p : ring.getAsJsonArray())
                    out.add(new double[]{p.getAsJsonArray().get(0).getAsDouble(), p.getAsJsonArray().get(1).getAsDouble()});
        }
        return out;
    }

    static double metres(double lon1, double lat1, double lon2, double lat2) {
        double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 2 * EARTH_METRES * Math.asin(Math.sqrt(a));
    }

    /** Metres from the place to the geometry: 0 inside a polygon, else to its nearest point (or corner). */
    static double distance(JsonObject geometry, double lon, double lat) {
        List<double[]> pts = points(geometry);
        if (!geometry.get("type").getAsString().equals("Point")) {
            boolean inside = false;
            for (int i = 0, j = pts.size() - 1; i < pts.size(); j = i++)
                if ((pts.get(i)[1] > lat) != (pts.get(j)[1] > lat)
                        && lon < (pts.get(j)[0] - pts.get(i)[0]) * (lat - pts.get(i)[1]) / (pts.get(j)[1] - pts.get(i)[1]) + pts.get(i)[0])
                    inside = !inside;
            if (inside) return 0;
        }
        double best = Double.MAX_VALUE;
        for (double[] p : pts) best = Math.min(best, metres(p[0], p[1], lon, lat));
        return best;
    }

    /** {west, south, east, north} of the geometry. */
    static double[] extent(JsonObject geometry) {
        double[] e = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (double[] p : points(geometry)) {
            e[0] = Math.min(e[0], p[0]);
            e[1] = Math.min(e[1], p[1]);
            e[2] = Math.max(e[2], p[0]);
            e[3] = Math.max(e[3], p[1]);
        }
        return e;
    }

    static boolean intersects(JsonObject geometry, double[] area) {
        double[] e = extent(geometry);
        return e[0] <= area[2] && e[2] >= area[0] && e[1] <= area[3] && e[3] >= area[1];
    }

    static int tileX(double lon, int z) {
        int n = 1 << z;
        return Math.max(0, Math.min(n - 1, (int) Math.floor((lon + 180) / 360 * n)));
    }

    static int tileY(double lat, int z) {
        int n = 1 << z;
        double r = Math.toRadians(Math.max(-MAX_LAT, Math.min(MAX_LAT, lat)));
        return Math.max(0, Math.min(n - 1, (int) Math.floor((1 - Math.log(Math.tan(r) + 1 / Math.cos(r)) / Math.PI) / 2 * n)));
    }

    /** {z, x, y} of every web-mercator tile over the area for the zoom levels from[0]..to[1]. */
    static List<int[]> tiles(double[] area, int[] zooms) {
        List<int[]> out = new ArrayList<>();
        for (int z = zooms[0]; z <= zooms[1]; z++)
            for (int x = tileX(area[0], z); x <= tileX(area[2], z); x++)
                for (int y = tileY(area[3], z); y <= tileY(area[1], z); y++)
                    out.add(new int[]{z, x, y});
        return out;
    }
}
