/*
 * Mirrors skin resource files from a scene server onto local storage over HTTP with Volley, driven
 * by a small state machine. The server address comes from settings; start() builds a one-thread
 * request queue and enters ConnectState, whose answered /version request starts a background
 * polling thread and PollingState. PollingState fetches /all-resources, compares each listed MD5
 * hash with a remembered or on-disk hash, and hands changed paths to DownloadState. DownloadState
 * fetches them one by one, writes them under the resources directory, refreshes cached resources
 * on the UI thread and returns to polling. The running and killPollThread flags and currentState
 * are shared by callers, Volley callbacks and the polling thread.
 */
package co.midalor.sdk.ui;

import android.content.Context;

import co.midalor.sdk.RaveAssetsContext;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveNoNetworkException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.MidaLor;
import co.midalor.sdk.internal.Constants;
import co.midalor.util.logger.RaveLog;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.JsonObjectRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class RaveSceneClient {
	private static final String TAG = "RaveSceneClient";

	private static final int DEFAULT_SERVER_PORT = 5000;
	private static final String CLIENT_VERSION = "1.0";
	private static final String CONTENT_TYPE_JSON = "application/json";
	private static final int NETWORK_DISK_CACHE_SIZE = 5 * 1024 * 1024; // 5MB
	/**
	 * Serves both as the polling thread's sleep between idle steps and as the longest wait when
	 * joining a previous polling thread.
	 */
	private static final int POLL_DELAY = 250; // ms
	private static final String[] METHOD_LOOKUP = { "GET", "POST", "PUT", "DELETE", "HEAD", "OPTIONS", "TRACE", "PATCH" };

	/**
	 * A client phase: start() runs once when setState enters it, and idle() is called repeatedly
	 * by the polling thread while it is current.
	 */
	interface State {
		void idle();

		void start();
	}
	
	public interface RaveServerJSONResponseHandler {
		void onResponse(JSONObject response, RaveException error);
	}
	
	public interface BinaryResponseHandler {
		void onResponse(byte[] content);
	}
	
	/**
	 * Maps each resource path, as the server lists it, to the last hash known for it: the on-disk
	 * MD5 when first read, or the server's hash once a download was scheduled; failed downloads
	 * drop their entry so the disk is checked again.
	 */
	private HashMap<String, String> fileHashes;
	private String host;
	private int port;
	private RequestQueue queue;
	private Context context;
	private State currentState;
	private boolean enabled = false;
	/**
	 * Cleared by stop(); ends the polling loop and keeps responses from queuing further polls.
	 */
	private volatile boolean running = false;
	/**
	 * Set briefly by startResourcePolling to end only the previous polling thread's loop while
	 * running stays true.
	 */
	private volatile boolean killPollThread;
	private Thread pollingThread;
	/**
	 * The three working states are created once and reused, each holding the Request it queues
	 * again and again.
	 */
	private final ConnectState connectState;
	private final PollingState pollState;
	private final DownloadState downloadState;

	/*
	 * Constructors
	 */

	public RaveSceneClient(Context context) {
		this.context = context;

		// Get the server settings
		String addr = RaveSettings.get(RaveSettings.General.SceneServerHost);

		if (addr == null) {
			host = null;
		} else {
			String[] splits = addr.split(":");
			host = splits[0];
			if (splits.length > 1) {
				port = Integer.parseInt(splits[1]);
			} else {
				port = DEFAULT_SERVER_PORT;
			}
		}

		// With no host configured the client stays disabled: start() only sets running and sends
		// nothing.
		enabled = host != null;
		fileHashes = new HashMap<String, String>();

		currentState = new IdleState();

		// The states build their requests in their constructors from host and port, so they must
		// be created after the address is parsed.
		connectState = new ConnectState();
		pollState = new PollingState();
		downloadState = new DownloadState();
	}

	/*
	 * Public Methods
	 */

	public void setState(State state) {
		// Entering a state calls its start(), which for the connect, polling and download states
		// sends that state's request; a null state is stored without being started.
		currentState = state;
		if (currentState != null) {
			currentState.start();
		}
	}

	/**
	 * Connects to the scene server, which then starts polling it to build the local cache.
	 */
	public void start() {
		synchronized (this) {
			running = true;
		}

		if (enabled) {
			// The queue is created on the first start and kept across later stop and start calls.
			if (queue == null) {
				createClient();
			}

			connect();
		}
	}

	/**
	 * Stops polling the server to build the local cache.
	 */
	public void stop() {
		// Ensure we kill polling
		synchronized (this) {
			running = false;
		}
	}

	/*
	 * Private Methods
	 */

	static byte[] buffer = new byte[1024];

	private void createClient() {
		// Responses go through a 5 MB disk cache in the app's cache directory, and the queue has
		// one network thread, so requests are sent one at a time.
		DiskBasedCache cache = new DiskBasedCache(context.getCacheDir(), NETWORK_DISK_CACHE_SIZE);

		BasicNetwork network = new BasicNetwork(new HurlStack());
		queue = new RequestQueue(cache, network, 1);
		queue.start();
	}

	public void connect() {
		setState(connectState);
	}

	public synchronized void startResourcePolling() {
		// Stop the previous thread: this doesn't interrupt it, it only ends its loop
		if (pollingThread != null) {
			killPollThread = true;

			try {
				// Waits at most POLL_DELAY for the old loop to see the flag, which it checks both
				// before and after its sleep.
				pollingThread.join(POLL_DELAY);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

			// The flag is reset even if the old thread has not ended within that wait.
			killPollThread = false;
			pollingThread = null;
		}

		// The polling state is entered before the thread starts, so the first /all-resources
		// request is already queued.
		setState(pollState);

		pollingThread = new Thread(new Runnable() {

			@Override
			public void run() {
				android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);

				// idle() only blocks in PollingState, where it sleeps POLL_DELAY; in the other
				// states it returns at once.
				while (running && !killPollThread) {
					// Run the idle step of the current state while holding its lock
					synchronized (currentState) {
						currentState.idle();
					}
				}
			}
		});
		pollingThread.start();
	}

	/**
	 * Streams the file through MD5 in 1 KB chunks using the shared static buffer and returns the
	 * digest as 32 uppercase hex digits; failures are printed rather than thrown.
	 */
	public static String getMd5OfFile(String filename) {
		StringBuilder builder = new StringBuilder("");
		InputStream stream = null;

		try {
			stream = new FileInputStream(filename);
			// Get the MD5 Signature
			final MessageDigest md5er = MessageDigest.getInstance("MD5");
			int read = 0;

			// Read the whole file into the digest
			while (read != -1) {
				read = stream.read(buffer);
				if (read > 0) {
					md5er.update(buffer, 0, read);
				}
			}

			byte[] md5 = md5er.digest();

			for (int n = 0; n < md5.length; n++) {
				// Adding 0x100 forces three hex digits so substring(1) keeps a zero-padded pair,
				// e.g. byte 0x0A gives 0x10A, "10a", then "0a".
				builder.append(Integer.toString((md5[n] & 0xff) + 0x100, 16).substring(1));
			}
		} catch (Throwable t) {
			t.printStackTrace();
		} finally {
			if (stream != null) {
				try {
					stream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return builder.toString().toUpperCase(Locale.getDefault());
	}

	private String getCompleteFilename(String filepath) {
		// A leading separator is not doubled: "img/a.png" and "/img/a.png" both become the skin
		// directory plus /resources/img/a.png.
		String sep = filepath.startsWith(File.separator) ? "" : File.separator;
		return Constants.getSkinDefaultDirectoryPath(context) + "/resources" + sep + filepath;
	}

	private boolean isWithinResources(String filepath) {
		try {
			String base = new File(Constants.getSkinDefaultDirectoryPath(context) + "/resources").getCanonicalPath();
			String target = new File(getCompleteFilename(filepath)).getCanonicalPath();
			// Canonical paths resolve ".." and links, so a path such as "../x" that lands outside
			// the resources directory, or names the directory itself, is rejected; an IOException
			// also rejects it.
			return target.startsWith(base + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	private String buildFullURL(String path) {
		return "http://" + host + ":" + port + path;
	}

	public synchronized <T> void queueRequest(Request<T> req) {
		// getBody() is called before queueing and any exception it throws is discarded; the
		// request is queued either way.
		try {
			req.getBody();
		} catch (Exception e) {

		}

		queue.add(req);
	}

	public JsonObjectRequest createJSONGETRequest(String path, JSONObject body, final RaveServerJSONResponseHandler responseHandler) {
		return createJSONRequest(Request.Method.GET, path, body, responseHandler);
	}

	public JsonObjectRequest createJSONRequest(int method, String path, JSONObject body, final RaveServerJSONResponseHandler responseHandler) {
		String url = buildFullURL(path);

		JsonObjectRequest request = new JsonObjectRequest(method, url, body, new Response.Listener<JSONObject>() {

			@Override
			public void onResponse(JSONObject response) {
				responseHandler.onResponse(response, null);
			}
		}, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				RaveLog.e(TAG, "Error sending request: " + error);
				if (responseHandler != null) {
					// Connection and timeout failures become RaveNoNetworkException, every other
					// Volley error is wrapped in a plain RaveException, and the response is null
					// in both cases.
					if (error instanceof NoConnectionError || error instanceof TimeoutError) {
						responseHandler.onResponse(null, new RaveNoNetworkException("RSNoInternetConnectionErrorStr"));
					} else {
						responseHandler.onResponse(null, new RaveException(error));
					}
				}
			}
		}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				// JSON and binary requests send the same four headers, including the SDK version
				// and the scene client version.
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-type", CONTENT_TYPE_JSON);
				headers.put("Accept-Language", Locale.getDefault().toString());
				headers.put("User-Agent", "MidaLor SDK Client/" + Constants.VERSION);
				headers.put("scene-client-version", CLIENT_VERSION);
				return headers;
			}
		};
		
		return request;
	}

	public Request<byte[]> createBinaryGETRequest(String path, final BinaryResponseHandler responseHandler) {
		String url = buildFullURL(path);

		Request<byte[]> request = new Request<byte[]>(Request.Method.GET, url, new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				RaveLog.e(TAG, "Error", error);
				// Errors reach the handler as a null array, which DownloadState treats as a failed
				// download.
				responseHandler.onResponse(null);
			}
		}) {

			@Override
			protected Response<byte[]> parseNetworkResponse(NetworkResponse response) {
				// A null cache entry keeps binary content out of the disk cache, and the raw
				// response bytes are handed over unparsed.
				return Response.success(response.data, null);
			}

			@Override
			protected void deliverResponse(byte[] response) {
				responseHandler.onResponse(response);
			}

			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headers = new HashMap<String, String>();
				headers.put("Content-type", CONTENT_TYPE_JSON);
				headers.put("Accept-Language", Locale.getDefault().toString());
				headers.put("User-Agent", "MidaLor SDK Client/" + Constants.VERSION);
				headers.put("scene-client-version", CLIENT_VERSION);
				return headers;
			}			
		};
		
		return request;
	}

	/*
	 * State classes
	 */

	class IdleState implements State {
		/**
		 * The initial state: it sends nothing and its idle step returns at once until connect()
		 * replaces it.
		 */
		IdleState() {

		}

		@Override
		public void idle() {

		}

		@Override
		public void start() {

		}
	}

	class PollingState implements State, RaveServerJSONResponseHandler {
		Request request;

		PollingState() {
			// One request object is built here and queued again on every poll.
			request = createJSONGETRequest("/all-resources", null, this);
		}

		@Override
		public void start() {
			queueRequest(request);
		}

		@Override
		public void idle() {
			// Wait a bit before sending the request again
			if (running && !killPollThread) {
				// Skips the sleep once stopped or told to exit, so the loop can end without
				// waiting POLL_DELAY.
				try {
					Thread.sleep(POLL_DELAY);
				} catch (InterruptedException e) {
					RaveLog.e(TAG, "Error", e);
				}
			}
		}

		@Override
		public void onResponse(JSONObject response, RaveException error) {
			if (response != null) {
				JSONArray resources = response.optJSONArray("resources");
				// A response without a resources array ends the cycle here: no further poll is
				// queued.
				if (resources == null) {
					RaveLog.w(TAG, "No resources");
					return;
				}

				ArrayList<String> filesToGet = new ArrayList<String>(resources.length());
				for (int i = 0; i < resources.length(); i++) {
					JSONObject resource = resources.optJSONObject(i);
					String filename = resource.optString("file_path");
					long lastModified = resource.optLong("last_modified");
					long filesize = resource.optLong("file_size");
					String hash = resource.optString("md5_hash");

					// Entries that resolve outside the resources directory are skipped before any
					// hash is read or any download is planned.
					if (!isWithinResources(filename)) {
						RaveLog.w(TAG, "Ignoring resource outside resources directory: " + filename);
						continue;
					}

					// Local hashes are read from disk when a path has no entry in fileHashes (first
					// seen, or its download failed), then served from fileHashes.
					String localHash = fileHashes.get(filename);

					if (localHash == null) {
						// Check if the file exists
						String actualFile = getCompleteFilename(filename);
						File f = new File(actualFile);
						if (f.exists()) {
							localHash = getMd5OfFile(actualFile);

							if (localHash != null) {
								fileHashes.put(filename, localHash);
							}
						}
					}

					// Example: a path with no remembered hash and no local file compares the
					// server hash with null, so it is always downloaded; letter case in the hex
					// digits is ignored.
					if (!hash.equalsIgnoreCase(localHash)) {
						// instead of wiping out our old array, just replace
						// the files we know are different
						fileHashes.put(filename, hash);
						filesToGet.add(filename);
					}
				}

				// When nothing changed or the request failed, start() below resolves to
				// PollingState.start() and queues the same /all-resources request again; once
				// running is false no further poll is sent.
				if (filesToGet.size() > 0) {
					// Download the changed files one by one
					downloadState.changedFiles = filesToGet;
					setState(downloadState);
				} else if (running) {
					// poll again
					start();
				}
			} else if (running) {
				// poll again after a failed request
				start();
			}
		}
	}

	class DownloadState implements State, BinaryResponseHandler {
		/**
		 * Pending paths in download order; the head is the file currently being fetched.
		 */
		public ArrayList<String> changedFiles;

		@Override
		public void start() {
			downloadResource();
		}

		@Override
		public void idle() {

		}

		public void downloadResource() {
			try {
				String filename = changedFiles.get(0);
				// The path travels URL-encoded in a query parameter; UTF-8 is always supported, so
				// the catch only logs.
				Request<byte[]> request = createBinaryGETRequest("/resource-content?filepath=" + URLEncoder.encode(filename, "UTF-8"), this);
				queueRequest(request);
			} catch (UnsupportedEncodingException e) {
				RaveLog.e(TAG, "Error", e);
			}
		}

		@Override
		public void onResponse(byte[] response) {
			String filename = changedFiles.get(0);

			if (response != null && !isWithinResources(filename)) {
				RaveLog.e(TAG, "Ignoring resource outside resources directory: " + filename);
			} else if (response != null) {
				String actualFile = getCompleteFilename(filename);
				File f = new File(actualFile);
				File p = f.getParentFile();

				// Missing parent directories are created before writing, so nested paths such as
				// "img/icons/a.png" can be stored.
				if (!p.exists()) {
					p.mkdirs();
				}

				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(actualFile);
					fos.write(response);
				} catch (Exception e) {
					RaveLog.e(TAG, "Error", e);
					// Dropping the hash after a failed write makes the next poll read the disk
					// again and download the file anew if it differs.
					fileHashes.remove(filename);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (IOException e) {
							RaveLog.e(TAG, "Error", e);
						}
					}
				}
			} else {
				RaveLog.e(TAG, "No content for " + filename);
				fileHashes.remove(filename);
			}

			// The head is removed whether or not the write succeeded, so one failing file does not
			// stall the rest.
			changedFiles.remove(0);
			if (changedFiles.isEmpty()) {
				// After the last file, cached resources are reset and the scene view manager is
				// notified on the current activity's UI thread, then polling resumes by
				// re-entering PollingState.
				MidaLor.getManager().getCurrentActivity().runOnUiThread(new Runnable() {

					@Override
					public void run() {
						RaveAssetsContext.getInstance().resetCachedResources();
						MidaLor.getManager().getSceneViewManager().onResourcesChanged();
					}
				});

				setState(pollState);
			} else {
				downloadResource();
			}
		}
	}

	class ConnectState implements State, RaveServerJSONResponseHandler {
		Request connectRequest;

		ConnectState() {
			// Built once and sent again on every connect().
			connectRequest = createJSONGETRequest("/version", null, this);
		}

		@Override
		public void start() {
			queueRequest(connectRequest);
		}

		@Override
		public void idle() {

		}

		@Override
		public void onResponse(JSONObject response, RaveException error) {
			// Any successful /version reply starts polling; an error response leaves the client in
			// this state with no retry.
			if (response != null) {
				String serverVersion = response.optString("scene-server-version");
				startResourcePolling();
			}
		}
	}

}
