/*
 * Switches the app-wide Session to a workspace, either offline from a stored entry or online
 * through up to three chained asynchronous API calls. switchToWorkspace resets selections and
 * requests the workspace's layers. layersCompleted then sorts them, adds a placeholder base layer
 * and picks the base and active layers. getEditTemplates and getEditTemplateFields run only when
 * an active layer and a default template exist. Every async result is reposted to the main looper,
 * and each branch ends by calling the listener's completed or failed method when a listener is
 * set. listener and newWorkspace carry state between the steps and are replaced by each
 * switchToWorkspace call, so overlapping switches share them.
 */
package org.zenveren.demo.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.google.gson.Gson;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.ParametersApi;
import io.swagger.client.model.EditTemplate;
import io.swagger.client.model.EditTemplateField;
import io.swagger.client.model.Layer;
import io.swagger.client.model.OKResponseParamsLayerEditTemplateFields;
import io.swagger.client.model.OKResponseParamsLayerEditTemplateFieldsResult;
import io.swagger.client.model.OKResponseParamsLayerEditTemplates;
import io.swagger.client.model.OKResponseParamsLayerEditTemplatesResult;
import io.swagger.client.model.OKResponseParamsWorkspaceLayers;
import io.swagger.client.model.OKResponseParamsWorkspaceLayersResult;
import io.swagger.client.model.Workspace;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenveren.demo.Session;
import org.zenveren.demo.db.OfflineMapEntry;
import org.zenveren.demo.db.OfflineMapsDAO;
import org.zenveren.demo.util.AppUtil;

public class WorkspaceHelper {
    private static final String TAG = WorkspaceHelper.class.getCanonicalName();
    /**
     * Receives the end of a switch: completed with the workspace given to switchToWorkspace, or
     * failed with an exception message.
     */
    public interface WorkspaceListener {
        void onSwitchToWorkspaceCompleted(Workspace workspace);
        void onSwitchToWorkspaceFailed(String message);
    }
    /**
     * Held from switchToWorkspace until the last callback of the chain; each new switch replaces
     * both.
     */
    private WorkspaceListener listener;
    private Workspace newWorkspace;
    public void switchToWorkspace(Workspace workspace, WorkspaceListener listener) {
        this.listener=listener;
        this.newWorkspace=workspace;
        // Selections, filters and search strings are reset before the request is sent, so they are
        // cleared even when the switch later fails.
        Session.getSession().setSelectedFeatures(null);
        Session.getSession().setSelectedFeatureIndex(-1);
        Session.getSession().setSelectedFilters(new HashMap<>());
        Session.getSession().setSelectedSearchStrings(new HashMap<>());
        try {
            ParametersApi api = new ParametersApi(AppUtil.getApiClient());
            // Each outcome is reposted to the main looper, so the following steps update the
            // Session and call the listener on the UI thread.
            api.workspaceLayersAsync(workspace.getWorkspaceId(), new ApiCallback<OKResponseParamsWorkspaceLayers>() {
                @Override
                public void onFailure(final ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            layersFailed(e.getMessage());
                        }
                    });
                }

                @Override
                public void onSuccess(final OKResponseParamsWorkspaceLayers result, int statusCode, Map<String, List<String>> responseHeaders) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            layersCompleted(result.getResult());
                        }
                    });
                }

                // Transfer progress is ignored; the same holds for the other two requests in this
                // class.
                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            });
        } catch (ApiException e) {
            // An ApiException thrown while setting up the call is reported at once on the caller's
            // thread, not through the main looper.
            Log.e(TAG, e.getMessage(), e);
            layersFailed(e.getMessage());
        }
    }
    /**
     * Restores the Session from the JSON strings saved in the offline entry for guid, without
     * network calls and without touching listener or newWorkspace. Unlike the online path it sets
     * the layers, workspace, base layer, active layer and edit template exactly as stored, and it
     * does not reset selections or filters.
     */
    public void switchToOfflineWorkspace(Context context, String guid) {
        OfflineMapEntry offlineMapEntry = OfflineMapsDAO.getEntry(context, guid);
        Gson gson = new Gson();
        Session s = Session.getSession();
        s.setLayers(Arrays.asList(gson.fromJson(offlineMapEntry.getSessionLayers(), Layer[].class)));
        s.setCurrentWorkspace(gson.fromJson(offlineMapEntry.getSessionCurrentWorkspace(), Workspace.class));
        s.setCurrentBaseLayer(gson.fromJson(offlineMapEntry.getSessionCurrentBaseLayer(), Layer.class));
        s.setCurrentActiveLayer(gson.fromJson(offlineMapEntry.getSessionCurrentActiveLayer(), Layer.class));
        s.setCurrentEditTemplate(gson.fromJson(offlineMapEntry.getSessionCurrentEditTemplate(), EditTemplate.class));
        // The fields are replaced only when the stored JSON yields an array; otherwise the Session
        // keeps the fields it already had.
        EditTemplateField[] fields=gson.fromJson(offlineMapEntry.getSessionCurrentEditTemplateFields(), EditTemplateField[].class);
        if (fields!=null)
            s.setCurrentEditTemplateFields(Arrays.asList(fields));
    }
    /**
     * Runs on the main thread after a successful layer request. The list from the result is sorted
     * and then grown in place, so it must be mutable. Example: orders 3, null and 5 sort to null
     * (treated as MAX_VALUE), 5, 3, and the placeholder then goes in front, giving None, null, 5,
     * 3.
     */
    public void layersCompleted(OKResponseParamsWorkspaceLayersResult result) {
        List<Layer> layers=result.getLayers();
        // Highest layer order first; a missing order counts as the highest
        Collections.sort(layers, new Comparator<Layer>() {
            @Override
            public int compare(Layer layer1, Layer layer2) {
                Integer val1 = layer1.getLayerOrder();
                Integer val2 = layer2.getLayerOrder();
                if (val1==null)
                    val1 = Integer.MAX_VALUE;

                if (val2==null)
                    val2 = Integer.MAX_VALUE;

                return val2.compareTo(val1);
            }
        });
        // Placeholder base layer with id -1, always placed first; it stays the current base layer
        // when no visible base layer is found.
        Layer baseMapNone = new Layer();
        baseMapNone.setLayerCaption("None");
        baseMapNone.setLayerId((long) -1);
        baseMapNone.setIsBaseLayer(true);
        layers.add(0, baseMapNone);
        Session.getSession().setLayers(layers);
        Session.getSession().setCurrentWorkspace(newWorkspace);
        Session.getSession().setCurrentBaseLayer(baseMapNone);
        // Chooses the first visible base layer in sorted order. The placeholder is skipped by
        // identity, and each layer checked before the match is logged at debug level.
        for (Layer layer: Session.getSession().getLayers()) {
            if (layer==baseMapNone)
                continue;

            Log.d(TAG, "");
            Log.d(TAG, "LayerId: " + layer.getLayerId());
            Log.d(TAG, "LayerCaption: " + layer.getLayerCaption());
            Log.d(TAG, "IsBaseLayer: " + layer.getIsBaseLayer());
            Log.d(TAG, "LayerDefault: " + layer.getLayerDefault());
            if ((layer.getIsBaseLayer()) && (layer.getVisibility())) {
                Session.getSession().setCurrentBaseLayer(layer);
                break;
            }
        }
        // Cleared first so that a previous workspace's active layer and template never survive
        // when this one has no default layer.
        Session.getSession().setCurrentActiveLayer(null);
        Session.getSession().setCurrentEditTemplate(null);
        // The first non-base layer flagged as default becomes active; the placeholder is a base
        // layer and so never qualifies.
        for (Layer layer: Session.getSession().getLayers()) {
            if (!layer.getIsBaseLayer() && layer.getLayerDefault()) {
                Session.getSession().setCurrentActiveLayer(layer);
                break;
            }
        }
        // Without an active layer there are no templates to load, so the switch completes here.
        if (Session.getSession().getCurrentActiveLayer()!=null) {
            getEditTemplates();
        } else {
            if (listener!=null)
                listener.onSwitchToWorkspaceCompleted(newWorkspace);
        }
    }
    /**
     * Shared end point for a failed layer request, whether the call failed to start or the server
     * answered with an error.
     */
    public void layersFailed(String message) {
        if (listener!=null)
            listener.onSwitchToWorkspaceFailed(message);
    }
    /**
     * Loads the edit templates of the active layer chosen in layersCompleted; the caller must
     * ensure that layer is non-null, as layersCompleted does.
     */
    private void getEditTemplates() {
        long layerId;
        layerId=Session.getSession().getCurrentActiveLayer().getLayerId();
        try {
            ParametersApi api = new ParametersApi(AppUtil.getApiClient());
            api.layerEditTemplatesAsync(layerId, new ApiCallback<OKResponseParamsLayerEditTemplates>() {
                @Override
                public void onFailure(final ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            editTemplatesFailed(e.getMessage());
                        }
                    });
                }

                @Override
                public void onSuccess(final OKResponseParamsLayerEditTemplates result, int statusCode, Map<String, List<String>> responseHeaders) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            editTemplatesCompleted(result.getResult());
                        }
                    });
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            });
        } catch (ApiException e) {
            Log.e(TAG, e.getMessage(), e);
            editTemplatesFailed(e.getMessage());
        }
    }
    /**
     * Takes the first template marked default, stores it and continues with its fields; the return
     * keeps the listener from also being called here. If no template is default, the switch
     * completes with the template left null from layersCompleted.
     */
    public void editTemplatesCompleted(OKResponseParamsLayerEditTemplatesResult result) {
        for (EditTemplate template : result.getEditTemplates()) {
            if (template.getEditTemplateDefault()) {
                Session.getSession().setCurrentEditTemplate(template);
                getEditTemplateFields();
                return;
            }
        }
        if (listener!=null)
            listener.onSwitchToWorkspaceCompleted(newWorkspace);
    }
    /**
     * A failed template request still leaves the active layer set in the Session.
     */
    public void editTemplatesFailed(String message) {
        if (listener!=null)
            listener.onSwitchToWorkspaceFailed(message);
    }
    /**
     * Reads the template id from the Session, so setCurrentEditTemplate must run first, as
     * editTemplatesCompleted does.
     */
    private void getEditTemplateFields() {
        try {
            ParametersApi api = new ParametersApi(AppUtil.getApiClient());
            api.layerEditTemplateFieldsAsync(Session.getSession().getCurrentEditTemplate().getEditTemplateId(), new ApiCallback<OKResponseParamsLayerEditTemplateFields>() {
                @Override
                public void onFailure(final ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            editTemplateFieldsFailed(e.getMessage());
                        }
                    });
                }

                @Override
                public void onSuccess(final OKResponseParamsLayerEditTemplateFields result, int statusCode, Map<String, List<String>> responseHeaders) {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            editTemplateFieldsCompleted(result.getResult());
                        }
                    });
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {

                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {

                }
            });
        } catch (ApiException e) {
            Log.e(TAG, e.getMessage(), e);
            editTemplateFieldsFailed(e.getMessage());
        }
    }
    /**
     * Last step of the online chain: stores the template's fields as returned and reports the
     * switch complete.
     */
    public void editTemplateFieldsCompleted(OKResponseParamsLayerEditTemplateFieldsResult result) {
        List<EditTemplateField> fields = result.getEditTemplateFields();
        Session.getSession().setCurrentEditTemplateFields(fields);
        if (listener!=null)
            listener.onSwitchToWorkspaceCompleted(newWorkspace);
    }
    /**
     * The chosen template stays in the Session when its fields fail to load.
     */
    public void editTemplateFieldsFailed(String message) {
        if (listener!=null)
            listener.onSwitchToWorkspaceFailed(message);
    }
}
