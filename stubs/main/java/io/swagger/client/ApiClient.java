// Stands in for the map service's generated client (io.swagger.client): the server setting, the token and the HTTP plumbing.
package io.swagger.client;

import com.github.filosganga.geogson.gson.GeometryAdapterFactory;
import com.github.filosganga.geogson.model.Feature;
import com.google.common.collect.ImmutableMap;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.TypeAdapter;
import com.google.gson.TypeAdapterFactory;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import io.swagger.client.model.AttachmentsCollection;
import io.swagger.client.model.FeatureWithAttachments;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.joda.time.DateTime;

public class ApiClient {
    public static final String DEFAULT_BASE_PATH = "https://www.mapservice.example/api";
    public static final String API_KEY_HEADER = "X-Api-Key";

    private String basePath = DEFAULT_BASE_PATH;
    private volatile String apiKey;
    private final OkHttpClient httpClient;
    private final Gson gson;

    public ApiClient() {
        httpClient = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                // Once set, the key goes on every request; the swagger-codegen okhttp-gson client
                // adds an API key only to operations whose spec lists that security scheme.
                if (apiKey != null) {
                    request = request.newBuilder().header(API_KEY_HEADER, apiKey).build();
                }
                return chain.proceed(request);
            }
        }).build();
        gson = new GsonBuilder()
                .registerTypeAdapterFactory(new GeometryAdapterFactory())
                .registerTypeAdapterFactory(new FeatureFactory())
                .registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>() {
                    @Override
                    public void write(JsonWriter out, DateTime value) throws IOException {
                        out.value(value.toString());
                    }

                    @Override
                    public DateTime read(JsonReader in) throws IOException {
                        return DateTime.parse(in.nextString());
                    }
                }.nullSafe())
                .serializeNulls()
                .create();
    }

    public String getBasePath() {
        return basePath;
    }

    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public OkHttpClient getHttpClient() {
        return httpClient;
    }

    public HttpUrl.Builder url(Object... pathSegments) throws ApiException {
        HttpUrl base = HttpUrl.parse(basePath);
        if (base == null) {
            throw new ApiException("Invalid base path " + basePath, null);
        }
        HttpUrl.Builder url = base.newBuilder();
        for (Object segment : pathSegments) {
            if (segment == null) {
                throw new ApiException("Missing a required path parameter", null);
            }
            url.addPathSegment(segment.toString());
        }
        return url;
    }

    public void query(HttpUrl.Builder url, Object... namesAndValues) {
        for (int i = 0; i < namesAndValues.length; i += 2) {
            if (namesAndValues[i + 1] != null) {
                url.addQueryParameter((String) namesAndValues[i], namesAndValues[i + 1].toString());
            }
        }
    }

    public RequestBody json(Object body) {
        return RequestBody.create(MediaType.parse("application/json; charset=utf-8"), gson.toJson(body));
    }

    // Runs on OkHttp's thread; answers the JSON decoded to returnType, or a temp file for File.class.
    public <T> void call(String method, HttpUrl.Builder url, RequestBody body, final Type returnType,
                         final ApiCallback<T> callback) {
        Request request = new Request.Builder().url(url.build()).method(method, body).build();
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(new ApiException(e.getMessage() != null ? e.getMessage() : e.toString(), e), 0, null);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Map<String, List<String>> headers = response.headers().toMultimap();
                T result;
                try (ResponseBody responseBody = response.body()) {
                    if (!response.isSuccessful()) {
                        callback.onFailure(error(response, responseBody.string()), response.code(), headers);
                        return;
                    }
                    result = returnType == File.class ? (T) download(responseBody, callback)
                            : (T) gson.fromJson(responseBody.charStream(), returnType);
                } catch (IOException | RuntimeException e) {
                    callback.onFailure(new ApiException(e.toString(), e), response.code(), headers);
                    return;
                }
                callback.onSuccess(result, response.code(), headers);
            }
        });
    }

    private File download(ResponseBody body, ApiCallback<?> callback) throws IOException {
        // This stub always uses a temp file with the prefix "attachment" in the default temp
        // folder, while the swagger-codegen client names the file from the Content-Disposition
        // header and honours a configured temp folder.
        File file = File.createTempFile("attachment", null);
        long total = body.contentLength();
        long read = 0;
        try (InputStream in = body.byteStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
                read += n;
                callback.onDownloadProgress(read, total, false);
            }
        }
        callback.onDownloadProgress(read, total, true);
        return file;
    }

    private ApiException error(Response response, String body) {
        String message = (response.message().isEmpty() ? "HTTP error" : response.message()) + " (" + response.code() + ")";
        try {
            message += ": " + gson.fromJson(body, JsonObject.class).getAsJsonObject("apiResponse").get("message").getAsString();
        } catch (RuntimeException noMessageInBody) {
            // the status line alone
        }
        return new ApiException(message, null);
    }

    // Reads every GeoJSON feature as a FeatureWithAttachments, keeping its "attachments" member.
    private static class FeatureFactory implements TypeAdapterFactory {
        @Override
        @SuppressWarnings("unchecked")
        public <T> TypeAdapter<T> create(final Gson gson, TypeToken<T> type) {
            if (!Feature.class.isAssignableFrom(type.getRawType())) {
                return null;
            }
            final TypeAdapter<Feature> features = gson.getDelegateAdapter(this, TypeToken.get(Feature.class));
            final Type attachmentsType = new TypeToken<List<AttachmentsCollection>>() {}.getType();
            return (TypeAdapter<T>) new TypeAdapter<Feature>() {
                @Override
                public void write(JsonWriter out, Feature value) throws IOException {
                    features.write(out, value);
                }

                @Override
                public Feature read(JsonReader in) throws IOException {
                    JsonElement json = gson.getAdapter(JsonElement.class).read(in);
                    Feature feature = features.fromJsonTree(json);
                    if (feature == null) {
                        return null;
                    }
                    // the properties in the order the server sends them (geogson reads them into a hash map)
                    Map<String, JsonElement> ordered = new LinkedHashMap<>();
                    for (Map.Entry<String, JsonElement> p : json.getAsJsonObject().getAsJsonObject("properties").entrySet()) {
                        if (feature.properties().containsKey(p.getKey())) {
                            ordered.put(p.getKey(), feature.properties().get(p.getKey()));
                        }
                    }
                    feature = feature.withProperties(ImmutableMap.copyOf(ordered));
                    List<AttachmentsCollection> attachments = gson.fromJson(json.getAsJsonObject().get("attachments"), attachmentsType);
                    return new FeatureWithAttachments(feature, attachments);
                }
            };
        }
    }
}
