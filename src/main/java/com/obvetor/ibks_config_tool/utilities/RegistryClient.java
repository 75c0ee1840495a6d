package com.obvetor.ibks_config_tool.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Callback;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Async client for the Proximity Beacon registry (v1beta1) and for the project listing of the
 * Cloud Resource Manager. Every call is authorized with a token of the chosen account; the
 * callbacks run on an OkHttp thread.
 */
public class RegistryClient {
    private static final String TAG = RegistryClient.class.getSimpleName();

    private static final MediaType MEDIA_TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    private static final String DEFAULT_REGISTRY_URL = "https://proximitybeacon.googleapis.com/v1beta1/";
    private static final String DEFAULT_PROJECTS_URL = "https://cloudresourcemanager.googleapis.com/v1/";

    private final Context context;
    private final String accountName;
    /**
     * One client per scope: beacon calls use AUTH_SCOPE, the project listing AUTH_SCOPE_CLOUD_PLATFORM.
     */
    private final OkHttpClient beaconClient;
    private final OkHttpClient projectsClient;

    public RegistryClient(Context context, String accountName) {
        this.context = context;
        this.accountName = accountName;
        beaconClient = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor(Constants.AUTH_SCOPE))
                .build();
        projectsClient = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor(Constants.AUTH_SCOPE_CLOUD_PLATFORM))
                .build();
    }

    /**
     * Adds "Authorization: Bearer <token>". A token failure becomes an IOException, so it reaches
     * the callback's onFailure.
     */
    private class AuthInterceptor implements Interceptor {
        private final String scope;

        AuthInterceptor(String scope) {
            this.scope = scope;
        }

        @Override
        public Response intercept(Chain chain) throws IOException {
            String token;
            try {
                token = GoogleAuthUtil.getToken(context, accountName, scope);
            } catch (GoogleAuthException e) {
                Log.e(TAG, "Getting token failed", e);
                throw new IOException(e);
            }
            Request request = chain.request().newBuilder()
                    .header("Authorization", "Bearer " + token)
                    .build();
            return chain.proceed(request);
        }
    }

    private String registryUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("registryUrl", DEFAULT_REGISTRY_URL);
    }

    private String projectsUrl() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return prefs.getString("projectsUrl", DEFAULT_PROJECTS_URL);
    }

    /**
     * GET {beaconName}, e.g. "beacons/3!<hex>".
     */
    public void getBeacon(Callback callback, String beaconName, String projectId) {
        Request request = new Request.Builder()
                .url(registryUrl() + beaconName + "?projectId=" + projectId)
                .get()
                .build();
        Log.i(TAG, "GET " + request.url());
        beaconClient.newCall(request).enqueue(callback);
    }

    /**
     * POST beacons:register with the beacon resource as body.
     */
    public void registerBeacon(Callback callback, JSONObject requestBody, String projectId) {
        Request request = new Request.Builder()
                .url(registryUrl() + "beacons:register?projectId=" + projectId)
                .post(RequestBody.create(MEDIA_TYPE_JSON, requestBody.toString()))
                .build();
        Log.i(TAG, "POST " + request.url());
        beaconClient.newCall(request).enqueue(callback);
    }

    /**
     * PUT {beaconName} with the whole beacon resource as body.
     */
    public void updateBeacon(Callback callback, String beaconName, JSONObject requestBody, String projectId) {
        Request request = new Request.Builder()
                .url(registryUrl() + beaconName + "?projectId=" + projectId)
                .put(RequestBody.create(MEDIA_TYPE_JSON, requestBody.toString()))
                .build();
        Log.i(TAG, "PUT " + request.url());
        beaconClient.newCall(request).enqueue(callback);
    }

    /**
     * GET eidparams: the service's public key for the EID key exchange.
     */
    public void getEphemeralIdRegistrationParams(Callback callback) {
        Request request = new Request.Builder()
                .url(registryUrl() + "eidparams")
                .get()
                .build();
        Log.i(TAG, "GET " + request.url());
        beaconClient.newCall(request).enqueue(callback);
    }

    /**
     * GET projects of the account.
     */
    public void listProjects(Callback callback) {
        Request request = new Request.Builder()
                .url(projectsUrl() + "projects")
                .get()
                .build();
        Log.i(TAG, "GET " + request.url());
        projectsClient.newCall(request).enqueue(callback);
    }
}
