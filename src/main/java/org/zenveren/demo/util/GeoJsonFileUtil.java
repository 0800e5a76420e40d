/*
 * Edits the features in the active offline map's GeoJSON file on disk. Each public method parses
 * the whole file through loadFile, changes the parsed tree in memory, and writes the whole
 * document back through saveFile, so every edit is a full read-modify-write of one file. The path
 * is rebuilt from the current Session's map guid on every call, so edits go to whichever map is
 * active at that moment. Features are matched either by their GeoJSON id or, ignoring case, by the
 * value of the layer's primary field in their properties.
 */
package org.zenveren.demo.util;

import android.content.Context;
import android.util.Log;

import com.github.filosganga.geogson.model.Feature;
import com.google.common.collect.ImmutableMap;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.reflect.TypeToken;

import io.swagger.client.model.Layer;

import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.zenveren.demo.Session;

public class GeoJsonFileUtil {

    private static String TAG = GeoJsonFileUtil.class.getCanonicalName();

    private Context context;

    public GeoJsonFileUtil(Context context) {
        this.context = context;
    }

    /**
     * Appends the parsed feature text to the end of the features array; invalid JSON makes the
     * parser throw before anything is written.
     */
    public void addFeature(String feature) throws Exception {
        JsonElement geoJson = loadFile();
        geoJson.getAsJsonObject().getAsJsonArray("features").add(new JsonParser().parse(feature));
        saveFile(geoJson.toString());
    }

    /**
     * Round-trips the features through Feature objects so properties can be merged, then puts them
     * back under the same root object.
     */
    public void updateFeatureProperties(Feature feature) throws Exception {

        JsonElement geoJson = loadFile();
        String jsonFeatures = geoJson.getAsJsonObject().getAsJsonArray("features").toString();
        JsonObject newGeoJson = geoJson.getAsJsonObject();
        // Removing and later re-adding the features key moves it to the end of the root object in
        // the saved file.
        newGeoJson.remove("features");

        Type type = new TypeToken<ArrayList<Feature>>(){}.getType();
        List<Feature> jsonFeatureList = AppUtil.getGson().fromJson(jsonFeatures, type);

        // merge properties into the feature with the same id
        String id = feature.id().get();
        for (int i=0; i < jsonFeatureList.size(); i++) {
            Feature f = jsonFeatureList.get(i);
            String fid = f.id().get();
            if (fid.compareTo(id) == 0) {
                // Stored properties are copied first and incoming ones are put over them, so keys
                // found only in the file survive and shared keys take the new value; {a:1,b:2}
                // merged with {b:3} gives {a:1,b:3}. Only the first matching feature changes.
                Map<String, JsonElement> merged = new LinkedHashMap<>(f.properties());
                for (String key : feature.properties().keySet()) {
                    JsonElement property = feature.properties().get(key);
                    merged.put(key, property);
                }
                jsonFeatureList.set(i, f.withProperties(ImmutableMap.copyOf(merged)));
                break;
            }
        }

        // save features
        String updatedJsonFeatures = AppUtil.getGson().toJson(jsonFeatureList);
        newGeoJson.add("features", new JsonParser().parse(updatedJsonFeatures));
        saveFile(newGeoJson.toString());
    }

    /**
     * Finds the first feature whose primary-field value equals primaryId, ignoring case, and
     * overwrites its first two coordinates in GeoJSON longitude-then-latitude order. This expects
     * a geometry whose coordinates array holds one position directly, as a point does.
     */
    public void updateFeatureCoordinates(Layer layer, String primaryId, double lat, double lon) throws Exception {
        String fieldName = layer.getPrimaryField();
        JsonElement geoJson = loadFile();
        JsonArray jsonFeatures = geoJson.getAsJsonObject().getAsJsonArray("features");
        for (JsonElement e : jsonFeatures) {
            JsonObject object = e.getAsJsonObject();
            // Features without the primary field are skipped; every feature is read as having a
            // properties object.
            JsonElement je = object.getAsJsonObject("properties").get(fieldName);
            if (je != null && je.getAsString().equalsIgnoreCase(primaryId)) {
                JsonObject geometry = object.getAsJsonObject("geometry");
                JsonArray coordinates = geometry.getAsJsonArray("coordinates");
                double oldLon = coordinates.get(0).getAsDouble();
                double oldLat = coordinates.get(1).getAsDouble();
                Log.d(TAG, "Updating coordinates for feature " + primaryId + " from " + oldLon + ", " + oldLat + " to " + lon + ", " + lat);
                coordinates.set(0, new JsonPrimitive(lon));
                coordinates.set(1, new JsonPrimitive(lat));
                break;
            }
        }
        // Saved even when nothing matched.
        saveFile(geoJson.toString());
    }

    public void deleteFeature(Layer layer, String primaryId) throws Exception {
        JsonElement geoJson = loadFile();
        String fieldName = layer.getPrimaryField();
        // je first holds the matched property value and is then swapped for the whole feature
        // element so it can be removed; resetting it to null after each miss keeps a non-matching
        // last feature from being removed.
        JsonElement je = null;
        JsonArray jsonFeatures = geoJson.getAsJsonObject().getAsJsonArray("features");
        for (JsonElement f : jsonFeatures) {
            je = f.getAsJsonObject().getAsJsonObject("properties").get(fieldName);
            if (je != null && je.getAsString().equalsIgnoreCase(primaryId)) {
                je = f;
                break;
            } else {
                je = null;
            }
        }
        // removed is false when no feature matched; the file is rewritten either way.
        boolean removed = (je != null) ? jsonFeatures.remove(je) : false;
        saveFile(geoJson.toString());
        Log.d(TAG, primaryId + " deleted from geojson file: " + removed);
    }

    private String getFeaturesFile() {
        String guid = Session.getSession().getMapGuid();
        // Strips the zip pattern from the offline map path (replaceAll treats it as a regex) and
        // appends the fixed features file name.
        return AppUtil.pathForOfflineMap(context, guid).replaceAll(".zip", "") + "/activelayer.geojsononly";
    }

    /**
     * Parses the whole file into a tree; a missing file throws FileNotFoundException to the
     * caller.
     */
    private JsonElement loadFile() throws Exception {
        String path = getFeaturesFile();
        JsonParser parser = new JsonParser();
        FileReader in = new FileReader(path);
        JsonElement element = parser.parse(in);
        in.close();
        return element;
    }

    /**
     * FileWriter truncates the existing file, so the old contents are gone once it opens.
     */
    private void saveFile(String json) throws Exception {
        String path = getFeaturesFile();
        FileWriter out = new FileWriter(path);
        out.write(json);
        out.flush();
        out.close();
    }

}
