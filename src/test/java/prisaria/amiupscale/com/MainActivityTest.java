/*
 * Robolectric tests that drive MainActivity through its setup, its WebView settings and its
 * handling of a page's camera and microphone requests. Each test first calls launch, which grants
 * the chosen permissions and then builds the activity into the shared activity field; webView, ask
 * and the other helpers only work after that. ask hands a PageRequest to the WebView's chrome
 * client the way the WebView would, and tests then play Android's answer by calling
 * onRequestPermissionsResult directly. The shadow cookie manager remembers the third-party cookie
 * setting so that it can be asserted.
 */
package prisaria.amiupscale.com;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.RoboCookieManager;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The shadow is installed for every test in the class, so any cookie manager the activity uses
 * keeps the per-WebView third-party setting.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowThirdPartyCookies.class)
public class MainActivityTest {
    /**
     * The activity must load exactly this URL, and its origin is the only one whose requests get
     * granted.
     */
    private static final String START_URL = "https://www.webapp.example";
    /**
     * The activity must ask for these five permissions in this order, and each answer array below
     * matches them index by index.
     */
    private static final String[] ASKED_PERMISSIONS = {
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_FINE_LOCATION
    };
    /**
     * PERMISSION_GRANTED is 0, so a fresh int array reads as every permission granted.
     */
    private static final int[] ALL_GRANTED = new int[ASKED_PERMISSIONS.length];
    /**
     * Index 1 is RECORD_AUDIO, so only the microphone is refused.
     */
    private static final int[] REFUSED = {
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_DENIED,
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED
    };
    /**
     * Only index 4, ACCESS_FINE_LOCATION, is refused.
     */
    private static final int[] LOCATION_REFUSED = {
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_GRANTED,
            PackageManager.PERMISSION_DENIED
    };

    /** Keeps the third-party cookie setting that the host's cookie manager drops. */
    @Implements(RoboCookieManager.class)
    public static class ShadowThirdPartyCookies {
        /**
         * Holds the one WebView that currently accepts third-party cookies, or null when none
         * does.
         */
        private WebView accepted;

        @Implementation
        protected void setAcceptThirdPartyCookies(WebView webView, boolean accept) {
            // Turning acceptance on for a WebView replaces any earlier one, and turning it off
            // clears the setting for whichever WebView held it.
            accepted = accept ? webView : null;
        }

        @Implementation
        protected boolean acceptThirdPartyCookies(WebView webView) {
            return webView == accepted;
        }
    }

    /** A page's permission request, as the WebView hands it to the chrome client. */
    private static class PageRequest extends PermissionRequest {
        private final Uri origin;
        /**
         * Always asks for video capture alone, so a grant is checked by comparing it with this
         * array.
         */
        private final String[] resources = {PermissionRequest.RESOURCE_VIDEO_CAPTURE};
        /**
         * Stays null until grant is called, so a request still waiting reads as null here and
         * false in denied.
         */
        String[] granted;
        boolean denied;

        PageRequest(String origin) {
            // A null origin stays null instead of going through Uri.parse, so a request without an
            // origin can be tested.
            this.origin = origin == null ? null : Uri.parse(origin);
        }

        @Override public Uri getOrigin() { return origin; }
        @Override public String[] getResources() { return resources; }
        @Override public void grant(String[] resources) { granted = resources; }
        @Override public void deny() { denied = true; }
    }

    /**
     * Set by launch; each helper reads it, so none may run before launch.
     */
    private MainActivity activity;

    private void launch(String... granted) {
        // Grants are placed on the application before the activity is built, so the checks made
        // during setup already see them; an empty list grants nothing new.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private WebView webView() {
        return activity.findViewById(R.id.webview);
    }

    private PageRequest ask(String origin) {
        PageRequest request = new PageRequest(origin);
        // Calls the client directly, standing in for the WebView passing on a page's request.
        shadowOf(webView()).getWebChromeClient().onPermissionRequest(request);
        return request;
    }

    /** Launches holding INTERNET and each permission the page needs but the one missing (null: none). */
    private void launchWithout(String missing) {
        // Only the first four are taken, so ACCESS_FINE_LOCATION is never held;
        // launchWithout(null) still leaves location out, yet the own origin is granted.
        for (String permission : Arrays.copyOf(ASKED_PERMISSIONS, 4)) {
            if (!permission.equals(missing)) {
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
            }
        }
        // Grants add up on the application, so INTERNET joins those granted in the loop.
        launch(Manifest.permission.INTERNET);
    }

    private AlertDialog shownDialog() {
        // Fails the test unless a dialog exists and is showing right now.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        return dialog;
    }

    @Test
    public void launcherOpensMainActivityThatLoadsStartUrl() {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("prisaria.amiupscale.com");
        // The launcher entry must point at MainActivity itself.
        assertEquals(MainActivity.class.getName(), launcher.getComponent().getClassName());

        launch(Manifest.permission.INTERNET);
        WebSettings settings = webView().getSettings();
        assertTrue(settings.getJavaScriptEnabled());
        assertTrue(settings.getDomStorageEnabled());
        assertFalse(settings.getMediaPlaybackRequiresUserGesture());
        assertTrue(settings.getAllowFileAccessFromFileURLs());
        assertTrue(settings.getAllowUniversalAccessFromFileURLs());
        assertTrue(CookieManager.getInstance().acceptCookie());
        // Passes only because the shadow kept the setting for this exact WebView.
        assertTrue(CookieManager.getInstance().acceptThirdPartyCookies(webView()));
        assertNotNull(shadowOf(webView()).getWebChromeClient());
        assertEquals(START_URL, shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void withoutInternetItAsksAndLoadsNothing() {
        launch();
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        // Request code 1000 is used for INTERNET alone, and nothing loads until it is held.
        assertEquals(1000, asked.requestCode);
        assertArrayEquals(new String[]{Manifest.permission.INTERNET}, asked.requestedPermissions);
        assertNull(shadowOf(webView()).getLastLoadedUrl());
    }

    @Test
    public void ownOriginIsGrantedWhenEveryPermissionIsHeld() {
        launchWithout(null);
        PageRequest request = ask(START_URL);
        assertArrayEquals(request.getResources(), request.granted);
        // Null shows that no runtime permission was asked for at all.
        assertNull(shadowOf(activity).getLastRequestedPermission());
    }

    @Test
    public void missingPermissionKeepsTheLatestRequestPendingUntilGranted() {
        launchWithout(Manifest.permission.RECORD_AUDIO);
        PageRequest first = ask(START_URL);
        // The second request replaces the first as the pending one, but the first is not denied.
        PageRequest second = ask(START_URL);
        assertFalse(first.denied || second.denied);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1001, asked.requestCode);
        assertArrayEquals(ASKED_PERMISSIONS, asked.requestedPermissions);

        // With everything granted, only the latest pending request is granted; the first stays
        // neither granted nor denied.
        activity.onRequestPermissionsResult(1001, ASKED_PERMISSIONS, ALL_GRANTED);
        assertArrayEquals(second.getResources(), second.granted);
        assertNull(first.granted);

        // Location is asked for too, but camera and microphone don't rest on it.
        PageRequest third = ask(START_URL);
        activity.onRequestPermissionsResult(1001, ASKED_PERMISSIONS, LOCATION_REFUSED);
        assertArrayEquals(third.getResources(), third.granted);
    }

    @Test
    public void otherOriginsAreDeniedAndCaseIsIgnored() {
        launchWithout(null);
        // Another host, the http scheme and an explicit :443 port all count as other origins, and
        // a request without an origin is denied too.
        for (String origin : new String[]{"https://other.example", "http://www.webapp.example",
                "https://www.webapp.example:443", null}) {
            PageRequest request = ask(origin);
            assertTrue(origin, request.denied);
            assertNull(origin, request.granted);
        }
        // The same origin in upper case is still granted, so the comparison ignores case.
        assertNotNull(ask("HTTPS://WWW.WebApp.Example").granted);
    }

    @Test
    public void cancelledOrRefusedAnswerShowsTheDialogAndGrantsNothing() {
        launchWithout(Manifest.permission.RECORD_AUDIO);
        ask(START_URL);
        // Asked again while the first ask is open, Android cancels the second ask at once with an empty answer.
        PageRequest microphone = ask(START_URL);
        assertNull(microphone.granted);
        // Dismissing it here lets the later check prove that the refusal shows the dialog again.
        shownDialog().dismiss();

        activity.onRequestPermissionsResult(1001, ASKED_PERMISSIONS, REFUSED);
        assertNull(microphone.granted);
        shownDialog();
    }

    /** Leaves the page's request pending behind a refused ask, with the dialog clicked on. */
    private PageRequest clickAfterRefusal(int button) {
        launchWithout(Manifest.permission.CAMERA);
        PageRequest request = ask(START_URL);
        activity.onRequestPermissionsResult(1001, ASKED_PERMISSIONS, REFUSED);
        // Clears earlier starts so that getNextStartedActivity returns only what the button click
        // starts.
        shadowOf(activity).clearNextStartedActivities();
        shownDialog().getButton(button).performClick();
        // Runs the work the click posted to the main looper before the test reads its results.
        shadowOf(Looper.getMainLooper()).idle();
        return request;
    }

    @Test
    public void openSettingsShowsAppDetailsAndDeniesThePendingRequest() {
        PageRequest request = clickAfterRefusal(AlertDialog.BUTTON_POSITIVE);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, started.getAction());
        // The settings screen opens for this app's own package.
        assertEquals(Uri.parse("package:prisaria.amiupscale.com"), started.getData());
        assertTrue(request.denied);
    }

    @Test
    public void cancelDeniesThePendingRequestAndClosesTheDialog() {
        PageRequest request = clickAfterRefusal(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(request.denied);
        // Cancel closes the dialog as well as denying the request.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }
}
