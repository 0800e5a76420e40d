/*
 * Holds one shared Session in a static field that every screen reads through getSession and that
 * resetSession replaces with a blank one. Screens write the Session into their saved state and,
 * when recreated, pass the deserialized copy to restore. restore makes that copy current after
 * filling its transient fields (selected features, filters, and the JavaScript interface with its
 * activity) from the Session in use. getJavascriptInterface keeps one map bridge per session and,
 * when a different map screen asks, builds a new one that starts where the old one left the view.
 * setCurrentActiveLayer and setSelectedGeoJsonFeatures are the only setters that do more than
 * store the value.
 */
package org.zenveren.demo;

import com.github.filosganga.geogson.model.Feature;

import io.swagger.client.model.EditTemplate;
import io.swagger.client.model.EditTemplateField;
import io.swagger.client.model.ErfWithNADAddresses;
import io.swagger.client.model.FeatureWithAttachments;
import io.swagger.client.model.Field;
import io.swagger.client.model.Index;
import io.swagger.client.model.Layer;
import io.swagger.client.model.NADAddress;
import io.swagger.client.model.Role;
import io.swagger.client.model.Workspace;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.zenveren.demo.activity.OneMapJavascriptInterface;
import org.zenveren.demo.activity.OpenLayersMapActivity;
import org.zenveren.demo.api.model.Filter;
import org.zenveren.demo.helper.Housing;

/**
 * The process-wide state of the logged-in user. Screens save it in their instance state and
 * restore it from there; fields whose values are not serializable are transient.
 */
public class Session implements Serializable {

    /**
     * Kept constant so a Session saved by a screen reads back into this class; a different stored
     * value makes deserialization throw InvalidClassException.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Which of the two views of the features the user is on; a new session starts on Map.
     */
    public enum DisplayMode {
        Map, Grid
    }

    /**
     * restore and resetSession swap in another instance, so a reference kept from before a restore
     * or reset goes on pointing at the old one.
     */
    private static Session session = new Session();

    private String token;
    private String serial;
    private String displayUserName;
    private List<Role> userRoles;
    /**
     * Starts as an empty list rather than null, so code that loops over workspaces before any are
     * loaded runs zero times.
     */
    private List<Workspace> workspaces = new ArrayList<>();
    private Workspace currentWorkspace;
    /**
     * Empty at first, so the loop over getLayers in BaseLayerActivity finds no base layers rather
     * than throwing when nothing is loaded yet.
     */
    private List<Layer> layers = new ArrayList<>();
    private Layer currentBaseLayer;
    private Layer currentActiveLayer;
    /**
     * Set by setCurrentActiveLayer on a switch of layer and cleared only through
     * setActiveLayerChanged(false).
     */
    private boolean activeLayerChanged;
    private EditTemplate currentEditTemplate;
    private List<EditTemplateField> currentEditTemplateFields;
    // geogson features are not serializable
    private transient List<FeatureWithAttachments> selectedFeatures;
    /**
     * Filled through setSelectedGeoJsonFeatures, which makes each entry a FeatureWithAttachments;
     * like the other transient fields it is null after deserialization until restore copies it
     * from the current session.
     */
    private transient List<Feature> selectedGeoJsonFeatures;
    /**
     * Starts at -1, outside any list's index range, until a feature is picked; read with
     * getSelectedGeoJsonFeatures to find the feature an attachment viewer shows.
     */
    private int selectedFeatureIndex = -1;
    private List<Field> selectedFeatureFields;
    /**
     * Index into the attachments list of the feature at selectedFeatureIndex.
     */
    private int selectedAttachmentIndex;
    // Filter is not serializable
    private transient Map<Long, Filter> selectedFilters = new HashMap<>();
    private Map<Long, String> selectedSearchStrings = new HashMap<>();
    private long gridStartIndex = 1;
    private Index gridCurrentSortOrder;
    private String gridSelectedFeatureId;
    private String editMode;
    private String moveMode;
    private double currentLatitude;
    private double currentLongitude;
    private boolean offlineMode;
    private String mapGuid;
    private int orientation;
    private DisplayMode displayMode = DisplayMode.Map;
    private Housing.HousingRole housingRole;
    private boolean searchTypeAddress;
    private List<NADAddress> nadAddresses;
    private ErfWithNADAddresses erfWithNADAddresses;
    private Layer selectedLayer;
    private String photoLabel;
    // kept for the whole session so the map keeps its position and zoom across screens
    private transient OneMapJavascriptInterface javascriptInterface;
    /**
     * The map screen the interface was built for; getJavascriptInterface compares it by reference
     * to decide whether to build a new interface.
     */
    private transient OpenLayersMapActivity javascriptInterfaceActivity;

    public static Session getSession() {
        return session;
    }

    public static void resetSession() {
        // Replaces rather than clears, so every field, including the transient interface and the
        // map view it holds, starts again from its initializer.
        session = new Session();
    }

    /** Makes a saved session the current one; what it could not keep (transient) is taken from the current one. */
    public static void restore(Session saved) {
        // Nothing happens for null, and passing the current instance itself changes nothing.
        if (saved != null && saved != session) {
            // A transient field is null here when the object went through serialization; the live
            // value from the current session then takes the place of the lost one.
            if (saved.selectedFeatures == null) {
                saved.selectedFeatures = session.selectedFeatures;
            }
            if (saved.selectedGeoJsonFeatures == null) {
                saved.selectedGeoJsonFeatures = session.selectedGeoJsonFeatures;
            }
            if (saved.selectedFilters == null) {
                saved.selectedFilters = session.selectedFilters;
            }
            // The interface and its activity are copied as a pair so getJavascriptInterface still
            // sees them matching.
            if (saved.javascriptInterface == null) {
                saved.javascriptInterface = session.javascriptInterface;
                saved.javascriptInterfaceActivity = session.javascriptInterfaceActivity;
            }
            // From here getSession returns the restored object and the previous instance is
            // dropped.
            session = saved;
        }
    }

    /**
     * The one JavaScript interface of the session. A map screen that asks gets it pointed at itself
     * (carrying over the map's last position, zoom level and bounds); null just returns it.
     */
    public OneMapJavascriptInterface getJavascriptInterface(OpenLayersMapActivity activity) {
        // A new interface is built when none exists yet, or when a non-null activity differs from
        // the one the interface belongs to. A null activity, or the same one, gets the existing
        // interface back. For example, screen A asks first and gets a fresh interface; A again
        // gets the same one; screen B then gets a new one bound to B. With no interface yet, even
        // a null activity builds one, bound to null.
        if (javascriptInterface == null || (activity != null && activity != javascriptInterfaceActivity)) {
            // The previous interface is kept so its view can be carried into the new one.
            OneMapJavascriptInterface old = javascriptInterface;
            javascriptInterface = new OneMapJavascriptInterface(activity);
            javascriptInterfaceActivity = activity;
            // The first interface has no predecessor and keeps the values
            // OneMapJavascriptInterface starts with.
            if (old != null) {
                javascriptInterface.setCurrentZoomLevel(old.getCurrentZoomLevel());
                javascriptInterface.setCurrentLatitude(old.getCurrentLatitude());
                javascriptInterface.setCurrentLongitude(old.getCurrentLongitude());
                javascriptInterface.setBoundsLeft(old.getBoundsLeft());
                javascriptInterface.setBoundsRight(old.getBoundsRight());
                javascriptInterface.setBoundsTop(old.getBoundsTop());
                javascriptInterface.setBoundsBottom(old.getBoundsBottom());
            }
        }
        return javascriptInterface;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getDisplayUserName() {
        return displayUserName;
    }

    public void setDisplayUserName(String displayUserName) {
        this.displayUserName = displayUserName;
    }

    public void setUserRoles(List<Role> userRoles) {
        this.userRoles = userRoles;
    }

    public List<Workspace> getWorkspaces() {
        return workspaces;
    }

    public void setWorkspaces(List<Workspace> workspaces) {
        this.workspaces = workspaces;
    }

    public Workspace getCurrentWorkspace() {
        return currentWorkspace;
    }

    public void setCurrentWorkspace(Workspace currentWorkspace) {
        this.currentWorkspace = currentWorkspace;
    }

    public List<Layer> getLayers() {
        return layers;
    }

    public void setLayers(List<Layer> layers) {
        this.layers = layers;
    }

    public Layer getCurrentBaseLayer() {
        return currentBaseLayer;
    }

    public void setCurrentBaseLayer(Layer currentBaseLayer) {
        this.currentBaseLayer = currentBaseLayer;
    }

    public Layer getCurrentActiveLayer() {
        return currentActiveLayer;
    }

    /** Changing from one active layer to another (or none) marks it changed, so the map drops its selection. */
    public void setCurrentActiveLayer(Layer layer) {
        // Only a switch away from an existing layer counts: setting a layer when none was active,
        // or setting the same object again, leaves the flag as it is. For example, null to A does
        // not set it, while A to B and A to null do, and the flag then stays true until
        // setActiveLayerChanged(false). The comparison is by reference, so a different Layer
        // object for the same layer also counts as a change.
        if (currentActiveLayer != null && currentActiveLayer != layer) {
            activeLayerChanged = true;
        }
        this.currentActiveLayer = layer;
    }

    public boolean isActiveLayerChanged() {
        return activeLayerChanged;
    }

    public void setActiveLayerChanged(boolean activeLayerChanged) {
        this.activeLayerChanged = activeLayerChanged;
    }

    public EditTemplate getCurrentEditTemplate() {
        return currentEditTemplate;
    }

    public void setCurrentEditTemplate(EditTemplate currentEditTemplate) {
        this.currentEditTemplate = currentEditTemplate;
    }

    public List<EditTemplateField> getCurrentEditTemplateFields() {
        return currentEditTemplateFields;
    }

    public void setCurrentEditTemplateFields(List<EditTemplateField> currentEditTemplateFields) {
        this.currentEditTemplateFields = currentEditTemplateFields;
    }

    public List<FeatureWithAttachments> getSelectedFeatures() {
        return selectedFeatures;
    }

    public void setSelectedFeatures(List<FeatureWithAttachments> selectedFeatures) {
        this.selectedFeatures = selectedFeatures;
    }

    public List<Feature> getSelectedGeoJsonFeatures() {
        return selectedGeoJsonFeatures;
    }

    /** Features read by the app's own Gson (offline) get an attachments list too, as the client's do. */
    public void setSelectedGeoJsonFeatures(List<Feature> selectedGeoJsonFeatures) {
        // A null list is stored as null without copying.
        if (selectedGeoJsonFeatures != null) {
            // Copied first so that replaceAll below does not change the caller's list.
            selectedGeoJsonFeatures = new ArrayList<>(selectedGeoJsonFeatures);
            // Entries that already are FeatureWithAttachments are kept; others are wrapped with
            // null as the second argument. This is what lets AttachmentViewerActivity cast every
            // selected feature to FeatureWithAttachments.
            selectedGeoJsonFeatures.replaceAll(f -> f instanceof FeatureWithAttachments ? f : new FeatureWithAttachments(f, null));
        }
        this.selectedGeoJsonFeatures = selectedGeoJsonFeatures;
    }

    public int getSelectedFeatureIndex() {
        return selectedFeatureIndex;
    }

    public void setSelectedFeatureIndex(int selectedFeatureIndex) {
        this.selectedFeatureIndex = selectedFeatureIndex;
    }

    public List<Field> getSelectedFeatureFields() {
        return selectedFeatureFields;
    }

    public void setSelectedFeatureFields(List<Field> selectedFeatureFields) {
        this.selectedFeatureFields = selectedFeatureFields;
    }

    public int getSelectedAttachmentIndex() {
        return selectedAttachmentIndex;
    }

    public void setSelectedAttachmentIndex(int selectedAttachmentIndex) {
        this.selectedAttachmentIndex = selectedAttachmentIndex;
    }

    public Map<Long, Filter> getSelectedFilters() {
        return selectedFilters;
    }

    public void setSelectedFilters(Map<Long, Filter> selectedFilters) {
        this.selectedFilters = selectedFilters;
    }

    public Map<Long, String> getSelectedSearchStrings() {
        return selectedSearchStrings;
    }

    public void setSelectedSearchStrings(Map<Long, String> selectedSearchStrings) {
        this.selectedSearchStrings = selectedSearchStrings;
    }

    public long getGridStartIndex() {
        return gridStartIndex;
    }

    public void setGridStartIndex(long gridStartIndex) {
        this.gridStartIndex = gridStartIndex;
    }

    public Index getGridCurrentSortOrder() {
        return gridCurrentSortOrder;
    }

    public void setGridCurrentSortOrder(Index gridCurrentSortOrder) {
        this.gridCurrentSortOrder = gridCurrentSortOrder;
    }

    public String getGridSelectedFeatureId() {
        return gridSelectedFeatureId;
    }

    public void setGridSelectedFeatureId(String gridSelectedFeatureId) {
        this.gridSelectedFeatureId = gridSelectedFeatureId;
    }

    public String getEditMode() {
        return editMode;
    }

    public void setEditMode(String editMode) {
        this.editMode = editMode;
    }

    public String getMoveMode() {
        return moveMode;
    }

    public void setMoveMode(String moveMode) {
        this.moveMode = moveMode;
    }

    public double getCurrentLatitude() {
        return currentLatitude;
    }

    public void setCurrentLatitude(double currentLatitude) {
        this.currentLatitude = currentLatitude;
    }

    public double getCurrentLongitude() {
        return currentLongitude;
    }

    public void setCurrentLongitude(double currentLongitude) {
        this.currentLongitude = currentLongitude;
    }

    public boolean isOfflineMode() {
        return offlineMode;
    }

    public void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public String getMapGuid() {
        return mapGuid;
    }

    public void setMapGuid(String mapGuid) {
        this.mapGuid = mapGuid;
    }

    public int getOrientation() {
        return orientation;
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    public DisplayMode getDisplayMode() {
        return displayMode;
    }

    public void setDisplayMode(DisplayMode displayMode) {
        this.displayMode = displayMode;
    }

    public Housing.HousingRole getHousingRole() {
        return housingRole;
    }

    public void setHousingRole(Housing.HousingRole housingRole) {
        this.housingRole = housingRole;
    }

    public boolean isSearchTypeAddress() {
        return searchTypeAddress;
    }

    public void setSearchTypeAddress(boolean searchTypeAddress) {
        this.searchTypeAddress = searchTypeAddress;
    }

    public List<NADAddress> getNadAddresses() {
        return nadAddresses;
    }

    public void setNadAddresses(List<NADAddress> nadAddresses) {
        this.nadAddresses = nadAddresses;
    }

    public ErfWithNADAddresses getErfWithNADAddresses() {
        return erfWithNADAddresses;
    }

    public void setErfWithNADAddresses(ErfWithNADAddresses erfWithNADAddresses) {
        this.erfWithNADAddresses = erfWithNADAddresses;
    }

    public Layer getSelectedLayer() {
        return selectedLayer;
    }

    public void setSelectedLayer(Layer selectedLayer) {
        this.selectedLayer = selectedLayer;
    }

    public String getPhotoLabel() {
        return photoLabel;
    }
}
