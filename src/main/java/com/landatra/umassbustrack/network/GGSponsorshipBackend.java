/*
 * Talks to the sponsorship web backend. loadCurrentSponsorship, sendImpressions and sendClick each
 * build a parameter map and create a Backend with this object as its delegate. Each tags that
 * Backend's userData with the task and any ad or count, keeps it in backends and starts the
 * request. The Backend later calls backendDidFinish or backendDidFail, which drop it from the
 * list, read the task back from userData and report to the GGSponsorshipBackendDelegate. A
 * current-sponsorship answer goes through parseSponsorship, which turns the JSON envelope into a
 * GGSponsorship with its GGSponsorshipAd list.
 */
package com.landatra.umassbustrack.network;

import android.util.Log;

import com.landatra.umassbustrack.ads.GGSponsorship;
import com.landatra.umassbustrack.ads.GGSponsorshipAd;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tools.GGDate;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GGSponsorshipBackend implements BackendDelegate{

    private String TAG = "GGSponsorshipBackend";
    /**
     * Every request in this class goes to this one endpoint, and the "api" parameter selects what
     * the server does.
     */
    private String websiteURL = "http://bustrack.example/website/backend.php";

    public static enum GGSponsorshipTask {
        CurrentSponsorship,
        Impressions,
        Click,
        Unknown
    }

    /**
     * May be null; every callback checks it before reporting.
     */
    public GGSponsorshipBackendDelegate delegate;
    /**
     * Holds each Backend from the moment its request starts until its finish or fail callback
     * removes it.
     */
    ArrayList<Backend> backends = new ArrayList<Backend>();
    /**
     * Every request method sets this and stores it on its Backend, so the callbacks branch on the
     * task of the Backend that answers.
     */
    GGSponsorshipTask task;

    public GGSponsorshipBackend(GGSponsorshipBackendDelegate delegate) {
        this.delegate = delegate;
    }

    /**
     * The result comes back through sponsorshipBackendDidLoadCurrentSponsorship, and the
     * sponsorship passed there can be null.
     */
    public void loadCurrentSponsorship() {
        task = GGSponsorshipTask.CurrentSponsorship;
        HashMap<String, String> params = new HashMap<String, String>();

        // In test-ad mode the request names the test API and carries a fixed date as a "date"
        // parameter. Otherwise it sends only the normal API name.
        if (App.showTestAds()) {
            GGDate date = new GGDate();
            date.setTime(5,26,0);
            date.setDate(2014,2,26);
            Log.d(TAG, "Date: " + date.toDateTimeString());
            params.put("date", date.toDateTimeString());

            params.put("api","currentSponsorshipTest");
        } else {
            params.put("api","currentSponsorship");
        }

        Backend backend = new Backend(this);
        // The task is copied onto this Backend because the shared task field is overwritten by the
        // next request before this one answers.
        backend.userData.put("task", task);
        backends.add(backend);
        backend.requestURLWithParams(websiteURL, params, true);
    }

    /**
     * Sends the ad ID and count as strings; for example, ad 12 with 3 impressions sends
     * sponsorAdID=12 and count=3. Both values are also kept in userData so the callbacks can hand
     * the same ad and count back to the delegate.
     */
    public void sendImpressions(GGSponsorshipAd sponsorshipAd, int impressionCount) {
        task = GGSponsorshipTask.Impressions;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("api", "sponsorImp");
        params.put("sponsorAdID", ""+sponsorshipAd.sponsorshipAdID);
        params.put("count", "" + impressionCount);

        Backend backend = new Backend(this);
        backend.userData.put("sponsorshipAd", sponsorshipAd);
        backend.userData.put("impressions", impressionCount);
        backend.userData.put("task", task);
        backends.add(backend);
        backend.requestURLWithParams(websiteURL, params, true);
    }

    /**
     * Only the ad object goes into userData, so a failure can be reported with that ad.
     * backendDidFinish has no Click branch, so a finished click produces no delegate call.
     */
    public void sendClick(GGSponsorshipAd sponsorshipAd) {
        task = GGSponsorshipTask.Click;
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("api","currentSponsorship");
        Backend backend = new Backend(this);
        backend.userData.put("sponsorshipAd", sponsorshipAd);
        backend.userData.put("task", task);
        backends.add(backend);
        backend.requestURLWithParams(websiteURL, params, false);
    }


    @Override
    public void backendWillStart(Backend backend) {

    }

    @Override
    public void backendDidFinish(Backend backend, String response) {
        // Removing the Backend first means it is released even when the response is null and the
        // method returns early.
        backends.remove(backend);
        Log.d(TAG, "Response: " + response);
        // A null response ends here without any delegate call.
        if (response == null)
            return;
        // The task comes from the answering Backend's userData, not from the field, which holds
        // only the most recent request's task. Click and Unknown match no case and fall through
        // silently.
        switch ((GGSponsorshipTask) backend.userData.get("task")) {
            case CurrentSponsorship:
                GGSponsorship sponsorship = parseSponsorship(response);
                if (delegate != null)
                    delegate.sponsorshipBackendDidLoadCurrentSponsorship(this, sponsorship);
                break;
            case Impressions:
                // Both keys are set together by sendImpressions; the check guards the casts below.
                if (backend.userData.containsKey("impressions") && backend.userData.containsKey("sponsorshipAd")) {
                    int impressions = (Integer)backend.userData.get("impressions");
                    GGSponsorshipAd sponsorshipAd = (GGSponsorshipAd)backend.userData.get("sponsorshipAd");
                    if (delegate != null)
                        delegate.sponsorshipBackendDidSendImpressions(this, sponsorshipAd, impressions);
                }
                break;
        }
    }

    @Override
    public void backendIsProcessing(Backend backend, int progress) {

    }

    @Override
    public void backendDidFail(Backend backend) {
        // Only impression and click failures are reported; a failed current-sponsorship load
        // produces no delegate call.
        backends.remove(backend);
        switch ((GGSponsorshipTask) backend.userData.get("task")) {
            case Impressions:
                if (delegate != null && backend.userData.containsKey("impressions") && backend.userData.containsKey("sponsorshipAd")) {
                    int impressions = (Integer)backend.userData.get("impressions");
                    GGSponsorshipAd sponsorshipAd = (GGSponsorshipAd)backend.userData.get("sponsorshipAd");
                    delegate.sponsorshipBackendDidFailToSendImpressions(this, sponsorshipAd, impressions);
                }
                break;
            case Click:
                if (delegate != null && backend.userData.containsKey("sponsorshipAd")) {
                    GGSponsorshipAd sponsorshipAd = (GGSponsorshipAd)backend.userData.get("sponsorshipAd");
                    delegate.sponsorshipBackendDidFailToSendClick(this, sponsorshipAd);
                }
                break;
        }
    }

    /**
     * Expects {"json":{"sponsorship":{"from","until","sponsorshipID","ads":[...]}}}. A
     * JSONException raised after the sponsorship is created is caught below, and the method
     * returns it with only the ads added before the error. An exception raised earlier yields
     * null.
     */
    private GGSponsorship parseSponsorship(String sponsorshipString) {
        GGSponsorship result = null;
        if (sponsorshipString == null)
            return result;

        try {
            JSONObject jsonObject = new JSONObject(sponsorshipString);
            JSONObject _json = jsonObject.getJSONObject("json");

            // A missing key and an explicit JSON null both mean there is no current sponsorship.
            if (!_json.has("sponsorship"))
                return null;

            if (_json.isNull("sponsorship"))
                return null;

            JSONObject json = _json.getJSONObject("sponsorship");

            //Parse main sponsorship information
            String _from = json.getString("from");
            Log.d(TAG, "fromString: " + _from);
            String _until = json.getString("until");
            Log.d(TAG, "untilString: " + _until);
            int _sponsorshipID = json.getInt("sponsorshipID");
            Log.d(TAG, "sponsorshipID: " + _sponsorshipID);


            GGDate from = new GGDate();
            GGDate until = new GGDate();
            // result is assigned only after both dates parse, so a ParseException on either date
            // returns null.
            try {
                from.parseString(_from);
                until.parseString(_until);
                result =  new GGSponsorship(_sponsorshipID, from, until);
            } catch (ParseException e) {
                e.printStackTrace();
                return result;
            }


            //Parse sponsorship ads information
            JSONArray jsonArray = json.getJSONArray("ads");

            // Each element of "ads" becomes one GGSponsorshipAd attached to result.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject sponsorshipAdJSONObject = (JSONObject) jsonArray.get(i);
                int _sponsorAdID = sponsorshipAdJSONObject.getInt("sponsorAdID");
                Log.d(TAG, "sponsorAdID: " + _sponsorAdID);
                String _adURL = sponsorshipAdJSONObject.getString("adURL");
                Log.d(TAG, "adURL: " + _adURL);
                String _bannerURL = sponsorshipAdJSONObject.getString("bannerURL");
                Log.d(TAG, "bannerURL: " + _bannerURL);
                String _websiteURL = sponsorshipAdJSONObject.getString("websiteURL");
                Log.d(TAG, "websiteURL: " + _websiteURL);

                //Ad
                JSONObject _ad = sponsorshipAdJSONObject.getJSONObject("ad");
                // These values are discarded, but getString still throws when a key is missing.
                // That aborts the loop and leaves result holding only the ads added so far.
                _ad.getString("title");
                _ad.getString("subtitle");
                _ad.getString("description");
                _ad.getString("created");
                int _adID = _ad.getInt("adID");
                //end Ad

                String _adFromString = sponsorshipAdJSONObject.getString("from");
                Log.d(TAG, "adFromString: " + _adFromString + " type:" + _adFromString.getClass());
                String _adUntilString = sponsorshipAdJSONObject.getString("until");
                Log.d(TAG, "adUntilString: " + _adUntilString + " type:" + _adUntilString.getClass());

                GGDate _adFrom = null;
                GGDate _adUntil = null;


                // The ad's dates are parsed only when both strings are present and neither is the
                // literal text "null", which is what getString yields for a JSON null. Otherwise
                // the ad gets null for both dates.
                boolean parseDate = true;

                if (_adFromString == null || _adFromString.equals("null"))
                    parseDate = false;
                if (_adUntilString == null || _adUntilString.equals("null"))
                    parseDate = false;

                if (parseDate) {
                    // A ParseException on the until date leaves _adFrom parsed while _adUntil is a
                    // GGDate whose parse failed, and the ad is still created with them.
                    try {
                        _adFrom = new GGDate();
                        _adFrom.parseString(_adFromString);
                        _adUntil = new GGDate();
                        _adUntil.parseString(_adUntilString);
                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                }

                // Each ad keeps a reference to its parent sponsorship as well as being added to
                // it.
                GGSponsorshipAd ad = new GGSponsorshipAd(_sponsorAdID, _adID, _adFrom, _adUntil, _bannerURL, _adURL, _websiteURL, result);
                result.addSponsorshipAd(ad);

            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
        return result;
    }

}
