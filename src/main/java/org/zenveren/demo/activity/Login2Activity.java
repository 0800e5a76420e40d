/*
 * Runs the login screen. The submit button stays disabled until the listed runtime permissions are
 * granted. A login then goes one of two ways: offline, checked against the credentials saved in
 * Settings for a chosen prepared offline map, or online, through an asynchronous AuthorizationApi
 * call whose callbacks are moved onto the UI thread. A successful online login stores the token
 * and user data in Session and Settings, switches to the default workspace, and syncs any pending
 * offline updates before opening OpenLayersMapActivity. The response field passes the login result
 * from onLoginSuccess to processResponse, which may run later if the user answers the update
 * dialog.
 */
package org.zenveren.demo.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import io.swagger.client.ApiCallback;
import io.swagger.client.ApiException;
import io.swagger.client.api.AuthorizationApi;
import io.swagger.client.model.OKResponseAuthLogin;
import io.swagger.client.model.Role;
import io.swagger.client.model.Workspace;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.zenveren.demo.OneMapApplication;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.Settings;
import org.zenveren.demo.db.OfflineMapEntry;
import org.zenveren.demo.db.OfflineMapsDAO;
import org.zenveren.demo.db.OfflineUpdatesDAO;
import org.zenveren.demo.helper.OfflineUpdatesSyncHelper;
import org.zenveren.demo.helper.OfflineUpdatesSyncListener;
import org.zenveren.demo.helper.WorkspaceHelper;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

/**
 * A login screen that offers login via email/password.
 */
public class Login2Activity extends AppCompatActivity implements WorkspaceHelper.WorkspaceListener, TextWatcher,
        CompoundButton.OnCheckedChangeListener, OfflineUpdatesSyncListener {

    /**
     * Request code for the runtime permissions request.
     */
    public static final int REQUEST_MULTIPLE_PERMISSIONS = 101;

    /**
     * The fully qualified class name is used as the tag for every Log call in this activity.
     */
    private final static String TAG = Login2Activity.class.getName();

    // UI references.
    private EditText usernameField;
    private EditText passwordField;
    private CheckBox savePasswordField;
    private TextView registerView;
    private TextView forgotPasswordView;
    private Button submitButton;
    private CheckBox offlineModeField;
    private Spinner offlineMapsSpinner;

    private ProgressDialog progressDialog;

    /**
     * Set by onLoginSuccess before processResponse reads it, so it must hold the result even while
     * the new-version dialog waits for an answer.
     */
    private OKResponseAuthLogin response;

    /**
     * These are checked one by one and requested only on API 23 and above. Every entry must be
     * granted before the submit button is enabled.
     */
    private String[] permissions = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO, Manifest.permission.WAKE_LOCK,
            Manifest.permission.ACCESS_NETWORK_STATE};

    /**
     * A cursor into offlineMapEntries. The list is reloaded and the cursor reset to 0 each time a
     * workspace switch completes.
     */
    private int offlineMapEntryIndex = 0;
    private List<OfflineMapEntry> offlineMapEntries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);

        Session.resetSession();

        int orientation = GuiUtil.getScreenOrientation(Login2Activity.this);
        // The orientation is written only after the reset, so it lands in the session the reset
        // leaves in place.
        Session.getSession().setOrientation(orientation);

        AppUtil.initActivity(this);

        // Set up the login form.
        usernameField = (EditText) findViewById(R.id.username);
        passwordField = (EditText) findViewById(R.id.password);
        savePasswordField = (CheckBox) findViewById(R.id.save_password);

        submitButton = (Button) findViewById(R.id.submit_button);

        registerView = (TextView) findViewById(R.id.register);
        forgotPasswordView = (TextView) findViewById(R.id.forgot_password);

        // Clickable register and forgot password links
        registerView.setText(Html.fromHtml("<a href='http://www.mapservice.example/register'>Register</a>"));
        // Without LinkMovementMethod the anchor from Html.fromHtml is styled as a link but taps do
        // nothing.
        registerView.setMovementMethod(LinkMovementMethod.getInstance());
        forgotPasswordView.setText(Html.fromHtml(
                "<a href='http://www.mapservice.example/forgot_password'>Forgot Password</a>"));
        forgotPasswordView.setMovementMethod(LinkMovementMethod.getInstance());

        Settings settings = Settings.getSettings(this);
        String prevUsername = settings.getPreviousUsername();
        usernameField.setText(prevUsername);
        boolean savePassword = settings.isSavePassword();
        savePasswordField.setChecked(savePassword);
        // The stored password is restored only when "save password" was left on. processResponse
        // stores an empty string otherwise.
        if (savePassword) {
            passwordField.setText(settings.getPreviousPassword());
        }

        // Focus goes to the first empty field. With a saved username "ann" and no saved password,
        // the password field gets focus. With no saved username, the username field does. With
        // both filled, focus is left as the layout sets it.
        if (prevUsername.trim().length() > 0) {
            if (passwordField.getText().toString().trim().length() == 0) {
                passwordField.requestFocus();
            }
        } else {
            usernameField.requestFocus();
        }

        // The listener is attached after the prefill. Otherwise setting the saved username would
        // fire onTextChanged and wipe the password restored just above.
        usernameField.addTextChangedListener(this);

        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                attemptLogin();
            }

        });

        if (Settings.getSettings(this).isAutoClearAttachmentsCacheEnabled()) {
            AppUtil.clearAttachmentsCache(this);
        }

        offlineModeField = (CheckBox) findViewById(R.id.offline_mode);
        // The saved state is applied before the listener is attached, so restoring it does not
        // trigger onCheckedChanged. updateOfflineGUI is called directly instead.
        offlineModeField.setChecked(settings.isPreviousOfflineMode());
        offlineModeField.setOnCheckedChangeListener(this);
        offlineMapsSpinner = (Spinner) findViewById(R.id.offline_maps);
        updateOfflineGUI();

        // Kept disabled until allPermissionsGranted runs, either at once below API 23 or after the
        // permission flow succeeds.
        submitButton.setEnabled(false);
        checkPermissions();
    }

    private void checkPermissions() {
        // Dangerous permissions are granted at runtime only from Android M (API 23). Older
        // versions grant them at install, so the button is enabled straight away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            checkDangerousPermissions();
        } else {
            allPermissionsGranted();
        }
    }

    private void checkDangerousPermissions() {
        if (arePermissionsEnabled()) {
            allPermissionsGranted();
        } else {
            requestMultiplePermissions();
        }
    }

    private boolean arePermissionsEnabled() {
        for (String permission : permissions) {
            // Stops at the first permission not granted. A single missing one is enough to trigger
            // a request.
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    private void requestMultiplePermissions() {
        // Only the still-missing permissions are requested. The answer arrives in
        // onRequestPermissionsResult under REQUEST_MULTIPLE_PERMISSIONS.
        List<String> remainingPermissions = new ArrayList<String>();
        for (String permission : permissions) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                remainingPermissions.add(permission);
            }
        }
        requestPermissions(remainingPermissions.toArray(
                new String[remainingPermissions.size()]),
                REQUEST_MULTIPLE_PERMISSIONS);
    }

    private void allPermissionsGranted() {
        submitButton.setEnabled(true);
    }

    /**
     * Attempts to sign in the account specified by the login form. If there are form errors (invalid
     * email, missing fields, etc.), the errors are presented and no actual login attempt is made.
     */
    public void attemptLogin() {

        // Disabled for the whole attempt to block double submission. The validation-error,
        // missing-map and wrong offline credentials branches turn it back on, and so do
        // onLoginFailure and onSwitchToWorkspaceFailed.
        submitButton.setEnabled(false);

        // Reset errors.
        usernameField.setError(null);
        passwordField.setError(null);

        // Store values at the time of the login attempt.
        String username = usernameField.getText().toString();
        String password = passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Check for a valid password, if the user entered one.
        if (!TextUtils.isEmpty(password) && !isPasswordValid(password)) {
            passwordField.setError(getString(R.string.error_invalid_password));
            focusView = passwordField;
            cancel = true;
        }

        // Check for a valid email address.
        if (TextUtils.isEmpty(username)) {
            usernameField.setError(getString(R.string.error_field_required));
            focusView = usernameField;
            cancel = true;
        } else if (!isEmailValid(username)) {
            usernameField.setError(getString(R.string.error_invalid_email));
            focusView = usernameField;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt login and focus the first
            // form field with an error.
            submitButton.setEnabled(true);
            focusView.requestFocus();
        } else {
            if (offlineModeField.isChecked()) {
                // Device is in Offline mode
                if (offlineMapsSpinner.getSelectedItem() == null) {
                    Toast.makeText(this, "You did not select an Offline Map", Toast.LENGTH_SHORT).show();
                    submitButton.setEnabled(true);
                    return;
                }

                doOfflineLogin(username, password);
            } else {
                // Device is in Online Mode
                doOnlineLogin(username, password);
            }
        }
    }

    private void doOnlineLogin(final String username, final String password) {
        // The session is flagged online before the request, so any code reading Session during the
        // login sees the right mode.
        Session.getSession().setOfflineMode(false);
        showProgress(true);

        // Device and client details go with the credentials. They are read here on the UI thread,
        // before the asynchronous call starts.
        final String deviceId = AppUtil.getDeviceID(this);
        final String deviceModel = AppUtil.getDeviceModel(this);
        final String clientType = AppUtil.getClientPlatform();
        final String clientVersion = AppUtil.getClientVersion(this);
        try {
            AuthorizationApi authorizationApi = new AuthorizationApi(AppUtil.getApiClient());
            ApiCallback<OKResponseAuthLogin> callback = new ApiCallback<OKResponseAuthLogin>() {

                @Override
                public void onDownloadProgress(long bytesDownloaded, long contentLength,
                                               boolean done) {
                    // not used
                }

                @Override
                public void onUploadProgress(long bytesUploaded, long contentLength, boolean done) {
                    // not used
                }

                @Override
                public void onSuccess(final OKResponseAuthLogin result, final int statusCode,
                                      final Map<String, List<String>> responseHeaders) {
                    // The API client may call back off the main thread. Both results are posted to
                    // the UI thread because they touch views and dialogs.
                    Login2Activity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            onLoginSuccess(result, statusCode, responseHeaders);
                        }

                    });
                }

                @Override
                public void onFailure(final ApiException e, final int statusCode,
                                      final Map<String, List<String>> responseHeaders) {
                    Login2Activity.this.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            onLoginFailure(e, statusCode, responseHeaders);
                        }

                    });
                }
            };
            // Returns at once. The outcome arrives later through onSuccess or onFailure of the
            // callback above.
            authorizationApi
                    .loginUserAsync(username, password, deviceId, deviceModel, clientType,
                            clientVersion, callback);
        } catch (ApiException e) {
            Log.e(TAG, e.getMessage(), e);
            GuiUtil.showWarning(Login2Activity.this, e.getMessage());
        }
    }

    private void doOfflineLogin(String username, String password) {
        Session.getSession().setOfflineMode(true);
        Settings settings = Settings.getSettings(this);
        if (username.equalsIgnoreCase(settings.getPreviousUsername()) && !password.isEmpty()
                && password.equals(settings.getPreviousPassword())) {
            // Credentials match the last login, switching to the offline workspace...
            OfflineMapEntry offlineMap = (OfflineMapEntry) offlineMapsSpinner.getSelectedItem();
            // The offline workspace is switched first, then the map screen opens with the selected
            // map's GUID as an extra.
            new WorkspaceHelper().switchToOfflineWorkspace(this, offlineMap.getGuid());
            showMapScreen(offlineMap.getGuid());
        } else {
            submitButton.setEnabled(true);
            Toast.makeText(this, "Invalid username or password", Toast.LENGTH_LONG).show();
        }

    }

    private boolean isEmailValid(String email) {
        // TODO: Replace this with your own logic
        return true;
    }

    private boolean isPasswordValid(String password) {
        // TODO: Replace this with your own logic
        return true;
    }

    /**
     * Shows or dismisses the progress dialog.
     */
    private void showProgress(boolean show) {
        // Created lazily on first use and reused afterwards, so every show and dismiss acts on the
        // same dialog.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Loading");
        }

        if (show) {
            progressDialog.show();
        } else {
            progressDialog.dismiss();
        }
    }

    /**
     * Detects an outdated client by text in the API message. Progress is hidden and submit
     * re-enabled before asking. "Yes" opens the store page and finishes; "No" continues with
     * processResponse, with the progress dialog no longer shown.
     */
    public void onLoginSuccess(OKResponseAuthLogin response, int statusCode, Map<String, List<String>> responseHeaders) {

        this.response = response;

        if (response.getApiResponse().getMessage().contains("Your version is outdated")) {
            showProgress(false);
            submitButton.setEnabled(true);
            AlertDialog.Builder builder = new AlertDialog.Builder(Login2Activity.this);
            builder.setTitle("New Version Available");
            builder.setMessage("A new version is available. Do you want to install the latest version now?");
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {

                public void onClick(DialogInterface dialog, int which) {
                    String appPackageName = getPackageName();
                    try {
                        // The market: scheme needs a store app. When none can handle it,
                        // ActivityNotFoundException falls back to the https store page.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                + appPackageName)));
                    } catch (android.content.ActivityNotFoundException ignored) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
                                + appPackageName)));
                    }
                    finish();
                }

            });
            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    processResponse();
                }
            });
            AlertDialog dialog = builder.show();
            GuiUtil.changeAlertDialogColors(dialog);
        } else {
            processResponse();
        }
    }

    /**
     * The failure is classified by substring of the exception message, checked in order: outdated
     * version, then "Unauthorized (401)", then "999", then a generic message that includes the raw
     * text.
     */
    public void onLoginFailure(ApiException e, int statusCode, Map<String, List<String>> responseHeaders) {
        showProgress(false);
        submitButton.setEnabled(true);
        if (e.getMessage().contains("Your version is outdated")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(Login2Activity.this);
            builder.setTitle("Version Not Supported");
            builder.setMessage("Your version is not supported anymore. Please install the latest version.");
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    String appPackageName = getPackageName();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
                                + appPackageName)));
                    } catch (android.content.ActivityNotFoundException ignored) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(
                                "https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                    // The activity finishes whether the store page opened or not, so an
                    // unsupported version cannot stay on the login screen.
                    finish();
                }
            });
            AlertDialog dialog = builder.show();
            GuiUtil.changeAlertDialogColors(dialog);
        } else if (e.getMessage().contains("Unauthorized (401)")) {
            GuiUtil.showError(Login2Activity.this, "Incorrect email or password. Please try again.");
        } else if (e.getMessage().contains("999")) {
            GuiUtil.showError(Login2Activity.this, "No Data Service.");
        } else {
            GuiUtil.showError(Login2Activity.this, "Could not log you in. " + e.getMessage());
        }

    }

    private void processResponse() {
        String token = response.getApiToken().getToken();
        Log.d(TAG, "API token received");
        // The token is set on the shared API client so that later requests authenticate with it.
        // It is also kept in Session.
        AppUtil.getApiClient().setApiKey(token);

        Session.getSession().setToken(token);

        Session.getSession().setWorkspaces(response.getResult().getWorkspaces());

        String displayUsername = response.getResult().getUserName();
        Session.getSession().setDisplayUserName(displayUsername);

        long userId = response.getResult().getUserId().longValue();

        OneMapApplication app = (OneMapApplication) getApplication();
        // The user id is attached to the application's tracker under the "&uid" key.
        app.getTracker().set("&uid", Long.toString(userId));

        // Serial = userId + 1000
        long serial = 1000 + userId;
        // For example, userId 42 gives the serial "1042".
        Session.getSession().setSerial(Long.toString(serial));

        Settings settings = Settings.getSettings(this);
        // The username is read from the field at success time, not from the value captured when
        // the attempt started.
        settings.setPreviousUsername(usernameField.getText().toString());
        settings.setPreviousUserId(userId);
        boolean savePassword = savePasswordField.isChecked();
        settings.setSavePassword(savePassword);
        // Clearing the saved password when unchecked also makes the next offline login impossible,
        // since doOfflineLogin refuses an empty password.
        if (savePassword) {
            settings.setPreviousPassword(passwordField.getText().toString());
        } else {
            settings.setPreviousPassword("");
        }

        List<Role> userRoles = response.getResult().getRoles();
        Session.getSession().setUserRoles(userRoles);

        List<Workspace> workspaces = response.getResult().getWorkspaces();
        // The default is the first workspace whose getDefault is true, else the first in the list.
        // For [A, B(default), C] it picks B; with no flagged one, A. An empty or null list goes to
        // onSwitchToWorkspaceFailed.
        if (workspaces != null && workspaces.size() > 0) {
            // Find the default workspace
            Workspace defaultWorkspace = workspaces.get(0);
            for (Workspace workspace : workspaces) {
                if (workspace.getDefault()) {
                    defaultWorkspace = workspace;
                    break;
                }
            }
            WorkspaceHelper wHelper = new WorkspaceHelper();
            // This activity is the listener. The switch ends in onSwitchToWorkspaceCompleted or
            // onSwitchToWorkspaceFailed.
            wHelper.switchToWorkspace(defaultWorkspace, this);
        } else {
            onSwitchToWorkspaceFailed("No workspace found.");
        }
    }

    @Override
    public void onSwitchToWorkspaceCompleted(Workspace workspace) {

        // Check offline maps status
        offlineMapEntries = OfflineMapsDAO.getAllEntries(Login2Activity.this);
        // With no stored offline maps, the map screen opens at once. Otherwise the walk starts at
        // index 0 and leads into checkOfflineUpdates, which opens the map screen itself or through
        // the sync callback.
        if (offlineMapEntries.size() > 0) {
            offlineMapEntryIndex = 0;
            checkOfflineMapStatus(offlineMapEntries.get(offlineMapEntryIndex));
        } else {
            showProgress(false);
            showMapScreen(null);
        }
    }

    private void checkOfflineMapStatus(OfflineMapEntry om) {
        checkOfflineUpdates();
    }

    private void checkNextOfflineMapStatus() {
        ++offlineMapEntryIndex;
        if (offlineMapEntryIndex < offlineMapEntries.size()) {
            checkOfflineMapStatus(offlineMapEntries.get(offlineMapEntryIndex));
        } else {
            // Before showing the map screen, check if there is any Offline Updates to be synchronized
            checkOfflineUpdates();
        }
    }

    private void checkOfflineUpdates() {
        // Progress is dismissed on both branches. With pending updates the sync helper takes over,
        // and offlineUpdatesSyncCompleted opens the map screen afterwards.
        if (OfflineUpdatesDAO.hasOfflineUpdates(Login2Activity.this)) {
            showProgress(false);
            new OfflineUpdatesSyncHelper(this).startOfflineUpdatesSync(Login2Activity.this);
        } else {
            showProgress(false);
            showMapScreen(null);
        }
    }

    @Override
    public void offlineUpdatesSyncCompleted() {
        showMapScreen(null);
    }

    private void showMapScreen(String offlineMapGUID) {
        // CLEAR_TOP plus finish() keeps the login screen out of the back stack. The GUID extra is
        // added only for offline logins; online paths pass null.
        Intent intent = new Intent(Login2Activity.this, OpenLayersMapActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        if (offlineMapGUID != null) {
            intent.putExtra("OfflineMapGUID", offlineMapGUID);
        }
        startActivity(intent);
        finish();
    }

    @Override
    public void onSwitchToWorkspaceFailed(String errorMessage) {
        // Ends the online attempt on the login screen. Progress is hidden and submit re-enabled so
        // the user can try again.
        showProgress(false);
        submitButton.setEnabled(true);
        GuiUtil.showError(Login2Activity.this, "Could not switch to default workspace. " + errorMessage);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    /**
     * Any edit to the username clears the password, so a saved password is never sent with a
     * different username.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        passwordField.setText("");
    }

    @Override
    public void afterTextChanged(Editable s) {
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Only the offline-mode box is handled. The keyboard is hidden so the spinner, which may
        // open itself, is not covered.
        if (buttonView == offlineModeField) {
            hideKeyboard();
            updateOfflineGUI();
        }
    }

    private void updateOfflineGUI() {
        if (offlineModeField.isChecked()) {
            // Only prepared entries are offered here, while onSwitchToWorkspaceCompleted walks all
            // entries. A new adapter is built on each toggle, so the list reflects the current
            // database.
            List<OfflineMapEntry> offlineMaps = OfflineMapsDAO.getPreparedEntries(this);
            OfflineMapsAdapter adapter = new OfflineMapsAdapter(this, offlineMaps);
            offlineMapsSpinner.setAdapter(adapter);
            offlineMapsSpinner.setVisibility(View.VISIBLE);

            // If more than one offline map found, auto click the spinner
            if (offlineMaps.size() > 1) {
                offlineMapsSpinner.performClick();
            }
        } else {
            offlineMapsSpinner.setVisibility(View.GONE);
        }

    }

    /**
     * Keeps its own list and overrides getCount and getItem to read from it. The ArrayAdapter
     * storage stays empty, because the constructor passes no objects.
     */
    private class OfflineMapsAdapter extends ArrayAdapter<OfflineMapEntry> {

        private Context context;
        private List<OfflineMapEntry> offlineMaps;

        public OfflineMapsAdapter(Context context, List<OfflineMapEntry> values) {
            super(context, android.R.layout.simple_spinner_item);
            // The drop-down uses the single-choice dialog row, so the open list shows a radio mark
            // next to each map name.
            this.setDropDownViewResource(android.R.layout.select_dialog_singlechoice);
            this.context = context;
            this.offlineMaps = values;
        }

        @Override
        public int getCount() {
            return offlineMaps.size();
        }

        @Override
        public OfflineMapEntry getItem(int position) {
            return offlineMaps.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // A recycled convertView is reused and inflated only when none is given. Both row
            // layouts expose android.R.id.text1, which receives the map name.
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(android.R.layout.simple_spinner_item, parent, false);
            }

            TextView textView = (TextView) v.findViewById(android.R.id.text1);
            textView.setText(offlineMaps.get(position).getName());
            return v;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            // Same recycling as getView, but with the single-choice row that
            // setDropDownViewResource declared.
            View v = convertView;
            if (v == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = inflater.inflate(android.R.layout.select_dialog_singlechoice, parent, false);
            }
            TextView textView = (TextView) v.findViewById(android.R.id.text1);
            textView.setText(offlineMaps.get(position).getName());
            return v;
        }
    }

    private void hideKeyboard() {
        View view = getCurrentFocus();
        // Without a focused view there is no window token to hide the keyboard from, so nothing is
        // done.
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Any denied result shows a dialog and returns before enabling submit. "OK" re-requests
        // only the still-missing permissions and "Cancel" finishes the activity. If grantResults
        // is empty, the loop is skipped and submit is enabled.
        if (requestCode == REQUEST_MULTIPLE_PERMISSIONS) {
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    AlertDialog.Builder builder =
                            new AlertDialog.Builder(this)
                                    .setTitle("Permissions Needed")
                                    .setMessage("Please grant all requested permissions in order to use this app.")
                                    .setPositiveButton("OK",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    requestMultiplePermissions();
                                                }
                                            })
                                    .setNegativeButton("Cancel",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    finish();
                                                }
                                            });
                    AlertDialog alertDialog = builder.create();
                    GuiUtil.changeAlertDialogColors(alertDialog);
                    alertDialog.show();
                    return;
                }
            }
            allPermissionsGranted();
        }
    }

}
