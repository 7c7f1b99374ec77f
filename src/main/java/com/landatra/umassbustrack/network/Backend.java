/*
 * Sends one HTTP POST to a URL and hands the response text back to a BackendDelegate. Callers pass
 * a map of parameters, which by default is merged with device and app parameters and encoded into
 * the URL query. The request then runs through this AsyncTask: doInBackground reads the body as
 * UTF-8 text, and onPostExecute reports success with that text or failure when it is null. Android
 * lets an AsyncTask execute only once, so each Backend instance serves a single request. The
 * device ID is cached in a static field shared by all instances and stored in SharedPreferences so
 * it survives restarts.
 */
package com.landatra.umassbustrack.network;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.landatra.umassbustrack.system.App;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

public class Backend extends AsyncTask<String, Integer, String> {


    private final String TAG = "Backend";


    //
    // Delegates
    //
    public BackendDelegate delegate = null;


    //
    // Data
    //
    public HashMap<String, Object> userData = null;
    public String tag = null;
    /**
     * Holds the URL last passed to requestURL, query string included, so a delegate can read it
     * from the Backend it receives.
     */
    public String url = null;

    //
    // Users
    //
    private App app = null;

    // Unique ID
    private static final String PREF_UNIQUE_ID = "PREF_UNIQUE_ID";
    /**
     * Filled lazily by getUniqueID and then reused by every Backend instance for the life of the
     * process.
     */
    private static String uniqueID = null;


    // Constructor
    public Backend (BackendDelegate delegate) {
        app = App.getInstance();
        this.delegate = delegate;
        userData = new HashMap<String, Object>();
    }


    public void requestServerWithParams (HashMap<String, String> params) {
        String serverURL = app.getServerURL();
        Log.d(TAG, "ServerURL: " + serverURL);

        requestURLWithParams (serverURL, params);
    }


    public void requestURLWithParams (String url, HashMap<String, String> params) {
        this.requestURLWithParams(url, params, true);
    }


    public void requestURLWithParams (String url, HashMap<String, String> params, boolean useGeneralParams) {

        // The caller's map is changed in place: general parameters are added to it, and they
        // replace any caller value under the same key. A null map is replaced by the general
        // parameters alone.
        if (useGeneralParams == true) {
            if (params != null) {
                params.putAll(this.generalParams());
            }
            else {
                params = this.generalParams();
            }
        }

        try {
            String urlParams = "";
            // Every pair is prefixed with '&', so the query starts "?&". For example, {"stop": "a
            // b"} gives url + "?&stop=a+b". Pairs come out in HashMap iteration order, not
            // insertion order.
            for (String key : params.keySet()) {
                String value = params.get(key);
                urlParams += "&" + URLEncoder.encode(key, "UTF-8") + "=" + URLEncoder.encode(value, "UTF-8");
            }

            String finalURL = url + "?" + urlParams;
            Log.d(TAG, "FinalURL: " + finalURL);
            this.requestURL(finalURL);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }


    public void requestURL (String url) {
        this.url = url;
        Log.d(TAG, "load URL: " + this.url);
        // A second execute on the same instance throws IllegalStateException, so reuse means
        // creating a new Backend.
        this.execute(this.url);
    }


    @SuppressLint("NewApi")
    private HashMap<String, String> generalParams() {

        // The parameters are rebuilt on each call. The "" + prefix turns every value into a
        // String, so a null Build field becomes "null".
        String deviceID = this.getUniqueID();

        HashMap<String, String> params = new HashMap<String, String> ();
        params.put("platform", "android");
        params.put("appversion", "" + app.getAppVersion());
        params.put("deviceid", "" + deviceID);

        params.put("androidsdk", "" + android.os.Build.VERSION.SDK_INT);
        params.put("systemversion", "" + android.os.Build.VERSION.RELEASE);
        params.put("androidbrand", "" + android.os.Build.BRAND);
        params.put("androiddevice", "" + android.os.Build.DEVICE);
        params.put("androiddisplay", "" + android.os.Build.DISPLAY);
        params.put("androidfingerprint", "" + android.os.Build.FINGERPRINT);
        params.put("androidhardware", "" + android.os.Build.HARDWARE);
        params.put("androidhost", "" + android.os.Build.HOST);
        // Build.SERIAL only exists above Froyo, which is why this check and the NewApi lint
        // suppression are needed.
        if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.FROYO) {
            params.put("androidserial", android.os.Build.SERIAL);
        }
        params.put("androidmanufacturer", "" + android.os.Build.MANUFACTURER);
        params.put("manufacturer", "" + android.os.Build.MANUFACTURER); // Same value as above under a second key
        params.put("androidmodel", "" + android.os.Build.MODEL);
        params.put("devicemodel", "" + android.os.Build.MODEL); // Same value as above under a second key
        params.put("androidproduct", "" + android.os.Build.PRODUCT);

        return params;
    }



    // Return a unique ID for this user
    public synchronized String getUniqueID() {

        Context context = app.getContext();

        // The first call reads SharedPreferences and, when no ID is stored, saves a new random
        // UUID there. Later calls return the cached static value without any disk access.
        if (uniqueID == null) {
            SharedPreferences uniqueIDprefs = context.getSharedPreferences(
                    PREF_UNIQUE_ID, Context.MODE_PRIVATE);
            uniqueID = uniqueIDprefs.getString(PREF_UNIQUE_ID, null);
            if (uniqueID == null) {
                uniqueID = UUID.randomUUID().toString();
                SharedPreferences.Editor editor = uniqueIDprefs.edit();
                editor.putString(PREF_UNIQUE_ID, uniqueID);
                // commit writes to disk before returning, so the new ID is persisted by the time
                // it is used in a request.
                editor.commit();
            }
        }

        return uniqueID;
    }


    @Override
    protected void onProgressUpdate(Integer...values) {
        // update the user interface
        if (delegate != null) {
            // Only the first progress value is passed on.
            delegate.backendIsProcessing(this, values[0]);
        }
    }


    @Override
    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        Log.d(TAG, "PostExecute: " + result);

        // A null result means doInBackground caught an exception. Any body counts as success, even
        // an empty one, which arrives as "".
        if (result != null) {
            if (delegate != null) {
                delegate.backendDidFinish(this, result);
            }
        }
        else {
            if (delegate != null) {
                delegate.backendDidFail(this);
            }
        }
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        Log.d(TAG, "PreExecute");
        if (delegate != null) {
            delegate.backendWillStart(this);
        }
    }



    @Override
    protected String doInBackground(String... url) {

        // Prepare the response
        String answer = null;

        DefaultHttpClient httpClient = new DefaultHttpClient();
        // The POST carries no body, so all parameters travel in the URL query built by
        // requestURLWithParams.
        HttpPost httpPost = new HttpPost(url[0]);


        try
        {

            // Obtain a response, then an entity, then a content stream
            HttpResponse httpResponse = httpClient.execute(httpPost);
            HttpEntity httpEntity = httpResponse.getEntity();
            InputStream is = httpEntity.getContent();

            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null)
            {
                // readLine strips line terminators, and this puts back "\n". For example, "a\r\nb"
                // becomes "a\nb\n".
                sb.append(line + "\n");
            }
            is.close();

            answer = sb.toString();
        }
        catch (ClientProtocolException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }


        return answer;
    }

}
