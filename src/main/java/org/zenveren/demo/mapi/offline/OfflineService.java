/*
 * Runs four offline-map calls (prepare, total tiles, status and download), each as its own
 * AsyncTask. Each task serializes its request to JSON with Gson and URL-encodes it into the json
 * query parameter of a GET on a background thread. In onPostExecute, on the UI thread, a 200 reply
 * is parsed into the matching response type and passed to the listener's completed method; any
 * other code goes to its failed method as a reason message. Status and download pass a
 * refreshEntry through untouched to their completion callback, and download writes the body to a
 * file while forwarding progress.
 */
package org.zenveren.demo.mapi.offline;

import android.os.AsyncTask;
import android.util.Log;

import com.google.gson.Gson;

import java.net.URLEncoder;

import org.zenveren.demo.db.OfflineMapEntry;
import org.zenveren.demo.mapi.StatusCode;
import org.zenveren.demo.util.HttpUtil;
import org.zenveren.demo.util.HttpUtilResponse;

public class OfflineService {
	/**
	 * Each call builds a new task, because an AsyncTask instance can be executed only once.
	 */
	public void prepare(PrepareRequest request, PrepareListener prepareListener) {
		PrepareTask task = new PrepareTask(request, prepareListener);
		task.execute();
	}
	public void totalTiles(TotalTilesRequest request, TotalTilesListener totalTilesListener) {
		TotalTilesTask task = new TotalTilesTask(request, totalTilesListener);
		task.execute();
	}
	/**
	 * refreshEntry is not read by the task; it is handed back unchanged with the reply, so the
	 * caller gets the entry it was refreshing.
	 */
	public void status(StatusRequest request, StatusListener statusListener, OfflineMapEntry refreshEntry) {
		StatusTask task = new StatusTask(request, statusListener, refreshEntry);
		task.execute();
	}
	public void download(DownloadRequest request, String savePath, DownloadListener downloadListener, OfflineMapEntry refreshEntry) {
		DownloadTask task = new DownloadTask(request, downloadListener, savePath, refreshEntry);
		task.execute();
	}
	/**
	 * All four tasks share this shape: a background GET followed by dispatch to the listener on
	 * the main thread.
	 */
	private class PrepareTask extends AsyncTask<Void, Void, HttpUtilResponse> {
		private PrepareListener listener;
		private PrepareRequest request;
		public PrepareTask(PrepareRequest request, PrepareListener listener) {
			this.listener=listener;
			this.request=request;
		}
		@Override
		protected HttpUtilResponse doInBackground(Void... params) {
			// Stays null when JSON encoding or the GET throws; the exception is only logged.
			HttpUtilResponse response = null;
			try {
				Gson gson = new Gson();
				String json = gson.toJson(request);
				// The whole request, including serial and token from BaseRequest, travels as one
				// URL-encoded query value; for example {"tilequal":80} becomes
				// %7B%22tilequal%22%3A80%7D.
				String url = "https://tileserver.example/mobile/offline/prepare?json=" + URLEncoder.encode(json, "UTF-8");
				response = HttpUtil.httpGet(url);
			} catch (Exception e) {
				Log.e(OfflineService.class.getCanonicalName(), e.getLocalizedMessage(), e);
			}
	    	return response;
		}
		@Override
		protected void onPostExecute(HttpUtilResponse response) {
			// Only status 200 counts as success; the body is logged at debug level and then parsed
			// into PrepareResponse.
			if (response.statusCode==StatusCode.SUCCESS) {
				String jsonResponse = response.content;
				Log.d(OfflineService.class.getCanonicalName(), jsonResponse);
				Gson gson = new Gson();
				PrepareResponse prepareResponse = gson.fromJson(jsonResponse, PrepareResponse.class);
				listener.prepareCompleted(prepareResponse);
			} else {
				// Any other code is turned into text by HttpUtil.getReasonMessage from the code
				// and the status message.
				String statusMessage = HttpUtil.getReasonMessage(response.statusCode, response.statusMessage);
				listener.prepareFailed(statusMessage);
			}

		}
	}
	/**
	 * Same flow as PrepareTask against the totaltiles endpoint, parsing the reply into
	 * TotalTilesResponse.
	 */
	private class TotalTilesTask extends AsyncTask<Void, Void, HttpUtilResponse> {
		private TotalTilesListener listener;
		private TotalTilesRequest request;
		public TotalTilesTask(TotalTilesRequest request, TotalTilesListener listener) {
			this.listener=listener;
			this.request=request;
		}
		@Override
		protected HttpUtilResponse doInBackground(Void... params) {
			HttpUtilResponse response = null;
			try {
				Gson gson = new Gson();
				String json = gson.toJson(request);
				String url = "https://tileserver.example/mobile/offline/totaltiles?json=" + URLEncoder.encode(json, "UTF-8");
				response = HttpUtil.httpGet(url);
			} catch (Exception e) {
				Log.e(OfflineService.class.getCanonicalName(), e.getLocalizedMessage(), e);
			}
	    	return response;
		}
		@Override
		protected void onPostExecute(HttpUtilResponse response) {
			if (response.statusCode==StatusCode.SUCCESS) {
				String jsonResponse = response.content;
				Log.d(OfflineService.class.getCanonicalName(), jsonResponse);
				Gson gson = new Gson();
				TotalTilesResponse totalTilesResponse = gson.fromJson(jsonResponse, TotalTilesResponse.class);
				listener.totalTilesCompleted(totalTilesResponse);
			} else {
				String statusMessage = HttpUtil.getReasonMessage(response.statusCode, response.statusMessage);
				listener.totalTilesFailed(statusMessage);
			}

		}
	}
	/**
	 * Same flow again for the status endpoint, carrying refreshEntry through to statusCompleted.
	 */
	private class StatusTask extends AsyncTask<Void, Void, HttpUtilResponse> {
		private StatusListener listener;
		private StatusRequest request;
		private OfflineMapEntry refreshEntry;
		public StatusTask(StatusRequest request, StatusListener listener, OfflineMapEntry refreshEntry) {
			this.listener=listener;
			this.request=request;
			this.refreshEntry=refreshEntry;
		}
		@Override
		protected HttpUtilResponse doInBackground(Void... params) {
			HttpUtilResponse response = null;
			try {
				Gson gson = new Gson();
				String json = gson.toJson(request);
				String url = "https://tileserver.example/mobile/offline/status?json=" + URLEncoder.encode(json, "UTF-8");
				response = HttpUtil.httpGet(url);
			} catch (Exception e) {
				Log.e(OfflineService.class.getCanonicalName(), e.getLocalizedMessage(), e);
			}
	    	return response;
		}
		@Override
		protected void onPostExecute(HttpUtilResponse response) {
			if (response.statusCode==StatusCode.SUCCESS) {
				String jsonResponse = response.content;
				Log.d(OfflineService.class.getCanonicalName(), jsonResponse);
				Gson gson = new Gson();
				StatusResponse statusResponse = gson.fromJson(jsonResponse, StatusResponse.class);
				listener.statusCompleted(statusResponse, refreshEntry);
			} else {
				String statusMessage = HttpUtil.getReasonMessage(response.statusCode, response.statusMessage);
				listener.statusFailed(statusMessage);
			}

		}
	}
	/**
	 * Passes itself to httpDownload as the progress listener; the body is written to savePath
	 * rather than returned as content.
	 */
	private class DownloadTask extends AsyncTask<Void, Void, HttpUtilResponse> implements HttpUtil.DownloadProgressListener {
		private DownloadListener listener;
		private DownloadRequest request;
		private String savePath;
		private OfflineMapEntry refreshEntry;
		public DownloadTask(DownloadRequest request, DownloadListener listener, String savePath, OfflineMapEntry refreshEntry) {
			this.listener=listener;
			this.request=request;
			this.savePath=savePath;
			this.refreshEntry=refreshEntry;
		}
		@Override
		protected HttpUtilResponse doInBackground(Void... params) {
			HttpUtilResponse response = null;
			try {
				Gson gson = new Gson();
				String json = gson.toJson(request);
				String url = "https://tileserver.example/mobile/offline/download?json=" + URLEncoder.encode(json, "UTF-8");
				response = HttpUtil.httpDownload(url, savePath, this);
			} catch (Exception e) {
				Log.e(OfflineService.class.getCanonicalName(), e.getLocalizedMessage(), e);
			}
	    	return response;
		}
		@Override
		protected void onPostExecute(HttpUtilResponse response) {
			// The reply body is not parsed; success yields an empty DownloadResponse.
			if (response.statusCode==StatusCode.SUCCESS) {
				DownloadResponse downloadResponse = new DownloadResponse();
				listener.downloadCompleted(downloadResponse, refreshEntry);
			} else {
				String statusMessage = HttpUtil.getReasonMessage(response.statusCode, response.statusMessage);
				listener.downloadFailed(statusMessage);
			}

		}
		/**
		 * Forwarded directly, not through publishProgress, so the listener runs on whichever
		 * thread HttpUtil reports progress from.
		 */
		@Override
		public void downloadProgress(double percentageComplete) {
			listener.downloadProgress(percentageComplete);
		}
	}
	/**
	 * Each listener pairs a completed callback with a failed one that takes a message; both are
	 * called from onPostExecute.
	 */
	public interface PrepareListener {
		void prepareCompleted(PrepareResponse response);
		void prepareFailed(String message);
	}
	public interface TotalTilesListener {
		void totalTilesCompleted(TotalTilesResponse response);
		void totalTilesFailed(String message);
	}
	public interface StatusListener {
		void statusCompleted(StatusResponse response, OfflineMapEntry refreshEntry);
		void statusFailed(String message);
	}
	public interface DownloadListener {
		void downloadCompleted(DownloadResponse response, OfflineMapEntry refreshEntry);
		void downloadProgress(double percentageComplete);
		void downloadFailed(String message);
	}
}
