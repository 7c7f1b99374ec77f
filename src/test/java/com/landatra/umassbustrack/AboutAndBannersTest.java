/*
 * Exercises, under Robolectric, the update banner, the About screen, the web page screen, the
 * store link and the sponsor banners, together with the version comparison, sponsorship parsing
 * and impression counting behind them. Each test starts from a reset App singleton with the test
 * server up, and ends by clearing any settings it served so that tests share no state. Waits on
 * network answers go through idleUntil with a 10-second limit. The first started activity of a new
 * MainActivity is often drained first, because the first start asks for a schedule update.
 */
package com.landatra.umassbustrack;

import static com.landatra.umassbustrack.TestSupport.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.landatra.umassbustrack.activities.AboutActivity;
import com.landatra.umassbustrack.activities.AdActivity;
import com.landatra.umassbustrack.activities.MainActivity;
import com.landatra.umassbustrack.activities.PDFActivity;
import com.landatra.umassbustrack.activities.WebActivity;
import com.landatra.umassbustrack.ads.GGSponsorship;
import com.landatra.umassbustrack.ads.GGSponsorshipAd;
import com.landatra.umassbustrack.network.Backend;
import com.landatra.umassbustrack.network.GGSponsorshipBackend;
import com.landatra.umassbustrack.network.GGSponsorshipBackendDelegate;
import com.landatra.umassbustrack.system.App;
import com.landatra.umassbustrack.tools.GGTimer;
import com.landatra.umassbustrack.tools.Version;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AboutAndBannersTest {

    @Before
    public void setUp() throws Exception {
        // Every test gets a fresh App, and the server must be running before any screen starts
        // loading.
        TestSupport.resetApp();
        TestSupport.ensureServer();
    }

    @After
    public void tearDown() throws Exception {
        // Settings served for this test are cleared so the next test's server answers do not
        // include them.
        TestSupport.clearSettings();
        TestSupport.resetApp();
    }

    @Test
    public void newerAppVersionShowsTheBannerWhichOpensTheStore() throws Exception {
        // Serves version 1.0.10, newer than the installed 1.0.8 the About test checks, with an SDK
        // requirement of 14.
        TestSupport.settings("{\"appVersion\": \"1.0.10\", \"appSDK\": 14}");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View banner = main.findViewById(R.id.app_update_notification);
        idleUntil("the app update banner", 10000, () -> banner.getVisibility() == View.VISIBLE);

        // Drains the schedule-update request from the first start, so the next started activity
        // read below is the store page.
        shadowOf(main).getNextStartedActivity();
        main.findViewById(R.id.app_update_button).performClick();
        // Tapping update hides the banner before leaving for the app's store page.
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(Uri.parse("market://details?id=com.landatra.umassbustrack"), shadowOf(main).getNextStartedActivity().getData());
    }

    @Test
    public void updateNeedsANewerVersionAndAFittingSdk() {
        App app = App.getInstance();
        app.setContext(RuntimeEnvironment.getApplication());
        // The comparison is numeric: 10 beats 9 although "10" sorts before "9" as text, missing
        // parts count as zero, and a longer version loses when its first part is smaller.
        assertTrue(new Version("1.0.10").compareTo(new Version("1.0.9")) > 0);
        assertEquals(0, new Version("1.0").compareTo(new Version("1.0.0")));
        assertTrue(new Version("2").compareTo(new Version("1.9.9")) > 0);

        // Against the installed 1.0.8, version 1.0.9 at SDK 14 is an update. The same version is
        // not, a required SDK of 99 rules the update out, and a missing version never counts.
        app.jsonBackendDidFinishDownloadingCurrentAppVersion(null, "1.0.9", 14);
        assertTrue(app.updateAvailable());
        app.jsonBackendDidFinishDownloadingCurrentAppVersion(null, "1.0.8", 14);
        assertFalse(app.updateAvailable());
        app.jsonBackendDidFinishDownloadingCurrentAppVersion(null, "1.0.9", 99);
        assertFalse(app.updateAvailable());
        app.jsonBackendDidFinishDownloadingCurrentAppVersion(null, null, 14);
        assertFalse(app.updateAvailable());
    }

    @Test
    public void aboutShowsVersionCopyrightAndOpensItsLinks() throws Exception {
        App.getInstance().setContext(RuntimeEnvironment.getApplication());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // The title carries the installed version name.
        assertEquals("About 1.0.8", about.getTitle().toString());
        String description = ((TextView) about.findViewById(R.id.aboutDescription)).getText().toString();
        assertTrue(description.endsWith("Alex Maker\nAll rights reserved."));

        about.findViewById(R.id.twitterWebsite).performClick();
        // The link opens an in-app WebActivity whose title extra is the same handle shown as the
        // link text.
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals("http://mobile.twitter.com/alexmaker", web.getStringExtra("url"));
        assertEquals("@alexmaker", web.getStringExtra("title"));
        assertEquals("@alexmaker", ((TextView) about.findViewById(R.id.twitterWebsite)).getText().toString());
    }

    @Test
    public void newsItemsOpenTitledWebPagesThatUpCloses() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Drains the schedule-update request before the news item is chosen from the options menu.
        shadowOf(main).getNextStartedActivity();
        TestSupport.optionsMenu(main).performIdentifierAction(R.id.transit_news, 0);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(WebActivity.class.getName(), intent.getComponent().getClassName());

        // The menu's intent is handed to WebActivity unchanged, so this checks the extras the menu
        // supplies.
        WebActivity web = Robolectric.buildActivity(WebActivity.class, intent).setup().get();
        assertEquals("UMass Transit News", web.getTitle().toString());
        // WebActivity sets the WebView itself as its content, so the view is the only child of the
        // content frame.
        WebView page = (WebView) ((android.view.ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("http://www.mobile.twitter.com/umasstransit", shadowOf(page).getLastLoadedUrl());
        web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(web.isFinishing());
    }

    @Test
    public void rateThisAppFallsBackToTheWebStore() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity();
        // With checking on, starting an intent that no activity can handle throws. The store-app
        // link therefore fails, and the app has to fall back.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=com.landatra.umassbustrack"));
        // A browser activity with an http view filter gives the web store address something to
        // resolve to.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addActivityIfNotPresent(new ComponentName("com.example.browser", "Browser"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addIntentFilterForActivity(new ComponentName("com.example.browser", "Browser"), filter());

        TestSupport.optionsMenu(main).performIdentifierAction(R.id.rate_this_app, 0);
        assertEquals(web.getData(), shadowOf(main).getNextStartedActivity().getData());
    }

    /**
     * Matches plain http view intents, the kind the fallback sends.
     */
    private static android.content.IntentFilter filter() {
        android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        return filter;
    }

    @Test
    public void sponsorBannerReplacesAdMobRotatesAndOpensTheAd() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).getNextStartedActivity();
        View adMob = main.findViewById(R.id.adView);
        View sponsor = main.findViewById(R.id.ggAdView);
        WebView banner = main.findViewById(R.id.adWebview);
        // Waits until the first sponsor banner page has been requested and the AdMob view is
        // hidden; the sponsor view is still hidden at that point.
        idleUntil("the first banner", 10000, () -> shadowOf(banner).getLastLoadedUrl() != null && adMob.getVisibility() == View.GONE);
        assertEquals("http://bustrack.example/website/ads/11/banner.html", shadowOf(banner).getLastLoadedUrl());
        assertEquals(View.GONE, sponsor.getVisibility());

        // Finishing the page load is what reveals the sponsor view, after which GGActivity's AdMob
        // view field is null.
        shadowOf(banner).getWebViewClient().onPageFinished(banner, shadowOf(banner).getLastLoadedUrl());
        assertEquals(View.VISIBLE, sponsor.getVisibility());
        assertNull(TestSupport.field(main, com.landatra.umassbustrack.activities.GGActivity.class, "adView"));

        GGSponsorshipAd first = App.getInstance().currentSponsorship.currentSponsorshipAds().get(0);
        // Firing the first ad's timer rotates the banner to ad 12.
        first.timerDidFire();
        assertEquals("http://bustrack.example/website/ads/12/banner.html", shadowOf(banner).getLastLoadedUrl());
        // Only the shown ad keeps its impression timer.
        assertFalse(timer(first).isTimerRunning());
        assertTrue(timer(App.getInstance().currentSponsorship.currentSponsorshipAds().get(1)).isTimerRunning());
        // The first ad's impressions drop to zero once the server confirms them.
        idleUntil("the confirmed impression", 10000, () -> impressions(first) == 0);

        // The overlay opens the ad screen for the ad now shown, which is 12.
        main.findViewById(R.id.overlayButton).performClick();
        Intent ad = shadowOf(main).getNextStartedActivity();
        assertEquals(AdActivity.class.getName(), ad.getComponent().getClassName());
        assertEquals(12, ad.getIntExtra("sponsorshipAdID", 0));

        AdActivity page = Robolectric.buildActivity(AdActivity.class, ad).setup().get();
        WebView web = page.findViewById(R.id.webView);
        assertEquals("http://bustrack.example/website/ads/12/ad.html", shadowOf(web).getLastLoadedUrl());
        // In the ad screen, the overlay loads the sponsor's website. Back returns to the ad page
        // instead of closing the screen, and only Up finishes it.
        page.findViewById(R.id.overlayButton).performClick();
        assertEquals("http://www.pioneer-books.example", shadowOf(web).getLastLoadedUrl());
        page.onBackPressed();
        assertEquals("http://bustrack.example/website/ads/12/ad.html", shadowOf(web).getLastLoadedUrl());
        assertFalse(page.isFinishing());
        MenuItem up = new RoboMenuItem(android.R.id.home);
        page.onOptionsItemSelected(up);
        assertTrue(page.isFinishing());
    }

    @Test
    public void withoutSponsorshipTheBannerStaysHiddenAndPdfScreenOpens() throws Exception {
        TestSupport.settings("{\"sponsorship\": null}");
        App.getInstance().setContext(RuntimeEnvironment.getApplication());
        // The PDF screen hides its AdMob banner once the banner comes back empty.
        PDFActivity pdf = Robolectric.buildActivity(PDFActivity.class).setup().get();
        View adMob = pdf.findViewById(R.id.adView);
        idleUntil("the empty AdMob banner to hide", 10000, () -> adMob.getVisibility() == View.GONE);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        WebView banner = main.findViewById(R.id.adWebview);
        // Reads the pending requests of the sponsor view's backend through reflection; an empty
        // list means the sponsorship answer has been handled.
        Object backend = TestSupport.field(main.findViewById(R.id.ggAdView), com.landatra.umassbustrack.ads.GGSponsorshipAdView.class, "backend");
        List<?> requests = (List<?>) TestSupport.field(backend, GGSponsorshipBackend.class, "backends");
        idleUntil("the sponsorship answer", 10000, requests::isEmpty);
        // No banner page is ever loaded, and the sponsor view stays gone.
        assertNull(shadowOf(banner).getLastLoadedUrl());
        assertEquals(View.GONE, main.findViewById(R.id.ggAdView).getVisibility());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void sponsorshipParsingKeepsUndatedAdsAndReadsNullAsNone() throws Exception {
        App.getInstance().setContext(RuntimeEnvironment.getApplication());
        List<GGSponsorship> loaded = new ArrayList<>();
        GGSponsorshipBackend backend = new GGSponsorshipBackend(new GGSponsorshipBackendDelegate() {
            public void sponsorshipBackendDidLoadCurrentSponsorship(GGSponsorshipBackend b, GGSponsorship s) { loaded.add(s); }
            public void sponsorshipBackendDidFailToSendImpressions(GGSponsorshipBackend b, GGSponsorshipAd a, int c) {}
            public void sponsorshipBackendDidSendImpressions(GGSponsorshipBackend b, GGSponsorshipAd a, int c) {}
            public void sponsorshipBackendDidFailToSendClick(GGSponsorshipBackend b, GGSponsorshipAd a) {}
            public void sponsorshipBackendDidSendClick(GGSponsorshipBackend b, GGSponsorshipAd a) {}
        });
        backend.loadCurrentSponsorship();
        // A click sent while the load is pending leaves the load its own answer.
        backend.sendClick(null);
        // The first pending backend is the load. Its answer is fed twice below, once with a
        // sponsorship and once with null.
        Backend load = ((List<Backend>) TestSupport.field(backend, GGSponsorshipBackend.class, "backends")).get(0);
        // Each ad gets its ID and its from and until values filled in; the nested ad object holds
        // fixed fields.
        String ad = "{\"sponsorAdID\": %d, \"adURL\": \"a\", \"bannerURL\": \"b\", \"websiteURL\": \"w\", \"from\": %s, \"until\": %s,"
                + " \"ad\": {\"adID\": 1, \"title\": \"\", \"subtitle\": \"\", \"description\": \"\", \"created\": \"\"}}";
        // Ad 1 has no dates, ad 2 has a window that ended in the past, and ad 3 has a start but no
        // end.
        backend.backendDidFinish(load, "{\"json\": {\"sponsorship\": {\"sponsorshipID\": 4,"
                + " \"from\": \"2024-01-01 00:00:00\", \"until\": \"2030-01-01 00:00:00\", \"ads\": ["
                + String.format(ad, 1, "null", "null") + ","
                + String.format(ad, 2, "\"2020-01-01 00:00:00\"", "\"2021-01-01 00:00:00\"") + ","
                + String.format(ad, 3, "\"2020-01-01 00:00:00\"", "null") + "]}}}");
        // A null sponsorship still reaches the delegate, as null.
        backend.backendDidFinish(load, "{\"json\": {\"sponsorship\": null}}");

        assertEquals(2, loaded.size());
        // The first answer keeps all three ads, though only some are live.
        assertEquals(3, loaded.get(0).adCount());
        List<GGSponsorshipAd> live = loaded.get(0).currentSponsorshipAds();
        // An ad with one of its dates missing gets neither, so it is live like an undated one.
        assertEquals(2, live.size());
        // Ads 1 and 3 are live, in their given order; ad 2's window is over.
        assertEquals(1, live.get(0).sponsorshipAdID);
        assertEquals(3, live.get(1).sponsorshipAdID);
        assertNull(live.get(1).beginDate);
        assertNull(loaded.get(1));
    }

    @Test
    public void adsAreLiveInTheirDatesAndCountOnlyUnconfirmedImpressions() throws Exception {
        App.getInstance().setContext(RuntimeEnvironment.getApplication());
        // The sponsorship spans all representable time, so only each ad's own dates matter.
        GGSponsorship sponsorship = new GGSponsorship(1, new Date(0), new Date(Long.MAX_VALUE));
        long now = new Date().getTime();
        assertTrue(new GGSponsorshipAd(1, 1, new Date(now - 1000), new Date(now + 100000), "", "", "", sponsorship).isLive());
        assertFalse(new GGSponsorshipAd(2, 2, new Date(now - 2000), new Date(now - 1000), "", "", "", sponsorship).isLive());
        // Built directly, an ad with a start and no end is not live.
        assertFalse(new GGSponsorshipAd(3, 3, new Date(now - 1000), null, "", "", "", sponsorship).isLive());

        GGSponsorshipAd ad = new GGSponsorshipAd(4, 4, null, null, "", "", "", sponsorship);
        ad.increaseImpression();
        ad.increaseImpression();
        ad.increaseImpression();
        // A failed send leaves all three impressions counted.
        ad.sponsorshipBackendDidFailToSendImpressions(null, ad, 3);
        assertEquals(3, impressions(ad));
        // Each confirmed send subtracts the number sent: 3 - 2 leaves 1, and 1 - 5 stops at 0.
        ad.sponsorshipBackendDidSendImpressions(null, ad, 2);
        assertEquals(1, impressions(ad));
        ad.sponsorshipBackendDidSendImpressions(null, ad, 5);
        assertEquals(0, impressions(ad));
    }

    /**
     * Reads the ad's private timer through reflection.
     */
    private static GGTimer timer(GGSponsorshipAd ad) throws Exception {
        return (GGTimer) TestSupport.field(ad, GGSponsorshipAd.class, "timer");
    }

    /**
     * Turns a reflection failure into an AssertionError, so callers, including an idleUntil
     * condition, need not handle a checked exception.
     */
    private static int impressions(GGSponsorshipAd ad) {
        try {
            return (Integer) TestSupport.field(ad, GGSponsorshipAd.class, "impressions");
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
