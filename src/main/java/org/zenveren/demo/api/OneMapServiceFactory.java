/*
 * Builds Retrofit implementations of service interfaces on the app's shared API client. Each
 * create call reads the client's current base path and HTTP client and uses the app's Gson for
 * JSON. Callbacks are delivered through a Handler on the main looper.
 */
package org.zenveren.demo.api;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Executor;

import org.zenveren.demo.util.AppUtil;

import io.swagger.client.ApiClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * Retrofit services of the map service, on the API client's base path and HTTP client (which sends
 * the login token); callbacks run on the main thread.
 */
public class OneMapServiceFactory {

    /**
     * Posts each Retrofit callback to the main thread, so listeners may update views directly.
     */
    private static final Executor MAIN_THREAD = new Executor() {
        private final Handler handler = new Handler(Looper.getMainLooper());

        @Override
        public void execute(Runnable command) {
            handler.post(command);
        }
    };

    public static OfflineService createOfflineService() {
        return create(OfflineService.class);
    }

    public static ParametersService createParametersService() {
        return create(ParametersService.class);
    }

    public static <T> T create(Class<T> service) {
        ApiClient apiClient = AppUtil.getApiClient();
        String basePath = apiClient.getBasePath();
        // Retrofit needs a base URL ending in "/" for relative paths such as tracking/track to
        // resolve under it. For example, a path ending in "api" becomes "api/".
        if (!basePath.endsWith("/")) {
            basePath += "/";
        }
        // A new Retrofit instance is built on each call, so a changed base path applies to the
        // next service created.
        return new Retrofit.Builder()
                .baseUrl(basePath)
                .client(apiClient.getHttpClient())
                .addConverterFactory(GsonConverterFactory.create(AppUtil.getGson()))
                .callbackExecutor(MAIN_THREAD)
                .build()
                .create(service);
    }
}
