/*
 * Keeps a local SAKit core asset bundle current by downloading a zip from the server and unpacking
 * it into a base directory. prepareSAKit records the combo id, base URL, directory and listener,
 * then updateSAResources reads the installed version from the manifest and builds a request URL
 * from it. A background BundleRequest downloads and unzips the bundle and reports percent progress
 * to the script layer. onResult then clears the in-flight flag and notifies the listener. One
 * shared instance holds this state, and a static lock flag can skip the network step entirely.
 */
package com.taldevik.acecasino.cocos;

import android.os.AsyncTask;

import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.Main;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONException;
import org.json.JSONObject;

public class SAKitBundleDownloader {

    //Private Constants
    private static final String LOG_TAG = "SAKit Bundle";
    /**
     * Path segment that getAssetBundleURL places between the base URL and the installed bundle
     * version.
     */
    private static final String GET_ASSET_BUNDLE_URL = "assets/getLatestSAKitCoreBundle/";
    /**
     * Read from the base directory both before a request and again after unzipping; its "bundle"
     * field names the installed version.
     */
    private static final String SAKITCORE_MANIFEST = "SAKitCore.manifest";
    /**
     * Fixed name, so each download overwrites the previously downloaded zip.
     */
    private static final String SAKITCORE_BUNDLE = "SAKitCore.assetbundle";  //name of file AFTER it is dl'ed

    /**
     * Created on the first instance() call, with no synchronization around the null check.
     */
    private static SAKitBundleDownloader sInstance = null;

    /**
     * When true, updateSAResources reports success with didUpdate false and makes no network
     * request.
     */
    public static boolean sLockBundle = false;

    /**
     * Both flags start false, so a request that fails before setting them reports failure with no
     * update.
     */
    public class BundleRequestResults {
        boolean success;
        boolean didUpdate;

        BundleRequestResults() {
            success = false;
            didUpdate = false;
        }
    }


    /**
     * Replaced on each accepted prepareSAKit call and never cleared after it is notified.
     */
    private OnSAKitReadyListener mReadyListener = null;
    private boolean mSAKitReady = false;
    /**
     * Prevents overlapping requests: set in prepareSAKit and cleared only in onResult.
     */
    private boolean mIsRequesting = false;

    private String mBaseFileDirectory;
    private String mBaseUrl;
    private String mComboID;
    private String mAssetBundleUrl;

    public static SAKitBundleDownloader instance() {
        if (sInstance == null) {
            sInstance = new SAKitBundleDownloader();
        }
        return sInstance;
    }

    public static void lockBundle(boolean enabled) {
        SAKitBundleDownloader.sLockBundle = enabled;
    }

    //May not be synchronous
    public void prepareSAKit(String comboID, String baseUrl, String baseFileDirectory, OnSAKitReadyListener readyListener) {
        // Calls made while a request is in flight are dropped entirely, including their listener,
        // so only the first caller's listener is notified.
        if (!mIsRequesting) {
            mSAKitReady = false;
            mIsRequesting = true;

            mBaseFileDirectory = baseFileDirectory;
            mBaseUrl = baseUrl;
            mComboID = comboID;

            mReadyListener = readyListener;

            // The manifest read happens here, on the caller's thread, before any background work
            // starts.
            updateSAResources();
        }
    }

    /**
     * E.g. base "B", version "abc" and combo "c1" give "B/assets/getLatestSAKitCoreBundle/abc/c1";
     * when no bundle is installed, the version segment is the text "null".
     */
    public String getAssetBundleURL(String bundleVersion) {
        StringBuilder builder = new StringBuilder();
        builder.append(this.mBaseUrl)
                .append("/")
                .append(GET_ASSET_BUNDLE_URL)
                .append(bundleVersion)
                .append("/")
                .append(mComboID);

        return builder.toString();
    }

    public void updateSAResources() {
        // The literal text "null" stands for no installed bundle and is sent in the URL as the
        // version.
        String curBundle = "null";

        JSONObject manifestData = getManifestData();
        if (manifestData != null) {
            curBundle = manifestData.optString("bundle", "null");
        }

        DbgUtils.logf("%s: Had current bundle version %s", LOG_TAG, curBundle);

        // The locked path calls onResult at once on the caller's thread. The unlocked path reports
        // later, through the AsyncTask's onPostExecute.
        if (this.sLockBundle) {
            BundleRequestResults results = new BundleRequestResults();
            results.didUpdate = false;
            results.success = true;
            this.onResult(results);
        } else {
            this.mAssetBundleUrl = this.getAssetBundleURL(curBundle);

            DbgUtils.logf("%s: Requesting new bundle with url %s", LOG_TAG, this.mAssetBundleUrl);

            BundleRequest bundleJS = new BundleRequest(this.mAssetBundleUrl);
            // AsyncTask.execute runs doInBackground on a worker thread and then onPostExecute on
            // the main thread.
            bundleJS.execute();
        }
    }

    private JSONObject getManifestData() {
        //Load the manifest file as JSON, null if missing or unreadable
        JSONObject manifestJSON = null;

        // A missing file means no installed bundle and returns null without logging; read and
        // parse errors are logged and also return null.
        String manifestFilePath = mBaseFileDirectory + "/" + SAKITCORE_MANIFEST;

        BufferedReader reader = null;

        try {
            StringBuffer fileContents = new StringBuffer();
            // Lines are joined without separators, which JSON tolerates because newlines between
            // tokens are only whitespace.
            reader = new BufferedReader(new FileReader(manifestFilePath));
            String text = null;

            while ( (text = reader.readLine()) != null) {
                fileContents.append(text);
            }

            manifestJSON = new JSONObject(fileContents.toString());
        }
        catch(FileNotFoundException ex) {
            //do nothing
        }
        catch(IOException io) {
            DbgUtils.logf("FAILED to read local version for bundle manifest %s: %s", manifestFilePath, io.toString());
        }
        catch(JSONException json) {
            DbgUtils.logf("FAILED to read json for bundle manifest %s: %s", manifestFilePath, json.toString());
        }
        finally {
            //Free up the reader
            if(reader != null) {
                try {
                    reader.close();
                }
                catch(Exception e) {}
            }
        }

        return manifestJSON;
    }

    /**
     * Clearing mIsRequesting here is what lets a later prepareSAKit start a new request; the
     * listener receives both flags from results.
     */
    protected void onResult(BundleRequestResults results) {
        mSAKitReady = results.success;
        mIsRequesting = false;

        if (mReadyListener != null) {
            mReadyListener.onSAKitReady(results.success, results.didUpdate);
            DbgUtils.logf("%s: SAKitReady callback made", LOG_TAG);
        }
    }

    private class BundleRequest extends AsyncTask<Void, Integer, BundleRequestResults> {

        /**
         * Drained front-first by doInBackground; only the constructor adds to it, so exactly one
         * URL is fetched per request.
         */
        private ArrayList<String> mUrlQueue;

        public BundleRequest (String url) {
            mUrlQueue = new ArrayList<>();

            mUrlQueue.add(url);
        }

        @Override
        public BundleRequestResults doInBackground(Void... unused) {
            BundleRequestResults results = new BundleRequestResults();

            //Bundle URL request
            HttpParams my_httpParams = new BasicHttpParams();
            // 10000 ms connect and read timeouts; a timeout surfaces as an IOException, which ends
            // the loop with success false.
            HttpConnectionParams.setConnectionTimeout(my_httpParams, 10000);
            HttpConnectionParams.setSoTimeout(my_httpParams, 10000);

            HttpClient httpclient = new DefaultHttpClient(my_httpParams);

            while (!mUrlQueue.isEmpty()) {
                String url = mUrlQueue.remove(0); //POPFRONT!!!

                InputStream is = null;

                try {
                    //Gotta make a get request
                    HttpGet httpget = new HttpGet(url);
                    HttpResponse res = httpclient.execute(httpget);

                    //Entity time!
                    int resCode = res.getStatusLine().getStatusCode();
                    // A non-200 code is only logged here. Codes below 400 that have a body still
                    // go on to the content-type check.
                    if(HttpStatus.SC_OK != resCode) {
                        DbgUtils.logf("non-200 response code for %s: %d", url.toString(), resCode);
                    }

                    HttpEntity resEntity = res.getEntity();

                    // Any status of 400 or more, or a missing body, leaves success false without
                    // throwing.
                    if (resEntity == null || resCode >= 400) {
                        DbgUtils.logf("%s: FAILED asset bundle request to %s: no content", LOG_TAG, url);
                    }
                    else {
                        is = resEntity.getContent();

                        Header contentTypeHeader = res.getFirstHeader("Content-Type");
                        String contentType = "";
                        if (contentTypeHeader != null) {
                            contentType = contentTypeHeader.getValue();
                        }

                        // Only an exact "text/html" content type counts as "up to date". Any other
                        // value, including one with a charset suffix or an empty one, is treated
                        // as a zip and written to disk.
                        if (!contentType.equals("text/html")) {  //go and download remote assets
                            //Download the zip file
                            results.didUpdate = true;

                            String zipName = mBaseFileDirectory + "/" + SAKITCORE_BUNDLE;

                            // Passing the declared length lets writeToFile publish percent
                            // progress; an unknown length (negative) turns progress off.
                            writeToFile(is, zipName, resEntity.getContentLength());

                            //Unzip this file --> throws IOException
                            unzipFile(zipName);

                            // Reached only after both the write and the unzip finish. An
                            // IOException from either jumps to the catch, leaving success false
                            // while didUpdate is already true.
                            results.success = true;

                            //log new version
                            try {
                                // If the zip held no readable manifest, getManifestData returns
                                // null and optString throws. The catch only logs that, and success
                                // is unaffected.
                                JSONObject manifestData = getManifestData();
                                String newBundle = manifestData.optString("bundle", "<not found>");
                                DbgUtils.logf("%s: Got new bundle version %s", LOG_TAG, newBundle);
                            } catch (Exception e) {
                                DbgUtils.logf("%s: Failed to read hg revision of new bundle", LOG_TAG);
                            }
                        }
                        else {
                            DbgUtils.logf("%s: Bundle is up to date %s", LOG_TAG, url);
                            results.success = true;
                        }
                    }
                }
                catch (IOException jse) {
                    DbgUtils.logf("%s: FAILED asset bundle request to %s: %s", LOG_TAG, url, jse.toString());
                    // Leaving the loop on the first I/O failure; the client is still shut down
                    // below.
                    break;
                }
                finally{
                    //Release the is content
                    if(is != null) {
                        try {
                            is.close();
                        }
                        catch(Exception e) {}
                    }
                }
            }
            // Runs after the loop in both the success and the I/O failure cases, releasing the
            // client's connections.
            httpclient.getConnectionManager().shutdown();

            return results;
        }

        @Override
        protected void onProgressUpdate (Integer... progress) {
            // Runs on the main thread; progress[0] is a 0 to 100 percent value written into the
            // script call.
            Main.callJS ("SAKitUtil.getInstance().updateSAKitProgress(%s)", progress[0]);
        }

        @Override
        protected void onPostExecute (BundleRequestResults results) {
            //received data
            onResult(results);
        }

        /**
         * Reads the stream line by line, putting back a newline after each line, and parses the
         * whole text as one JSON object.
         */
        private JSONObject readJSONResponse(InputStream is) throws IOException, JSONException {
            BufferedReader reader = new BufferedReader(new InputStreamReader(is));

            StringBuilder builder = new StringBuilder();
            String str = null;
            while ( (str = reader.readLine()) != null ) {
                builder.append(str);
                builder.append("\n");
            }

            JSONObject responseObj = new JSONObject(builder.toString());

            return responseObj;
        }

        /**
         * Extracts every file entry into the base directory, keeping each entry's relative path.
         */
        private void unzipFile(String zipName) throws IOException {
            ZipFile zf = null;

            try {
                //Open the zip file
                zf = new ZipFile(zipName);

                Enumeration<? extends ZipEntry> zes = zf.entries();
                while (zes.hasMoreElements()) {
                    ZipEntry ze = zes.nextElement();
                    String zeName = ze.getName();

                    // E.g. entry "img/a.png" maps to base directory/img/a.png.
                    File unzipFile = new File(mBaseFileDirectory, zeName);
                    // An entry must stay inside the bundle folder, as in Main's readZIP.
                    if (!unzipFile.getCanonicalPath().startsWith(new File(mBaseFileDirectory).getCanonicalPath() + File.separator)) {
                        // Throwing stops the whole unzip; files extracted before this entry stay
                        // on disk, and the IOException marks the request as failed.
                        throw new IOException("Zip entry outside the bundle folder: " + zeName);
                    }
                    if (!ze.isDirectory()) {
                        // Parent folders are created for each file because a zip need not list
                        // directory entries, or may list them after their files.
                        unzipFile.getParentFile().mkdirs();

                        String out = unzipFile.getPath();

                        // A length of 0 turns off progress, so extracting entries never publishes
                        // percentages.
                        writeToFile(zf.getInputStream(ze), out, 0);
                    }
                }
            }
            finally {
                if(zf != null) {
                    try {
                        zf.close();
                    }
                    catch(Exception e) {}
                }
            }
        }

        /**
         * Copies the stream in 4096-byte chunks. A contentLength above 0 turns on progress, e.g.
         * 8192 of 16384 bytes read publishes 50.
         */
        private void writeToFile(InputStream is, String outPath, long contentLength) throws IOException {

            InputStream input = new BufferedInputStream(is);
            OutputStream output = new FileOutputStream(new File(outPath));

            byte data[] = new byte[4096];
            long total = 0;
            int count;
            int progress = 0;

            try {
                while ((count = input.read(data)) != -1) {

                    if (contentLength > 0) {
                        total += count;

                        // publishing the progress....
                        progress = (int)( (total*100) / contentLength);

                        // Publishes once per chunk read, so the script side can receive many
                        // updates that repeat the same percent.
                        this.publishProgress(progress);
                    }

                    //Write to buffer
                    output.write(data, 0, count);
                }

                //Flush the buffered output
                output.flush();
            }
            finally {
                //Close the streams, whether or not the copy failed
                output.close();
                // input wraps the stream passed in, so closing input also closes that stream.
                input.close();
            }
        }
    }
}
