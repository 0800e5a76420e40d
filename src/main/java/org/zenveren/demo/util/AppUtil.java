/*
 * Static helpers shared across the app. They read the global Session for the locked orientation,
 * the selected features and the current active layer. They supply the default API client and one
 * lazily built Gson that handles GeoJSON geometry and writes Joda DateTimes as strings. They also
 * report device identity, client version and connectivity, map attachment MIME types to cache file
 * names, place and extract offline map zips, and show the enable-GPS prompt.
 */
package org.zenveren.demo.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import com.github.filosganga.geogson.gson.GeometryAdapterFactory;
import com.github.filosganga.geogson.model.Feature;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import io.swagger.client.ApiClient;
import io.swagger.client.Configuration;
import io.swagger.client.model.Field;
import io.swagger.client.model.Layer;

import org.joda.time.DateTime;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.zenveren.demo.BuildConfig;
import org.zenveren.demo.Session;

public class AppUtil {

    private static final String TAG = AppUtil.class.getCanonicalName();

    /** What currentConnectionType reports. */
    private static final int CONNECTION_NONE = 0;
    private static final int CONNECTION_MOBILE = 10;
    /**
     * Only the WiFi value is public, so callers compare against it alone.
     */
    public static final int CONNECTION_WIFI = 20;

    /**
     * Built on the first getGson call and shared afterwards. It is guarded by the class lock.
     */
    private static Gson gson;

    /** Keeps every screen in the orientation the device had at login. */
    public static void initActivity(Activity activity) {
        // Any other stored value, such as ORIENTATION_UNDEFINED, leaves the requested orientation
        // unchanged.
        int orientation = Session.getSession().getOrientation();
        if (orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        } else if (orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
    }

    /** The one client of the map service; its base path is the app's one server setting. */
    public static ApiClient getApiClient() {
        // Changes made on this client, such as its base path or HTTP client, are seen by every
        // later caller, including OneMapServiceFactory.
        return Configuration.getDefaultApiClient();
    }

    public static synchronized Gson getGson() {
        // Because the method is synchronized, concurrent first callers still get one instance.
        // GeometryAdapterFactory lets Gson read and write GeoJSON geometries. DateTime has only a
        // serializer, which writes its toString form.
        if (gson == null) {
            gson = new GsonBuilder().registerTypeAdapterFactory(new GeometryAdapterFactory())
                    .registerTypeAdapter(DateTime.class, (JsonSerializer<DateTime>) (date, type, context) -> new JsonPrimitive(date.toString()))
                    .create();
        }
        return gson;
    }

    public static String getDeviceID(Context context) {
        String id = android.provider.Settings.Secure.getString(context.getContentResolver(),
                android.provider.Settings.Secure.ANDROID_ID);
        // ANDROID_ID can be null, so "unknown" stands in to keep the result a string.
        return id != null ? id : "unknown";
    }

    public static String getDeviceModel(Context context) {
        // The manufacturer and model joined by a single space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    public static String getClientPlatform() {
        return "Android";
    }

    public static String getClientVersion(Context context) {
        return BuildConfig.VERSION_NAME;
    }

    /** The primary id (the active layer's primary field) of the selected feature. */
    public static String getPrimaryIdForSelectedFeature() {
        return getPrimaryIdForFeature(Session.getSession().getSelectedFeatureIndex());
    }

    /** The primary id (the active layer's primary field) of the i-th selected feature. */
    public static String getPrimaryIdForFeature(int i) {
        Session session = Session.getSession();
        // The index must be valid for the selected features list.
        Feature feature = session.getSelectedGeoJsonFeatures().get(i);
        JsonElement value = feature.properties().get(session.getCurrentActiveLayer().getPrimaryField());
        // An absent or JSON-null primary property gives null.
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    /** The feature with its id (e.g. the temporary id of a feature created offline) as its primary field. */
    public static Feature setPrimaryIdPropertyForFeature(Feature feature) {
        Layer layer = Session.getSession().getCurrentActiveLayer();
        // The properties are copied into an ordered map. Setting the primary field replaces any
        // earlier value while keeping its place in the map. A new Feature is returned, and
        // feature.id() must be present or get throws.
        Map<String, JsonElement> properties = new LinkedHashMap<>(feature.properties());
        properties.put(layer.getPrimaryField(), new JsonPrimitive(feature.id().get()));
        return feature.withProperties(ImmutableMap.copyOf(properties));
    }

    /** The caption of a field of the selected features, or the field name if it has none. */
    public static String captionForField(String fieldName) {
        List<Field> fields = Session.getSession().getSelectedFeatureFields();
        if (fields != null) {
            for (Field field : fields) {
                // A field with no caption is passed over, so the raw name comes back when there is
                // no field list, no match, or only uncaptioned matches.
                if (fieldName.equals(field.getFieldName()) && field.getFieldCaption() != null) {
                    return field.getFieldCaption();
                }
            }
        }
        return fieldName;
    }

    /** 0 = not connected, 10 = mobile (or other), 20 = WiFi. */
    public static int currentConnectionType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service and no active network both count as not connected.
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        if (info == null || !info.isConnected()) {
            return CONNECTION_NONE;
        }
        // Any connected type other than WiFi, such as mobile or ethernet, is reported as mobile.
        return info.getType() == ConnectivityManager.TYPE_WIFI ? CONNECTION_WIFI : CONNECTION_MOBILE;
    }

    /** The attachment header (MIME type) for a file extension. */
    public static String getHeaderForExtension(String extension) {
        // The extension is lower-cased first, so "JPG" and "jpg" match alike, and it must not be
        // null. Anything not listed falls back to application/octet-stream.
        String ext = extension.toLowerCase();
        if (ext.equals("txt")) {
            return "text/plain";
        } else if (ext.equals("jpg") || ext.equals("jpeg")) {
            return "image/jpeg";
        } else if (ext.equals("3gpp") || ext.equals("3gp")) {
            // Both 3gp spellings are treated as audio, and extensionForHeader maps audio back to
            // "3gpp".
            return "audio/3gpp";
        } else if (ext.equals("mp4")) {
            return "video/mp4";
        }
        return "application/octet-stream";
    }

    /**
     * Reverses getHeaderForExtension by media-type prefix only. For example, "image/png" gives
     * "jpg", and a null or unknown header gives "bin". A round trip keeps the family but not
     * always the spelling: "jpeg" becomes image/jpeg and then "jpg".
     */
    private static String extensionForHeader(String header) {
        if (header == null) {
            return "bin";
        } else if (header.startsWith("text/")) {
            return "txt";
        } else if (header.startsWith("image/")) {
            return "jpg";
        } else if (header.startsWith("audio/")) {
            return "3gpp";
        } else if (header.startsWith("video/")) {
            return "mp4";
        }
        return "bin";
    }

    private static File attachmentsCacheDir(Context context) {
        // Prefers the external cache and falls back to the internal cache when getExternalCacheDir
        // returns null.
        File base = context.getExternalCacheDir() != null ? context.getExternalCacheDir() : context.getCacheDir();
        File dir = new File(base, "attachments");
        // Called every time so that the folder exists. mkdirs also returns false for a folder that
        // already exists, so its result is not checked.
        dir.mkdirs();
        return dir;
    }

    /** Where a downloaded attachment is cached. */
    public static String pathForAttachment(Context context, Long attachmentId, String header) {
        // For example, id 42 with header "video/mp4" gives <cache>/attachments/42.mp4.
        return new File(attachmentsCacheDir(context), attachmentId + "." + extensionForHeader(header)).getAbsolutePath();
    }

    public static void clearAttachmentsCache(Context context) {
        // listFiles returns null when the folder can't be listed, and then nothing is deleted.
        // Only entries directly inside it are removed, and a failed delete is passed over.
        File[] files = attachmentsCacheDir(context).listFiles();
        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }
    }

    /** filesDir/offline/&lt;guid&gt;.zip; it unzips into filesDir/offline/&lt;guid&gt;/ (tiles, GeoJSON, fields, style). */
    public static String pathForOfflineMap(Context context, String guid) {
        // For example, guid "abc" gives <filesDir>/offline/abc.zip, and the offline folder is
        // created on demand.
        File dir = new File(context.getFilesDir(), "offline");
        dir.mkdirs();
        return new File(dir, guid + ".zip").getAbsolutePath();
    }

    /** Extracts x.zip into the folder x beside it. */
    public static void unzip(String zipPath) {
        // The target is the path minus its last four characters, so the path must end in ".zip".
        // For example, ".../offline/abc.zip" extracts into ".../offline/abc".
        File target = new File(zipPath.substring(0, zipPath.length() - ".zip".length()));
        try (ZipFile zip = new ZipFile(zipPath)) {
            for (ZipEntry entry : Collections.list(zip.entries())) {
                // Each entry keeps its relative path under the target.
                File file = new File(target, entry.getName());
                if (entry.isDirectory()) {
                    file.mkdirs();
                } else {
                    // copyInputStreamToFile creates missing parent folders and closes the entry
                    // stream. Because of that, file entries extract even without directory entries
                    // before them.
                    FileUtils.copyInputStreamToFile(zip.getInputStream(entry), file);
                }
            }
        } catch (IOException e) {
            // Errors are only logged, and the method returns normally. Entries extracted before
            // the error stay on disk.
            Log.e(TAG, e.getMessage(), e);
        }
    }

    public static boolean deleteFile(String path) {
        // Returns false for a null path, a missing file or a failed delete. A folder is deleted
        // only when it is empty.
        return path != null && new File(path).delete();
    }

    public static boolean isAppInstalled(Context context, String packageName) {
        try {
            // The lookup itself is the check: NameNotFoundException means the package is not
            // installed.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static void promptEnableGPS(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("GPS Disabled");
        builder.setMessage("GPS is turned off. Do you want to turn it on?");
        builder.setNegativeButton("No", null);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Opens the system location settings. The method does not report whether GPS was
                // then switched on.
                activity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            }
        });
        AlertDialog dialog = builder.show();
        // The colours are changed after show(), once the dialog's views exist.
        GuiUtil.changeAlertDialogColors(dialog);
    }
}
