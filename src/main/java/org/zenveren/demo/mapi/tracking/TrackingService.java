/*
 * Sends a device location to the map service's tracking endpoint. addTrack copies the Location's
 * fields into the caller's request and posts it asynchronously through a TrackingApi built by
 * OneMapServiceFactory. The result goes to an AddTrackListener on the main thread.
 */
package org.zenveren.demo.mapi.tracking;

import android.location.Location;

import org.zenveren.demo.api.OneMapServiceFactory;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.POST;

/**
 * Logs the user's location to the map service (POST tracking/track), off the main thread;
 * the listener is called back on the main thread.
 */
public class TrackingService {

	public interface AddTrackListener {
		void addTrackCompleted(AddTrackResponse response);
		void addTrackFailed(String message);
	}

	public interface TrackingApi {
		@POST("tracking/track")
		Call<AddTrackResponse> addTrack(@Body AddTrackRequest request);
	}

	/**
	 * The caller's request is filled in place and keeps whatever other fields it already holds.
	 */
	public void addTrack(AddTrackRequest request, Location location, final AddTrackListener listener) {
		request.setLatitude(location.getLatitude());
		request.setLongitude(location.getLongitude());
		request.setAccuracy(location.getAccuracy());
		request.setAltitude(location.getAltitude());
		request.setSpeed(location.getSpeed());
		request.setBearing(location.getBearing());
		request.setTime(location.getTime());
		OneMapServiceFactory.create(TrackingApi.class).addTrack(request).enqueue(new Callback<AddTrackResponse>() {
			@Override
			public void onResponse(Call<AddTrackResponse> call, Response<AddTrackResponse> response) {
				// A non-2xx status or an empty body counts as failure and is reported as code and
				// reason, for example "500 Internal Server Error".
				if (response.isSuccessful() && response.body() != null) {
					listener.addTrackCompleted(response.body());
				} else {
					listener.addTrackFailed(response.code() + " " + response.message());
				}
			}

			@Override
			public void onFailure(Call<AddTrackResponse> call, Throwable t) {
				// Called for network or conversion errors. Throwable.getMessage can be null.
				listener.addTrackFailed(t.getMessage());
			}
		});
	}
}
