/*
 * Singleton that drives ApiClient: it builds the device-based common parameters, keeps uid and
 * token from AppPrefs, and turns each HTTP result into an event for the registered ServerListener
 * objects. A response goes through readJsonBody, which decodes it to match apiVersion, then
 * readValidJson, which requires error 0, then a handler chosen by event number. Listeners get 0 on
 * success, -2 when the response is unusable or its handler fails, and -1 when the request itself
 * failed. refreshCommonParams must run before any request, and loadCredentials before fetchConfig;
 * otherwise requests are dropped or carry empty credentials.
 */
package me.zallefen.go.server;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import okhttp3.Response;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import me.zallefen.go.ZalleFenApplication;
import me.zallefen.go.common.AppPrefs;
import me.zallefen.go.common.BaseCoreJni;
import me.zallefen.go.util.DeviceInfo;
import me.zallefen.go.util.XorCipher;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerManager implements ApiClient.Callback {

	protected static ServerManager instance;

	private Context context;
	private Set<ServerListener> listeners;

	private Map<String, Object> commonParams;
	private ApiClient apiClient;

	private RequestState state;

	/**
	 * Passed to ApiClient and reused by readJsonBody, so request encoding and response decoding
	 * stay on the same version.
	 */
	private int apiVersion = 2;
	private String token = "";
	private String uid = "";
	private Map<String, List<Integer>> routeIds;

	protected ServerManager(Context context) {
		this.context = context;
		commonParams = new HashMap<String, Object>();
		apiClient = new ApiClient(apiVersion);
		apiClient.setListener(this);
		listeners = new HashSet<ServerListener>();
		state = new RequestState();
		routeIds = new HashMap<String, List<Integer>>();
	}

	/**
	 * The first caller's context is kept, and later contexts are ignored.
	 */
	public static ServerManager getInstance(Context context) {
		if (instance == null) {
			instance = new ServerManager(context);
		}
		return instance;
	}

	public static ServerManager peekInstance() {
		return instance;
	}

	public void loadCredentials() {
		AppPrefs prefs = AppPrefs.getInstance();
		token = prefs.getToken();
		uid = prefs.getUserId();
	}

	public String getToken() {
		return token;
	}

	public synchronized void addListener(ServerListener l) {
		listeners.add(l);
	}

	public synchronized void removeListener(ServerListener l) {
		listeners.remove(l);
	}

	public void createUser() {
		apiClient.createUser();
	}

	public void fetchConfig() {
		apiClient.fetchConfig(uid, token, 0);
	}

	public boolean sendFeedback(String content, String email, byte[] log) {
		String logString = "";
		if (log != null && log.length > 0) {
			// NO_WRAP keeps the Base64 log on one line inside the JSON field.
			logString = Base64.encodeToString(log, Base64.NO_WRAP);
		}

		return apiClient.submitFeedback(content, email, logString);
	}

	public List<Integer> getRouteIds(String country) {
		if (country != null && country.length() != 0) {
			synchronized (routeIds) {
                // A country without its own entry falls back to the "0" entry, which may also be
                // null; a null or empty country returns null.
                List<Integer> ids = routeIds.get(country);
                if (ids == null) {
                    ids = routeIds.get("0");
                }
				return ids;
			}
		}
		return null;
	}

	public void refreshCommonParams() {
		try {
			String org = DeviceInfo.getNetworkOperator(context);
			String device = DeviceInfo.getAndroidId(context);
			int version = DeviceInfo.getVersionCode(context);
			String src = AppPrefs.getInstance().getIsrc();
			String model = android.os.Build.MODEL;
			String sysVer = Build.VERSION.RELEASE;
			// A new map is built on each call, so the map ApiClient held before is never mutated
			// here.
			commonParams = new HashMap<String, Object>();
			commonParams.put("ver", "" + version);
			commonParams.put("aid", device);
			commonParams.put("cnl", String.valueOf(1)); //渠道号
			commonParams.put("mcc", org); //SIM卡运营商
			commonParams.put("src", src);
			commonParams.put("model", model);
			commonParams.put("os", sysVer); //android 版本

		}catch (Exception e) {
			// If a device lookup throws, the previous map stays and is still passed on; when that
			// is the empty map from the constructor, ApiClient then skips every request.
			Log.e("excepiton", "ServerManager:" + e.getMessage());
		}




		apiClient.setCommonParams(commonParams);
	}

	protected void notifyListeners(int eventCode, int resultCode, Bundle bundle) {
		// Shares the lock with addListener and removeListener, so another thread cannot change the
		// set mid-iteration.
		synchronized (ServerManager.this) {
			int callerTag = 0;
			if (bundle != null) {
				// Bundles without caller_tag, and the null bundle from onFailure, count as tag 0.
				callerTag = bundle.getInt("caller_tag", 0);
			}
			for (ServerListener l : listeners) {
				if (l.accepts(eventCode, callerTag)) {
					l.onEvent(eventCode, resultCode, bundle);
				}
			}
		}
	}

	protected boolean handleAccountResponse(JSONObject obj, Bundle bundle) {
		try {
			// If uid is missing, token has already changed in memory, but nothing is saved and the
			// result is false.
			token = obj.getString("token");
			uid = obj.getString("uid");
			AppPrefs prefs = AppPrefs.getInstance();
			prefs.setToken(token)
					.setUserId(uid)
					.commit();
			return true;
		} catch (JSONException e) {
			return false;
		}
	}

	protected boolean handleCoreResponse(JSONObject obj, Bundle bundle) {
		// The whole JSON text goes to the core ServerManager, whose loadServers result decides
		// success.
		return me.zallefen.go.core.ServerManager.getInstance().loadServers(obj.toString());
	}

	@Override
	public void onResponse(Bundle bundle, Response response) {
		int event = bundle.getInt("event");
		handleResponse(event, response, bundle);
	}

	@Override
	public void onFailure(Bundle bundle) {
		Log.e("error" , "AccountManager http event:" + bundle.getInt("event"));

		int event = bundle.getInt("event");
		// Transport failures report -1 with no bundle.
		notifyListeners(event, -1, null);
	}

	protected void handleResponse(int event, Response response, Bundle bundle) {
		JSONObject obj = readValidJson(response);
		boolean success = false;
		if (obj != null) {
			switch (event) {
				// create user
				case 1: {
					success = handleAccountResponse(obj, bundle);
					break;
				}
				// fetch config
				case 2:
					success = handleCoreResponse(obj, bundle);
					break;
				// submit feedback
				case 3: {
					success = true;
					break;
				}
			}
		}

		// An unknown event number leaves success false and reports -2.
		if (success) {
			notifyListeners(event, 0, bundle);
		} else {
			notifyListeners(event, -2, bundle);
		}
	}

	protected JSONObject readJsonBody(Response response) {
		JSONObject obj = null;
		try {
			// Any value other than 200 from response.code() yields null before the body is read.
			if (response.code() != 200) {
				response.close();
				return null;
			}
			String content = "";
			if (apiVersion == 1) {
				byte[] data = response.body().bytes();
				content = XorCipher.xorDecode(data);
			} else {
				byte[] info = response.body().bytes();
				String auth = response.header("Authorization");
				// Version 2 responses need an Authorization header, which is passed with the body
				// to the native gdd2j decoder; without the header the result is null.
				if (auth == null || auth.length() == 0) return null;
				content = BaseCoreJni.gdd2j(ZalleFenApplication.getAppState(), info, auth.getBytes());
			}
			// A JSONException from parsing is printed and leaves obj null.
			obj = new JSONObject(content);
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}

	protected JSONObject readValidJson(Response response) {
		JSONObject obj = null;
		try {
            obj = readJsonBody(response);
			if (obj != null) {
				// A non-zero error field turns the object into null, which handleResponse reports
				// as -2.
				if (obj.getInt("error") != 0) return null;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj;
	}
}
