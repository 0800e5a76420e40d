/*
 * Lists the offline map entries stored through OfflineMapsDAO and moves each unprepared one
 * through a poll, download, extract and post-process sequence. onStart reloads the list and starts
 * a status poll for each entry not yet prepared. Each poll either reschedules itself on a Handler
 * after REFRESH_INTERVAL milliseconds or, at 100 percent, downloads the archive to the path from
 * AppUtil.pathForOfflineMap. After the download the archive is unzipped, the entry is marked
 * prepared and saved, and the active layer GeoJSON is split into two files before the list is
 * rebuilt. The entries list and the adapter are shared state: setProgressStatus changes entries in
 * place and asks the adapter to redraw, while isActivityRunning makes status responses that arrive
 * after onStop return without effect.
 */
package org.zenveren.demo.activity;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.List;

import okhttp3.ResponseBody;

import org.apache.commons.io.FileUtils;
import org.zenveren.demo.R;
import org.zenveren.demo.Session;
import org.zenveren.demo.api.OneMapServiceFactory;
import org.zenveren.demo.api.model.OfflineStatusResponse;
import org.zenveren.demo.db.OfflineMapEntry;
import org.zenveren.demo.db.OfflineMapsDAO;
import org.zenveren.demo.mapi.offline.DownloadResponse;
import org.zenveren.demo.mapi.offline.OfflineService;
import org.zenveren.demo.mapi.offline.StatusResponse;
import org.zenveren.demo.util.AppUtil;
import org.zenveren.demo.util.GuiUtil;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Besides the list and click listeners, the class implements the OfflineService status and
 * download listeners, whose methods repeat the Retrofit callback paths below with their own
 * response types.
 */
public class OfflineMapsActivity extends ListActivity implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        OfflineService.StatusListener, OfflineService.DownloadListener {

    private final static String TAG = OfflineMapsActivity.class.getCanonicalName();
    private static final int REQUEST_NEW_OFFLINE_MAP = 10;
    /**
     * Delay in milliseconds between status polls, so an entry still being prepared is queried
     * about every 2 seconds.
     */
    private static final int REFRESH_INTERVAL = 2000;

    private ProgressDialog progressDialog;
    private ImageButton addMapButton;
    /**
     * Replaced by a fresh DAO read on every refreshList; setProgressStatus looks entries up in
     * this list by guid, and the adapter's getView reads it directly.
     */
    private List<OfflineMapEntry> entries;
    private OfflineMapsAdapter adapter;
    /**
     * Reassigned each time a status poll is rescheduled; onStop removes the pending callbacks
     * posted to the instance held here.
     */
    private Handler refreshHandler;
    private Runnable refreshRunnable;
    /**
     * True between onStart and onStop; status callbacks check it, so a response arriving after the
     * screen stops neither updates views nor schedules another poll.
     */
    private boolean isActivityRunning;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_maps);
        AppUtil.initActivity(this);

        // Restores the shared Session saved under the "Session" key when the activity is
        // recreated.
        if (savedInstanceState != null) {
            Session.restore((Session) savedInstanceState.getSerializable("Session"));
        }

        addMapButton = (ImageButton) findViewById(R.id.add_map);
        addMapButton.setOnClickListener(this);
        getListView().setOnItemClickListener(this);
        getListView().setOnItemLongClickListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(getClass().getCanonicalName(), "onStart");
        // The flag must be set before polls start, or their responses would be dropped;
        // refreshList must run before refreshItemStatus because it fills entries.
        isActivityRunning = true;
        refreshList();
        refreshItemStatus();
    }

    @Override
    protected void onStop() {
        super.onStop();
        Log.d(getClass().getCanonicalName(), "onStop");
        isActivityRunning = false;

        // Null when no poll has been rescheduled yet, for example when every entry was already
        // prepared.
        if (refreshHandler != null) {
            refreshHandler.removeCallbacksAndMessages(null);
            Log.d(getClass().getCanonicalName(), "Removing all callbacks and messages.");
        }
    }

    /**
     * Binding a new adapter to a fresh read makes the list reflect DAO changes, such as a deleted
     * row or an entry just marked prepared.
     */
    private void refreshList() {
        entries = OfflineMapsDAO.getAllEntries(this);
        adapter = new OfflineMapsAdapter(this, entries);
        getListView().setAdapter(adapter);
    }

    /**
     * Starts one status request for each entry whose isPrepared is false; with three entries of
     * which one is prepared, two requests are enqueued.
     */
    private void refreshItemStatus() {
        for (OfflineMapEntry entry : entries) {
            if (!entry.isPrepared()) {
                refreshStatus(entry);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (v == addMapButton) {
            // onActivityResult does nothing, so a newly created entry appears when onStart runs
            // again on return and reloads the list.
            startActivityForResult(new Intent(this, NewOfflineMapActivity.class), REQUEST_NEW_OFFLINE_MAP);
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

    /**
     * Returning true consumes the long press; the popup offers delete, and any other menu item
     * returns false.
     */
    @Override
    public boolean onItemLongClick(final AdapterView<?> parent, View v, final int position, long id) {
        PopupMenu popup = new PopupMenu(this, v);
        MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.menu_offlinemaps_item_popup, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                if (item.getItemId() == R.id.action_offlinemap_delete) {
                    // The entry is looked up through the adapter when the menu item is chosen,
                    // using the position captured at the long press.
                    OfflineMapEntry entry = (OfflineMapEntry) parent.getItemAtPosition(position);
                    promptDelete(entry);
                    return true;
                }
                return false;
            }
        });
        popup.show();
        return true;

    }

    /**
     * Only the Yes button calls delete; Cancel has no listener and just closes the dialog.
     */
    private void promptDelete(final OfflineMapEntry entry) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to delete " + entry.getName() + "?");
        builder.setNegativeButton("Cancel", null);
        builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delete(entry);
            }
        });

        AlertDialog dialog = builder.create();
        GuiUtil.changeAlertDialogColors(dialog);
        dialog.show();
    }

    /**
     * Removes the archive, then the folder it was extracted to, then the database row, and reloads
     * the list. The folder is the archive path with ".zip" removed from the file name, so
     * .../abc.zip becomes .../abc. forceDelete swallows its own errors, so a missing archive or
     * folder does not stop the row from being removed; only failures elsewhere reach the catch and
     * show a toast.
     */
    private void delete(OfflineMapEntry entry) {
        try {
            final String path = AppUtil.pathForOfflineMap(this, entry.getGuid());
            Log.d(getClass().getCanonicalName(), path);
            forceDelete(path);
            File file = new File(path);
            final String folder = file.getParentFile().getAbsolutePath()
                    + File.separator + file.getName().replaceAll(".zip", "");

            forceDelete(folder);
            OfflineMapsDAO.deleteEntry(this, entry.getRowId());
            Toast.makeText(this, entry.getName() + " deleted.", Toast.LENGTH_SHORT).show();
            refreshList();
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Could not delete. " + e.getLocalizedMessage(),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Deletes a file or a whole directory tree through Commons IO; any exception, including one
     * for a path that does not exist, is printed and ignored so the caller carries on.
     */
    private void forceDelete(String path) {
        try {
            FileUtils.forceDelete(new File(path));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Updates the first entry whose guid matches, ignoring case, and redraws the list; when
     * nothing matches, nothing changes.
     */
    private void setProgressStatus(String guid, String status) {
        for (OfflineMapEntry entry : entries) {
            if (entry.getGuid().equalsIgnoreCase(guid)) {
                entry.setProgressStatus(status);
                adapter.notifyDataSetChanged();
                break;
            }
        }
    }

    /**
     * Asks the offline service for one entry's preparation percentage. At 100 it starts the
     * download; below that it posts another refreshStatus for the same entry after
     * REFRESH_INTERVAL, forming a loop. The loop ends when the download starts, when a request
     * fails, or when a response arrives after onStop.
     */
    private void refreshStatus(final OfflineMapEntry refreshEntry) {
        Log.d(getClass().getCanonicalName(), "Refreshing status for " + refreshEntry.getName());
        OneMapServiceFactory.createOfflineService().status(refreshEntry.getGuid()).enqueue
                (new Callback<OfflineStatusResponse>() {
            @Override
            public void onResponse(Call<OfflineStatusResponse> call,
                                   Response<OfflineStatusResponse> response) {
                //Defend against listener activated after activity is already stopped.
                if (!isActivityRunning) {
                    return;
                }
                // A response without a body, such as an error status, is passed to onFailure with
                // the HTTP code and message, for example "404 Not Found".
                if (response.body() == null) {
                    onFailure(call, new Exception(response.code() + " " + response.message()));
                    return;
                }

                Double progress = response.body().getResult().getPercentage();
                String progressText;

                // A value of 0 is shown as Pending; any other value is shown with one decimal, so
                // 42.34 with 120 tiles becomes "42.3% (120 tiles)".
                if (progress == 0.0) {
                    progressText = "Pending (" + refreshEntry.getTileCount() + " tiles)";
                } else {
                    progressText = String.format("%.1f", progress) + "% ("
                            + refreshEntry.getTileCount() + " tiles)";
                }
                setProgressStatus(refreshEntry.getGuid(), progressText);

                // Only exactly 100.0 starts the download; any lower value keeps polling.
                if (progress == 100.0) {
                    download(refreshEntry);
                } else {
                    refreshHandler = new Handler();
                    refreshRunnable = new Runnable() {
                        @Override
                        public void run() {
                            refreshStatus(refreshEntry);
                        }
                    };
                    refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
                }
            }

            @Override
            public void onFailure(Call<OfflineStatusResponse> call, Throwable t) {
                // No new poll is posted after a failure, so this entry is not queried again until
                // onStart runs refreshItemStatus.
                GuiUtil.showError(OfflineMapsActivity.this, t.getMessage());
            }
        });
    }

    /**
     * Shows a progress dialog, requests the archive, streams the body to savePath on a background
     * thread, then returns to the UI thread for extraction and post-processing. Any failure,
     * whether an empty body or a read or write error, goes through onFailure, which marks the
     * entry "Download failed" and dismisses the dialog through downloadFailed.
     */
    private void download(final OfflineMapEntry refreshEntry) {
        progressDialog = new ProgressDialog(OfflineMapsActivity.this);
        progressDialog.setTitle("Please wait");
        progressDialog.setMessage("Downloading...");
        progressDialog.show();
        setProgressStatus(refreshEntry.getGuid(), "Downloading");

        final String savePath = AppUtil.pathForOfflineMap(this, refreshEntry.getGuid());
        Log.d(getClass().getCanonicalName(), savePath);
        OneMapServiceFactory.createOfflineService().download(refreshEntry.getGuid())
                .enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, final Response<ResponseBody> response) {
                if (response.body() == null) {
                    onFailure(call, new Exception(response.code() + " " + response.message()));
                    return;
                }
                // The copy runs on AsyncTask's executor to keep stream and file I/O off the main
                // thread; everything that touches views is posted back with runOnUiThread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try (InputStream is = response.body().byteStream();
                             FileOutputStream fos = new FileOutputStream(savePath)) {
                            // Copies up to 1024 bytes per read until read returns -1 at end of
                            // stream; a read can return fewer bytes, so only len bytes are written
                            // each time.
                            byte[] readBuffer = new byte[1024];
                            int len = 0;
                            while ((len = is.read(readBuffer)) != -1) {
                                fos.write(readBuffer, 0, len);
                            }
                            fos.flush();
                            fos.close();

                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Order matters: unzip must finish before
                                    // processActiveLayerGeoJson reads the extracted folder, and
                                    // refreshList then reloads the entry now saved as prepared, so
                                    // refreshItemStatus skips it.
                                    progressDialog.dismiss();
                                    setProgressStatus(refreshEntry.getGuid(), "Downloaded");
                                    unzip(refreshEntry);
                                    processActiveLayerGeoJson(refreshEntry);
                                    refreshList();
                                    refreshItemStatus();
                                }
                            });
                        } catch (final Exception e) {
                            Log.e(TAG, e.getMessage(), e);
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The failure is reported on the UI thread because onFailure
                                    // updates the list and dismisses the dialog.
                                    onFailure(call, e);
                                }
                            });
                        }
                    }
                });
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                setProgressStatus(refreshEntry.getGuid(), "Download failed");
                downloadFailed(t.getMessage());
            }
        });
    }

    /**
     * Extracts the archive synchronously on the calling thread, then marks the entry prepared and
     * saves it, which keeps refreshItemStatus from polling it again. The dialog is shown and
     * dismissed within this same call.
     */
    private void unzip(final OfflineMapEntry refreshEntry) {
        progressDialog = ProgressDialog.show(this, "Please wait", "Extracting...",
                true);
        setProgressStatus(refreshEntry.getGuid(), "Extracting...");
        AppUtil.unzip(AppUtil.pathForOfflineMap(this, refreshEntry.getGuid()));
        refreshEntry.setPrepared(true);
        OfflineMapsDAO.updateEntry(this, refreshEntry);
        progressDialog.dismiss();
        setProgressStatus(refreshEntry.getGuid(), "Unzipped");
    }

    /**
     * Reads activelayer.geojson from the extracted folder and writes its "items" object to
     * activelayer.geojsononly and its "fields" array to activelayer.fields, both as compact JSON
     * text. A missing file, or a document lacking either member, is caught and printed, and the
     * entry is still labelled Ready.
     */
    private void processActiveLayerGeoJson(OfflineMapEntry refreshEntry) {
        progressDialog = ProgressDialog.show(this, "Please wait", "Processing...", true);

        try {
            // The folder is found the same way as in delete, by removing ".zip" from the archive
            // path.
            final String path = AppUtil.pathForOfflineMap(this, refreshEntry.getGuid())
                    .replaceAll(".zip", "");
            final String activeLayerPath = path + "/activelayer.geojson";
            final String activeLayerOnlyPath = path + "/activelayer.geojsononly";
            final String activeLayerFieldsPath = path + "/activelayer.fields";

            JsonParser parser = new JsonParser();
            JsonElement jsonEl;
            try (FileReader reader = new FileReader(activeLayerPath)) {
                jsonEl = parser.parse(reader);
            }

            final String items = jsonEl.getAsJsonObject().getAsJsonObject("items").toString();
            Log.d(getClass().getCanonicalName(), items);

            final String fields = jsonEl.getAsJsonObject().getAsJsonArray("fields").toString();
            Log.d(getClass().getCanonicalName(), fields);

            try (FileWriter fw = new FileWriter(activeLayerOnlyPath)) {
                fw.write(items);
                fw.flush();
            }

            try (FileWriter fw = new FileWriter(activeLayerFieldsPath)) {
                fw.write(fields);
                fw.flush();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        progressDialog.dismiss();
        setProgressStatus(refreshEntry.getGuid(), "Ready (" + refreshEntry.getTileCount()
                + " tiles)");
    }

    /**
     * Listener counterpart of the status callback. A PENDING status shows "Pending..."; any other
     * shows counts such as "30 of 120 tiles prepared.". Only "Done", after trimming and ignoring
     * case, starts the download; every other status schedules refreshStatus, which continues
     * through the Retrofit path.
     */
    @Override
    public void statusCompleted(StatusResponse response, final OfflineMapEntry refreshEntry) {
        //Defend against listener activated after activity is already stopped.
        if (!isActivityRunning) {
            return;
        }

        String progress;
        if (response.getStatus().getStatus().equalsIgnoreCase("PENDING")) {
            progress = "Pending...";
        } else {
            progress = response.getStatus().getTilesPrepared() + " of "
                    + response.getStatus().getTotalTiles()
                    + " tiles prepared.";
        }
        setProgressStatus(refreshEntry.getGuid(), progress);

        if (response.getStatus().getStatus().trim().equalsIgnoreCase("Done")) {
            download(refreshEntry);
        } else { //Try again after REFRESH_INTERVAL
            refreshHandler = new Handler();
            refreshRunnable = new Runnable() {
                @Override
                public void run() {
                    refreshStatus(refreshEntry);
                }
            };
            refreshHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
        }
    }

    @Override
    public void statusFailed(String message) {
        GuiUtil.showError(this, message);
    }

    /**
     * Same completion sequence as the Retrofit download path: dismiss, unzip, split the GeoJSON,
     * reload the list and poll the entries that are still unprepared.
     */
    @Override
    public void downloadCompleted(DownloadResponse downloadResponse, OfflineMapEntry entry) {
        progressDialog.dismiss();
        setProgressStatus(entry.getGuid(), "Downloaded");
        unzip(entry);
        processActiveLayerGeoJson(entry);
        refreshList();
        refreshItemStatus();
    }

    @Override
    public void downloadFailed(String message) {
        progressDialog.dismiss();
        GuiUtil.showError(this, message);
    }

    /**
     * Truncates the fraction, so 57.9 becomes 57, and posts the update with runOnUiThread so this
     * can be called from a background thread.
     */
    @Override
    public void downloadProgress(double progress) {
        final int progressInt = (int) progress;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setProgress(progressInt);
            }
        });
    }


    /**
     * Shows each entry as two lines, its name and its prepare date with a status suffix. getCount
     * and getItem read the list given to the constructor, while getView reads the activity's
     * entries field; refreshList passes that same list, so the two agree.
     */
    private class OfflineMapsAdapter extends ArrayAdapter<OfflineMapEntry> {

        private Context context;
        private List<OfflineMapEntry> offlineMaps;

        public OfflineMapsAdapter(Context context, List<OfflineMapEntry> offlineMaps) {
            super(context, android.R.layout.simple_list_item_1);
            this.context = context;
            this.offlineMaps = offlineMaps;
        }

        @Override
        public int getCount() {
            return offlineMaps.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Inflates a new two-line row only when there is no recycled view to reuse.
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
            }

            TextView captionView = (TextView) convertView.findViewById(android.R.id.text1);
            TextView detailView = (TextView) convertView.findViewById(android.R.id.text2);
            OfflineMapEntry entry = entries.get(position);
            captionView.setText(entry.getName());

            // The date is formatted as yyyy/MM/dd, then followed by Ready with the tile count once
            // prepared, Pending with the tile count before any status text is set, or otherwise
            // the latest text from setProgressStatus.
            String detail = new SimpleDateFormat("yyyy/MM/dd").format(entry.getPrepareDate());

            if (entry.isPrepared()) {
                detail += " - Ready (" + entry.getTileCount() + " tiles)";
            } else if (entry.getProgressStatus() == null) {
                detail += " - Pending (" + entry.getTileCount() + " tiles)";
            } else {
                detail += " - " + entry.getProgressStatus();
            }
            detailView.setText(detail);
            return convertView;
        }

        @Override
        public OfflineMapEntry getItem(int position) {
            return offlineMaps.get(position);
        }
    }
}
