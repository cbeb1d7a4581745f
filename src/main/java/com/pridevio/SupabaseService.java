/*
 * Generic create, read, update and delete calls over PostgREST table endpoints. Reads build an
 * HttpUrl, adding id or column filters as column=eq.value query parameters, and go through
 * getList. getList returns null on a non-2xx reply and otherwise parses a JSON array row by row
 * with Gson. Writes serialize the row to JSON and go through send, which reports only whether the
 * reply was 2xx.
 */
package com.pridevio;

import com.google.gson.Gson;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * PostgREST calls over OkHttp: table URLs in, Gson models out. A failed read gives null, a failed
 * write false; transport errors are thrown as IOException.
 */
public class SupabaseService {
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    /**
     * Every call passes through NetworkInterceptor, which BaseActivity wires to the network guard.
     * The 20-second connect and read timeouts bound each call, and a timeout surfaces as
     * IOException.
     */
    private final OkHttpClient client = new OkHttpClient.Builder()
            .addInterceptor(new NetworkInterceptor())
            .connectTimeout(20, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .build();
    private final Gson gson = new Gson();

    public <T> List<T> getAll(String tableUrl, Class<T> type) throws IOException {
        return getList(HttpUrl.get(tableUrl), type);
    }

    public <T> T getById(String tableUrl, String id, Class<T> type) throws IOException {
        List<T> rows = getList(eq(tableUrl, "id", id), type);
        // A failed read and a missing row both come back as null, so callers cannot tell them
        // apart.
        return rows == null || rows.isEmpty() ? null : rows.get(0);
    }

    public <T> List<T> filter(String tableUrl, Map<String, String> filters, Class<T> type) throws IOException {
        HttpUrl.Builder url = HttpUrl.get(tableUrl).newBuilder();
        for (Map.Entry<String, String> filter : filters.entrySet()) {
            // Each map entry becomes one equality filter, and PostgREST requires all of them to
            // match. For example, {department_id: 2} gives ?department_id=eq.2, and an empty map
            // lists the whole table.
            url.addQueryParameter(filter.getKey(), "eq." + filter.getValue());
        }
        return getList(url.build(), type);
    }

    public boolean insert(String tableUrl, Object row) throws IOException {
        return send(new Request.Builder().url(tableUrl).post(RequestBody.create(gson.toJson(row), JSON)));
    }

    public boolean update(String tableUrl, String id, Object row) throws IOException {
        return send(new Request.Builder().url(eq(tableUrl, "id", id)).patch(RequestBody.create(gson.toJson(row), JSON)));
    }

    public boolean delete(String tableUrl, String id) throws IOException {
        return send(new Request.Builder().url(eq(tableUrl, "id", id)).delete());
    }

    private HttpUrl eq(String tableUrl, String column, String value) {
        return HttpUrl.get(tableUrl).newBuilder().addQueryParameter(column, "eq." + value).build();
    }

    private <T> List<T> getList(HttpUrl url, Class<T> type) throws IOException {
        Request request = new Request.Builder().url(url).header("Accept", "application/json").build();
        try (Response response = client.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                return null;
            }
            List<T> rows = new ArrayList<>();
            // The body must be a JSON array. Anything else makes getAsJsonArray throw an unchecked
            // exception instead of returning null.
            JsonParser.parseString(response.body().string()).getAsJsonArray()
                    .forEach(element -> rows.add(gson.fromJson(element, type)));
            return rows;
        }
    }

    private boolean send(Request.Builder request) throws IOException {
        try (Response response = client.newCall(request.header("Content-Type", "application/json").build()).execute()) {
            return response.isSuccessful();
        }
    }
}
