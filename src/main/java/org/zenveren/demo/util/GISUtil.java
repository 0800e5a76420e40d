/*
 * Reduces GeoJSON geometries to one representative Point, and builds a geomagnetic field model for
 * a device location. centroidForGeometry dispatches on the runtime geometry type to a per-type
 * method. Each of those collects points and hands them to centroidForPoints, which returns the
 * center of their longitude/latitude bounding box rather than an area-weighted centroid.
 * Multi-part types first reduce each part to its own center, then take the bounding-box center of
 * those centers. Null arguments, and null or empty point collections passed in directly, return
 * null.
 */
package org.zenveren.demo.util;

import android.hardware.GeomagneticField;
import android.location.Location;
import android.util.Log;

import com.github.filosganga.geogson.model.Coordinates;
import com.github.filosganga.geogson.model.Geometry;
import com.github.filosganga.geogson.model.LineString;
import com.github.filosganga.geogson.model.MultiLineString;
import com.github.filosganga.geogson.model.MultiPoint;
import com.github.filosganga.geogson.model.MultiPolygon;
import com.github.filosganga.geogson.model.Point;
import com.github.filosganga.geogson.model.Polygon;
import com.github.filosganga.geogson.model.positions.SinglePosition;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GISUtil {

    private static final String TAG = GISUtil.class.getCanonicalName();

    /**
     * Types are checked in a fixed order and a Point comes back as is. Any other type gives null,
     * with a debug log only when the geometry reports a non-null type.
     */
    public static Point centroidForGeometry(Geometry geometry) {
        if (geometry == null) {
            return null;
        }
        if (geometry instanceof Point) {
            return (Point) geometry;
        }
        if (geometry instanceof MultiPoint) {
            return centroidForMultiPoint((MultiPoint) geometry);
        }
        if (geometry instanceof Polygon) {
            return centroidForPolygon((Polygon) geometry);
        }
        if (geometry instanceof MultiPolygon) {
            return centroidForMultiPolygon((MultiPolygon) geometry);
        }
        if (geometry instanceof LineString) {
            return centroidForLineString((LineString) geometry);
        }
        if (geometry instanceof MultiLineString) {
            return centroidForMultiLineString((MultiLineString) geometry);
        }
        if (geometry.type() != null) {
            Log.d(TAG, "Unsupported geometry type " + geometry.type().name());
        }
        return null;
    }

    public static Point centroidForMultiPoint(MultiPoint multipoint) {
        if (multipoint == null) return null;
        if (multipoint.points() == null) return null;
        Iterator<Point> pointIterator = multipoint.points().iterator();
        if (!pointIterator.hasNext()) return null;
        return centroidForPoints(pointIterator);
    }

    /**
     * Only the perimeter ring is used, so holes never move the result; an empty ring gives null
     * through centroidForPoints.
     */
    public static Point centroidForPolygon(Polygon polygon) {
        if (polygon == null) return null;
        if (polygon.perimeter() == null) return null;
        if (polygon.perimeter().points() == null) return null;
        return centroidForPoints(polygon.perimeter().points().iterator());
    }

    /**
     * Takes each polygon's own center, then the bounding-box center of those centers; polygons
     * centered at (0,0) and (10,4) give (5,2) whatever their sizes.
     */
    public static Point centroidForMultiPolygon(MultiPolygon multipolygon) {
        if (multipolygon == null) return null;
        if (multipolygon.polygons() == null) return null;
        Iterator<Polygon> polygonIterator = multipolygon.polygons().iterator();
        if (!polygonIterator.hasNext()) return null;
        List<Point> pseudoPoints = new ArrayList<Point>();
        while (polygonIterator.hasNext()) {
            Polygon polygon = polygonIterator.next();
            pseudoPoints.add(centroidForPolygon(polygon));
        }
        return centroidForPoints(pseudoPoints.iterator());
    }

    public static Point centroidForLineString(LineString linestring) {
        if (linestring == null) return null;
        if (linestring.points() == null) return null;
        return centroidForPoints(linestring.points().iterator());
    }

    /**
     * Applies the same two-stage reduction as centroidForMultiPolygon, using each line string's
     * center.
     */
    public static Point centroidForMultiLineString(MultiLineString multilinestring) {
        if (multilinestring == null) return null;
        if (multilinestring.lineStrings() == null) return null;
        Iterator<LineString> linestringIterator = multilinestring.lineStrings().iterator();
        if (!linestringIterator.hasNext()) return null;
        List<Point> pseudoPoints = new ArrayList<Point>();
        while (linestringIterator.hasNext()) {
            LineString linestring = linestringIterator.next();
            pseudoPoints.add(centroidForLineString(linestring));
        }
        return centroidForPoints(pseudoPoints.iterator());
    }

    /**
     * Consumes the iterator. Min and max start at the first point and widen over the rest, then
     * their midpoints are taken; for (0,0), (10,2) and (4,8) the box is lon 0..10 and lat 0..8,
     * giving (5,4).
     */
    public static Point centroidForPoints(Iterator<Point> iterator) {
        if (iterator == null) return null;
        if (!iterator.hasNext()) return null;
        Point point = iterator.next();
        double minLongitude = point.lon();
        double minLatitude = point.lat();
        double maxLongitude = point.lon();
        double maxLatitude = point.lat();
        while (iterator.hasNext()) {
            point = iterator.next();
            double lon = point.lon();
            double lat = point.lat();
            if (lon < minLongitude) {
                minLongitude = lon;
            }
            if (lat < minLatitude) {
                minLatitude = lat;
            }
            if (lon > maxLongitude) {
                maxLongitude = lon;
            }
            if (lat > maxLatitude) {
                maxLatitude = lat;
            }
        }
        double centerLongitude = minLongitude + (maxLongitude - minLongitude) / 2;
        double centerLatitude = minLatitude + (maxLatitude - minLatitude) / 2;
        // Longitude goes first, matching GeoJSON coordinate order.
        Coordinates centroid = Coordinates.of(centerLongitude, centerLatitude);
        SinglePosition position = new SinglePosition(centroid);
        return new Point(position);
    }

    /**
     * Narrows latitude, longitude and altitude to float for the constructor and evaluates the
     * model at the current system time, so the result for one location changes with the date.
     */
    public static GeomagneticField getGeomagneticField(Location location) {
        return new GeomagneticField((float) location.getLatitude(), (float) location.getLongitude(), (float) location.getAltitude(), System.currentTimeMillis());
    }

}
