/*
 * Lets the user pick an edit template for the session's current active layer and, when a real
 * template is picked, loads that template's fields into the session before the screen closes.
 * onCreate restores the session from a saved bundle if there is one, then starts an asynchronous
 * template request. Its callbacks switch to the UI thread and pass the list to
 * editTemplatesCompleted, which puts a NONE entry in front and checks a row. Position 0 means NONE
 * everywhere in this class, so a checked position of 0 means no template. The closing flag links
 * the done button to the field request: when fields arrive with it set, the activity finishes with
 * RESULT_OK.
 */
package org.zenveren.demo.activity;

import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.ParametersApi;
import io.swagger.client.model.EditTemplate;
import io.swagger.client.model.EditTemplateField;
import io.swagger.client.model.OKResponseParamsLayerEditTemplateFields;
import io.swagger.client.model.OKResponseParamsLayerEditTemplateFieldsResult;
import io.swagger.client.model.OKResponseParamsLayerEditTemplates;
import io.swagger.client.model.OKResponseParamsLayerEditTemplatesResult;

import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

/**
 * Shows a list of available edit templates and loads the fields of the chosen one into the session.
 */
public class EditTemplateActivity extends ListActivity implements View.OnClickListener {

    private static final String TAG = EditTemplateActivity.class.getCanonicalName();

    /**
     * Shown by getEditTemplates and dismissed by both template callbacks; the field request does
     * not use it.
     */
    private ProgressDialog progressDialog;
    /**
     * Server templates with the NONE entry inserted at index 0, so list view position p maps
     * straight to editTemplates.get(p).
     */
    private List<EditTemplate> editTemplates;
    private Button doneButton;
    /**
     * Last fetched field list, also stored in the session by editTemplateFieldsCompleted.
     */
    private List<EditTemplateField> fields;
    /**
     * Set only when the done button picks a non-NONE template, so fields fetched during the first
     * load are stored without closing the screen.
     */
    private boolean closing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_template);
        AppUtil.initActivity(this);

        // Restore the session.
        if (savedInstanceState != null) {
            // Same "Session" key that onSaveInstanceState writes; it is restored before
            // getEditTemplates because that method reads the current active layer from the
            // session.
            Session session = ((Session) savedInstanceState.getSerializable("Session"));
            Session.restore(session);
        }

        doneButton = (Button) findViewById(R.id.done);
        doneButton.setOnClickListener(this);
        doneButton.setEnabled(false); // until the templates are listed

        getEditTemplates();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putSerializable("Session", Session.getSession());
        super.onSaveInstanceState(outState);
    }

    /**
     * Shows a modal loading dialog and requests the templates of the active layer asynchronously;
     * the callbacks arrive off the UI thread, so each one posts its work through runOnUiThread.
     */
    private void getEditTemplates() {
        progressDialog = ProgressDialog.show(this, null, "Loading", true);
        final long layerId = Session.getSession().getCurrentActiveLayer().getLayerId();

        try {
            ParametersApi paramsApi = new ParametersApi(AppUtil.getApiClient());
            ApiCallback<OKResponseParamsLayerEditTemplates> apiCallback = new ApiCallback<OKResponseParamsLayerEditTemplates>() {

                @Override
                public void onFailure(final ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    // editTemplatesFailed dismisses the dialog and shows an error, which must
                    // happen on the UI thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editTemplatesFailed(e.getMessage());
                        }
                    });
                }

                @Override
                public void onSuccess(final OKResponseParamsLayerEditTemplates result, int statusCode,
                        Map<String, List<String>> responseHeaders) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editTemplatesCompleted(result.getResult());
                        }

                    });
                }

                // This request shows no progress, so both progress callbacks do nothing.
                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }
            };
            paramsApi.layerEditTemplatesAsync(layerId, apiCallback);
        } catch (ApiException e) {
            Log.e(TAG, e.getMessage(), e);
            GuiUtil.showWarning(this, e.getMessage());
        }
    }

    /**
     * Builds the list, decides which row is checked and keeps the session's current template in
     * step with that row.
     */
    public void editTemplatesCompleted(OKResponseParamsLayerEditTemplatesResult result) {
        progressDialog.dismiss();
        editTemplates = result.getEditTemplates();

        // Add a NONE edit template to the front.
        EditTemplate edit = new EditTemplate();
        edit.setEditTemplateDescription("NONE");
        edit.setEditTemplateCaption("NONE");
        edit.setEditTemplateDefault(false);
        // Inserting at 0 shifts every server template down by one; for example [A, B] becomes
        // [NONE, A, B], with A at position 1.
        editTemplates.add(0, edit);

        EditTemplateAdapter adapter = new EditTemplateAdapter(this, editTemplates);
        getListView().setAdapter(adapter);
        getListView().setChoiceMode(ListView.CHOICE_MODE_SINGLE);

        EditTemplate currentEditTemplate = Session.getSession().getCurrentEditTemplate();
        int pos;

        // Only layers whose attributes can be edited may have a template other than NONE.
        if (Session.getSession().getCurrentActiveLayer().getCanEditAttributes()) {
            // If there's an existing template set, show the proper current one that's checked. Otherwise, just show the
            // default one.
            if (currentEditTemplate == null) {
                // Picks the first template flagged as default, or 0 (NONE) if none is flagged; for
                // [NONE, A, B(default)] this gives 2, and B becomes the session template.
                pos = getDefaultTemplateIndex();
                getListView().setItemChecked(pos, true);

                if (pos == 0) {
                    // This is the NONE selection.
                    Session.getSession().setCurrentEditTemplate(null);
                } else {
                    EditTemplate currentTemplate = editTemplates.get(pos);
                    Session.getSession().setCurrentEditTemplate(currentTemplate);
                }

            } else {
                // Matches by template id; -1 means the session's template is not in this layer's
                // list, and the NONE row is checked instead.
                pos = indexForTemplate(currentEditTemplate);

                if (pos < 0) {
                    pos = 0;
                }

                getListView().setItemChecked(pos, true);
            }

        } else {
            // No editing allowed. Lock on the NONE option.
            getListView().setItemChecked(0, true);
            Session.getSession().setCurrentEditTemplate(null);
        }

        // With no template the session's fields are cleared; otherwise they are fetched for the
        // current template, and closing is still false, so this fetch only stores them.
        if (Session.getSession().getCurrentEditTemplate() == null) {
            Session.getSession().setCurrentEditTemplateFields(null);
        } else {
            getEditTemplateFields();
        }

        updateButtons();
    }

    /**
     * Dismisses the loading dialog; the list stays unfilled and the done button stays disabled.
     */
    public void editTemplatesFailed(String error) {
        progressDialog.dismiss();
        GuiUtil.showError(this, error);

    }

    /**
     * Needs a non-null current template in the session; both callers set one before calling. The
     * result reaches editTemplateFieldsCompleted or editTemplateFieldsFailed on the UI thread.
     */
    private void getEditTemplateFields() {
        long id = Session.getSession().getCurrentEditTemplate().getEditTemplateId();

        try {
            ParametersApi paramsApi = new ParametersApi(AppUtil.getApiClient());
            ApiCallback<OKResponseParamsLayerEditTemplateFields> callback = new ApiCallback<OKResponseParamsLayerEditTemplateFields>() {

                @Override
                public void onFailure(final ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editTemplateFieldsFailed(e.getMessage());
                        }
                    });
                }

                @Override
                public void onSuccess(final OKResponseParamsLayerEditTemplateFields result, int statusCode,
                        Map<String, List<String>> responseHeaders) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            editTemplateFieldsCompleted(result.getResult());
                        }
                    });
                }

                @Override
                public void onDownloadProgress(long bytesRead, long contentLength, boolean done) {
                }

                @Override
                public void onUploadProgress(long bytesWritten, long contentLength, boolean done) {
                }
            };

            paramsApi.layerEditTemplateFieldsAsync(id, callback);

        } catch (ApiException e) {
            Log.e(TAG, e.getMessage(), e);
            GuiUtil.showWarning(this, e.getMessage());
        }
    }

    public void editTemplateFieldsCompleted(OKResponseParamsLayerEditTemplateFieldsResult result) {
        fields = result.getEditTemplateFields();
        Session.getSession().setCurrentEditTemplateFields(fields);
        // Finishes only when this fetch was started by the done button.
        if (closing) {
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * Shows the error and leaves the screen open.
     */
    public void editTemplateFieldsFailed(String error) {
        GuiUtil.showError(this, error);
    }

    /**
     * Linear scan by id with Objects.equals; the last matching index wins, and -1 means no match.
     */
    private int indexForTemplate(EditTemplate edit) {
        int result = -1;

        for (int i = 0; i < editTemplates.size(); i++) {
            if (Objects.equals(editTemplates.get(i).getEditTemplateId(), edit.getEditTemplateId())) {
                result = i;
            }
        }

        return result;
    }

    /**
     * Stops at the first template whose default flag is true; 0 (NONE) is returned when none is.
     */
    private int getDefaultTemplateIndex() {
        int result = 0;

        for (int i = 0; i < editTemplates.size(); i++) {
            if (editTemplates.get(i).getEditTemplateDefault()) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * A click changes the checked row, so the done button state is worked out again.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        updateButtons();
    }

    /**
     * Called after the list is filled and after each row click; both branches enable the done
     * button, so it is usable once the templates have loaded.
     */
    private void updateButtons() {
        if (getListView().getCheckedItemPosition() <= 0) {
            doneButton.setEnabled(true);
        } else {
            doneButton.setEnabled(true);
        }
    }

    @Override
    public void onClick(View v) {
        if (v == doneButton) {
            int pos = getListView().getCheckedItemPosition();

            // NONE needs no fields, so the activity finishes at once.
            if (pos == 0) {
                // This is the NONE option.
                Session.getSession().setCurrentEditTemplate(null);
            } else {
                EditTemplate clicked = editTemplates.get(pos);
                Session.getSession().setCurrentEditTemplate(clicked);
                closing = true; // the screen closes once the chosen template's fields are in the session
                getEditTemplateFields();
                // Returns without finishing; editTemplateFieldsCompleted finishes once the fields
                // are stored.
                return;
            }

            setResult(RESULT_OK);
            finish();
            return;
        }
    }

    /**
     * Shows each template's caption in the platform's single-choice row; rows after NONE are
     * disabled when the active layer's attributes cannot be edited.
     */
    public class EditTemplateAdapter extends ArrayAdapter<EditTemplate> {

        public EditTemplateAdapter(Context context, List<EditTemplate> list) {
            super(context, android.R.layout.simple_list_item_single_choice, list);

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            EditTemplate item = getItem(position);

            // Inflates a row only when the list view has no recycled one to reuse.
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_list_item_single_choice,
                        parent, false);
            }

            TextView title = (TextView) convertView.findViewById(android.R.id.text1);
            title.setText(item.getEditTemplateCaption());

            if (position == 0) {
                // This is the auto-included NONE option.
                convertView.setEnabled(true);
            } else {
                // Greys out real templates for layers that cannot be edited, matching isEnabled
                // below.
                convertView.setEnabled(Session.getSession().getCurrentActiveLayer().getCanEditAttributes());
            }

            return convertView;
        }

        @Override
        public boolean isEnabled(int position) {
            // Only NONE can be chosen when the layer's attributes can't be edited.
            return position == 0 || Session.getSession().getCurrentActiveLayer().getCanEditAttributes();
        }
    }
}
