/*
 * Sends the app's three server requests (create user, fetch config, submit feedback) as
 * asynchronous OkHttp POSTs to the host from the vpn_host_url resource. Each request merges the
 * common parameters with a timestamp, serializes them with Gson and encodes the body by api
 * version: version 1 XOR-encodes it and sends a fixed Authorization header, and any other version
 * runs it through the native BaseCoreJni.ged2 and sends a timestamp header. A Bundle carries the
 * event number, URL and JSON through BundleCallback back to onSuccess or onFailure, which forward
 * to the single Callback listener once a failure has had its chance of a retry on the alternate
 * host. setCommonParams must be given a non-empty map before any request is sent.
 */
package me.zallefen.go.server;

import android.os.Bundle;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import com.google.gson.Gson;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

import me.zallefen.go.ZalleFenApplication;
import me.zallefen.go.R;
import me.zallefen.go.common.BaseCoreJni;
import me.zallefen.go.net.callback.BundleCallback;
import me.zallefen.go.net.callback.RequestCallback;
import me.zallefen.go.util.XorCipher;

public class ApiClient implements RequestCallback {

	public interface Callback {
		void onResponse(Bundle bundle, Response response);
		void onFailure(Bundle bundle);
	}

	private static class SystemHostnameVerifier implements HostnameVerifier {
		public boolean verify(String hostname, SSLSession session) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
		}
	}

	protected String createUserPath = "";
	protected String configPath = "";
	protected String feedbackPath = "";
	protected String logPath = "";

	protected OkHttpClient httpClient;
	protected int apiVersion;
	protected String baseUrl;
	protected String alternateUrl;
	protected String reportUrl;
	protected Map<String, Object> commonParams;

	protected Callback listener;

	public ApiClient(int apiVersion) {
		OkHttpClient.Builder builder = new OkHttpClient.Builder();
		builder.retryOnConnectionFailure(true);
		builder.sslSocketFactory(createSslSocketFactory());
		builder.hostnameVerifier(new SystemHostnameVerifier());
		httpClient = builder.build();

		baseUrl = ZalleFenApplication.getAppContext().getString(R.string.vpn_host_url);
		alternateUrl = null;
		reportUrl = ZalleFenApplication.getAppContext().getString(R.string.vpn_report_host_url);

		this.apiVersion = apiVersion;
		initPaths();
	}

	/**
	 * Version 1 selects the v1 paths; every other value selects v2.
	 */
	protected void initPaths() {
		if (apiVersion == 1) {
			createUserPath = "/v1/user/create/";
			configPath = "/v1/conf/get/";
			feedbackPath = "/v1/feedback/";
		} else {
			createUserPath = "/v2/user/create/";
			configPath = "/v2/conf/get/";
			feedbackPath = "/v2/feedback/";
		}
	}

	public void createUser() {
		// Without common parameters the call returns silently and no callback ever fires.
		if (!hasCommonParams()) return;
		Map<String, Object> map = createParams();
		// event 1: create user
		postJson(baseUrl + createUserPath, map, createBundle(1));
	}

	public void fetchConfig(String uid, String token, int callerTag) {
		if (!hasCommonParams()) return;
		Map<String, Object> map = createParams();
		map.put("uid", uid);
		map.put("token", token);
		// event 2: fetch config
		Bundle bundle = createBundle(2);
		// caller_tag travels back in the response bundle, where ServerManager hands it to
		// ServerListener.accepts.
		bundle.putInt("caller_tag", callerTag);
		postJson(baseUrl + configPath, map, bundle);
	}

	public boolean submitFeedback(String content, String email, String log) {
		if (!hasCommonParams()) return false;
		Map<String, Object> map = createParams();
		map.put("email", email);
		map.put("content", content);
		map.put("log", log);
		// event 3: submit feedback
		postJson(baseUrl + feedbackPath, map, createBundle(3));
		// true only means the request was queued; the outcome arrives through the listener.
		return true;
	}

	public void setListener(Callback listener) {
		this.listener = listener;
	}

	public void setCommonParams(Map<String, Object> commonParams) {
		this.commonParams = commonParams;
	}

	protected boolean hasCommonParams() {
		return commonParams != null && commonParams.size() != 0;
	}

	protected Map<String, Object> createParams() {
		Map<String, Object> map = new HashMap<String, Object>();
		// A fresh map per request keeps uid, token and other per-call keys out of the shared
		// common map; ts, in milliseconds, overrides any common key of that name.
		map.putAll(commonParams);
		map.put("ts", System.currentTimeMillis());
		return map;
	}

	protected Bundle createBundle(int event) {
		Bundle bundle = new Bundle();
		bundle.putInt("event", event);
		return bundle;
	}

	protected void postJson(String url, Map<String, Object> data, Bundle bundle) {
		String json = new Gson().toJson(data);
		if (apiVersion == 1) {
			byte[] encodedJson = XorCipher.xorEncode(json);
			// The encoded body and the URL are stored in the bundle so that a failure handler can
			// rebuild the request.
			bundle.putByteArray("json_data", encodedJson);
			bundle.putString("post_url", url);
			postBinary(url, encodedJson, bundle);
		} else {
			bundle.putString("json_data", json);
			bundle.putString("post_url", url);
			postEncrypted(url, json, bundle);
		}
	}

	protected void postBinary(String url, byte[] encodedJson, Bundle bundle) {
		// A null encoding sends nothing, and no callback follows.
		if (encodedJson != null) {

			RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), encodedJson);
			Request request = new Request.Builder()
					.url(url)
					.header("Authorization", "100")
					.post(requestBody)
					.build();
			httpClient.newCall(request).enqueue(new BundleCallback(bundle, this));
		}
	}

	protected void postEncrypted(String url, String json, Bundle bundle) {
		// One timestamp string feeds both the native encoder and the Authorization header value
		// timestamp:mode.
		String timestamp = "" + System.currentTimeMillis();
		byte[] jsonData = json.getBytes();
		byte[] encodedJson = BaseCoreJni.ged2(ZalleFenApplication.getAppState(), jsonData, timestamp.getBytes());

		RequestBody requestBody = RequestBody.create(MediaType.parse("application/octet-stream"), encodedJson);
		String authKey = timestamp + ":" + ZalleFenApplication.getMode();
		Request request = new Request.Builder()
				.url(url)
				.header("Authorization", authKey)
				.post(requestBody)
				.build();
		httpClient.newCall(request).enqueue(new BundleCallback(bundle, this));
	}

	protected boolean retryWithAlternateHost(Bundle bundle) {
		String url = bundle.getString("post_url");
		// A retry applies only when the failed URL starts with baseUrl and a distinct, non-empty
		// alternate host is set; for example base X, failed X/v2/feedback/ and alternate Y give
		// Y/v2/feedback/.
		if (url.indexOf(baseUrl) != 0) return false;
		if (alternateUrl == null || alternateUrl.length() <= 0) return false;
		if (baseUrl.equals(alternateUrl)) return false;

		String json = bundle.getString("json_data");
		String alternateRequestUrl = alternateUrl + url.substring(baseUrl.length());
		// post_url is overwritten, so a later failure of the retried request is checked against
		// the new URL.
		bundle.putString("post_url", alternateRequestUrl);
		if (apiVersion != 1) {
			postEncrypted(alternateRequestUrl, json, bundle);
		}
		return true;
	}

	@Override
	public void onFailure(Bundle bundle, IOException e) {
		// The listener hears of a failure only when no retry was started.
		if (retryWithAlternateHost(bundle)) return;
		if (listener != null) listener.onFailure(bundle);
	}

	@Override
	public void onSuccess(Bundle bundle, Response response) {
		if (listener != null) listener.onResponse(bundle, response);
	}

	protected SSLSocketFactory createSslSocketFactory() {
		// Any exception here leaves the factory null.
		SSLSocketFactory sslSocketFactory = null;
		try {
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// null trust managers: the platform's default certificate checks apply
			sslContext.init(null, null, new SecureRandom());
			sslSocketFactory = sslContext.getSocketFactory();
		} catch (Exception exc) {
		}
		return sslSocketFactory;
	}
}
