/*
 * Drives a housing construction feature through its inspection workflow by writing attribute
 * changes to the server. Each public action builds a map of attribute names to JSON values, mostly
 * prefixed by the current stage through fieldWithSuf, and hands it to update. update sends an
 * asynchronous edit for the session's selected feature on the active layer. On success,
 * reloadFeature fetches that feature again, stores it in Session as the selected feature and calls
 * housingActionCompleted. Failures call housingActionFailed, and listener calls that come from
 * network responses are posted to the activity's UI thread.
 */
package org.zenveren.demo.helper;

import android.app.Activity;
import android.util.Log;

import com.github.filosganga.geogson.model.Feature;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonPrimitive;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AttributesBasicApi;
import io.swagger.client.model.FeatureBasic;
import io.swagger.client.model.OKResponseAttributes;
import io.swagger.client.model.OKResponseAttributesUpdate;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenveren.demo.Session;
import org.zenveren.demo.util.AppUtil;

public class HousingAction {

    private static final String TAG = HousingAction.class.getName();

    /**
     * Formats dates as year-month-day strings, the form in which every date attribute in this
     * class is sent; one instance is shared by all HousingAction objects.
     */
    private static final SimpleDateFormat serverDateFormat = new SimpleDateFormat("yyyy-MM-dd");

    /**
     * Shared JSON values reused across the maps; NULL is written where a decline empties an
     * approval, request or schedule attribute.
     */
    private static final JsonPrimitive TRUE = new JsonPrimitive(true);
    private static final JsonPrimitive FALSE = new JsonPrimitive(false);
    private static final JsonPrimitive BLANK = new JsonPrimitive("");
    private static final JsonNull NULL = JsonNull.INSTANCE;

    /**
     * Evaluated once when the object is built, so every action on one instance stamps the
     * construction day and the display user name read from Session at that moment, not at the time
     * of the call.
     */
    private JsonPrimitive DATE = new JsonPrimitive(serverDateFormat.format(new Date()));
    private JsonPrimitive USER = new JsonPrimitive(Session.getSession().getDisplayUserName());

    private Activity activity;
    private HousingActionListener listener;
    /**
     * Supplies the prefix used by fieldWithSuf and the starting point from which departmentApprove
     * finds the next stage.
     */
    private HousingStage stage;

    public HousingAction(Activity activity, HousingActionListener listener, HousingStage stage) {
        this.activity = activity;
        this.listener = listener;
        this.stage = stage;
    }

    /**
     * Moves the feature into Earthworks and records today as the start date; unlike the other
     * actions, these two keys carry no stage prefix.
     */
    public void startConstruction() {

        Map<String, JsonElement> props = new HashMap<>();

        props.put("stage", new JsonPrimitive(HousingStage.EARTH_WORKS.getName()));
        props.put("start_dte", DATE);

        update(props);
    }

    /**
     * Flags an engineer inspection request for the current stage, together with the request date
     * and the requesting user.
     */
    public void requestEngineerInspection() {

        Map<String, JsonElement> props = new HashMap<>();

        props.put(fieldWithSuf("e_reqst"), TRUE);
        props.put(fieldWithSuf("e_rqdte"), DATE);
        props.put(fieldWithSuf("e_rqusr"), USER);

        update(props);

    }

    /**
     * Records the engineer approval and at once opens the department request for the same stage.
     * approveProperties are added last, so they win on any shared key; for example, passing
     * ew_d_reqst=false while on Earthworks would send false.
     */
    public void engineerApprove(Map<String, JsonElement> approveProperties) {

        Map<String, JsonElement> props = new HashMap<>();

        props.put(fieldWithSuf("e_aprvd"), TRUE);
        props.put(fieldWithSuf("e_apdte"), DATE);
        props.put(fieldWithSuf("e_apusr"), USER);
        props.put(fieldWithSuf("d_reqst"), TRUE);
        props.put(fieldWithSuf("d_rqdte"), DATE);

        props.putAll(approveProperties);

        update(props);

    }

    /**
     * Records the department approval and advances the stage. From Foundations, nextStage gives
     * Wallplate, so "Wallplate" is stored. On Final Certificate, nextStage returns null, so the
     * stage key is left out and the stored stage is unchanged.
     */
    public void departmentApprove() {

        Map<String, JsonElement> props = new HashMap<>();

        props.put(fieldWithSuf("d_aprvd"), TRUE);
        props.put(fieldWithSuf("d_apdte"), DATE);
        props.put(fieldWithSuf("d_apusr"), USER);

        HousingStage nextStage = HousingStage.nextStage(stage);

        if (nextStage != null) {
            props.put("stage", new JsonPrimitive(nextStage.getName()));
        }

        update(props);
    }

    /**
     * Marks the engineer decline with its reason and resets the engineer request, approval and
     * scheduled date to false or JSON null. declineProperties are merged last and override any key
     * they share with these values.
     */
    public void engineerDecline(String reason, Map<String, JsonElement> declineProperties) {

        Map<String, JsonElement> props = new HashMap<>();

        props.put(fieldWithSuf("e_dclne"), TRUE);
        props.put(fieldWithSuf("e_dcdte"), DATE);
        props.put(fieldWithSuf("e_dlusr"), USER);
        props.put(fieldWithSuf("e_reson"), new JsonPrimitive(reason));
        props.put(fieldWithSuf("e_aprvd"), FALSE);
        props.put(fieldWithSuf("e_apdte"), NULL);
        props.put(fieldWithSuf("e_apusr"), NULL);
        props.put(fieldWithSuf("e_reqst"), FALSE);
        props.put(fieldWithSuf("e_rqdte"), NULL);

        props.put(fieldWithSuf("e_shdte"), NULL);

        props.putAll(declineProperties);

        update(props);

    }

    /**
     * Besides recording the department decline, this resets the engineer request and scheduled
     * date of the current stage; the department request and approval fields are not sent.
     */
    public void departmentDecline(String reason) {

        Map<String, JsonElement> props = new HashMap<>();

        props.put(fieldWithSuf("d_dclne"), TRUE);
        props.put(fieldWithSuf("d_dcdte"), DATE);
        props.put(fieldWithSuf("d_dlusr"), USER);
        props.put(fieldWithSuf("d_reson"), new JsonPrimitive(reason));
        props.put(fieldWithSuf("e_reqst"), FALSE);
        props.put(fieldWithSuf("e_rqdte"), NULL);

        props.put(fieldWithSuf("e_shdte"), NULL);

        update(props);
    }

    /**
     * Sends only the stage's engineer scheduled date, formatted like every other date.
     */
    public void engineerSchedule(Date date) {

        Map<String, JsonElement> props = new HashMap<>();

        JsonPrimitive scheduledDate = new JsonPrimitive(serverDateFormat.format(date));

        props.put(fieldWithSuf("e_shdte"), scheduledDate);

        update(props);
    }

    public void departmentSchedule(Date date) {

        Map<String, JsonElement> props = new HashMap<>();

        JsonPrimitive scheduledDate = new JsonPrimitive(serverDateFormat.format(date));

        props.put(fieldWithSuf("d_shdte"), scheduledDate);

        update(props);
    }

    /**
     * Wraps only the given props in a FeatureBasic and queues it as an asynchronous edit of the
     * selected feature, identified by the active layer id and its primary id.
     */
    private void update(final Map<String, JsonElement> props) {

        try {

            long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();
            String selectedId = AppUtil.getPrimaryIdForSelectedFeature();

            FeatureBasic feature = new FeatureBasic();
            feature.setProperties(props);

            AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());

            // Both network outcomes are posted to the activity's UI thread, so the listener and
            // reloadFeature run there rather than on the callback's thread.
            ApiCallback<OKResponseAttributesUpdate> updateCallback = new ApiCallback<OKResponseAttributesUpdate>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.housingActionFailed();
                        }
                    });
                }

                @Override
                public void onSuccess(OKResponseAttributesUpdate result, int statusCode, Map<String, List<String>> responseHeaders) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Fetches the feature again after a successful edit, so Session holds
                            // the attributes as the server now has them.
                            reloadFeature();
                        }
                    });
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            };

            api.attributesPrimaryIdEditAsync(layerId, selectedId, feature, updateCallback);

        } catch (Exception e) {
            // Reached when reading the session or queuing the request throws; here the listener is
            // called directly on the caller's thread, not posted to the UI thread.
            Log.e(TAG, e.getMessage(), e);
            listener.housingActionFailed();
        }
    }

    /**
     * Searches for the selected feature by layer and primary id. On success it replaces the
     * session's selected GeoJSON features with the result, resets the selected index to 0 and then
     * reports completion.
     */
    public void reloadFeature() {

        try {

            long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();
            String selectedId = AppUtil.getPrimaryIdForSelectedFeature();

            ApiCallback<OKResponseAttributes> reloadFeatureCallback = new ApiCallback<OKResponseAttributes>() {
                @Override
                public void onFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listener.housingActionFailed();
                        }
                    });
                }

                @Override
                public void onSuccess(OKResponseAttributes result, int statusCode, Map<String, List<String>> responseHeaders) {

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            List<Feature> featureList = result.getResult().getGeomResult().getFeatures();

                            // The index is reset before the list is replaced, so later reads of
                            // the selection start at the first feature returned.
                            Session.getSession().setSelectedFeatureIndex(0);
                            Session.getSession().setSelectedGeoJsonFeatures(featureList);

                            listener.housingActionCompleted();

                        }
                    });

                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            };

            AttributesBasicApi api = new AttributesBasicApi(AppUtil.getApiClient());

            api.attributesPrimaryIdSearchAsync(layerId, selectedId, "true", reloadFeatureCallback);

        } catch (Exception e) {

        }

    }

    // Builds the attribute name for the current stage, e.g. "ew_" + "e_reqst"
    private String fieldWithSuf(String suffix) {

        return stage.getFieldPrefix() + suffix;

    }

    /**
     * When triggered by a network response, either method is called on the activity's UI thread.
     */
    public interface HousingActionListener {

        void housingActionCompleted();

        void housingActionFailed();

    }

}
