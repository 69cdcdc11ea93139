/*
 * Hosts one WebView that loads a fixed start page and passes the page's camera and microphone
 * requests on to Android runtime permissions. onCreate finds the view and calls checkPermissions,
 * which loads the page only once INTERNET is granted. loadWebView sets up the view's settings,
 * cookies and a WebChromeClient. When the page asks for media, the client stores the request in
 * mPermissionRequest and either grants it at once or asks Android. onRequestPermissionsResult then
 * grants the stored request or shows a dialog whose buttons deny it, so that field is the state
 * shared by the callback, the result handler and the dialog.
 */
package prisaria.amiupscale.com;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MainActivity extends AppCompatActivity {
    /**
     * Request code for the INTERNET prompt in checkPermissions.
     */
    private static final int PERMISSION_REQUEST_CODE = 1000;
    /**
     * Request code that links the media prompt to its answer in onRequestPermissionsResult.
     */
    private static final int PERMISSION_REQUEST_CAMERA_MICROPHONE_CODE = 1001;
    /**
     * Used both as the page to load and as the origin that isAppOrigin compares page requests
     * against.
     */
    private static final String START_URL = "https://www.webapp.example";

    private WebView webView;
    /**
     * Holds the page's permission request while Android's prompt or the retry dialog is open; the
     * dialog buttons deny it and set it back to null.
     */
    private PermissionRequest mPermissionRequest;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Initialize WebView
        webView = findViewById(R.id.webview);

        // Check for necessary permissions
        checkPermissions();
    }

    /**
     * Loads the page only if INTERNET is already granted; otherwise it asks for it and returns
     * without loading.
     */
    private void checkPermissions() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, PERMISSION_REQUEST_CODE);
        } else {
            // Permissions granted, load WebView and set WebChromeClient
            loadWebView();
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private void loadWebView() {
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        // Lets the page start media playback without a user tap.
        webSettings.setMediaPlaybackRequiresUserGesture(false);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setDomStorageEnabled(true);

        // Enable cookies, including third-party ones, before loading the page
        CookieManager.getInstance().setAcceptCookie(true);
        // Third-party cookies are set per WebView, so this call takes the view itself.
        CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onPermissionRequest(final PermissionRequest request) {
                // Only the app's own page may use camera and microphone
                if (!isAppOrigin(request.getOrigin())) {
                    request.deny();
                    return;
                }

                // Stored before the check so the result handler and the dialog can still grant or
                // deny it after Android's prompt returns.
                mPermissionRequest = request; // Store PermissionRequest

                // Check permissions for camera, microphone and storage access
                if (ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    // Permissions granted, grant WebView request
                    request.grant(request.getResources());
                } else {
                    // Request permissions if not granted
                    ActivityCompat.requestPermissions(MainActivity.this, new String[]{
                            Manifest.permission.CAMERA,
                            Manifest.permission.RECORD_AUDIO,
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                            Manifest.permission.ACCESS_FINE_LOCATION
                    }, PERMISSION_REQUEST_CAMERA_MICROPHONE_CODE);
                }
            }
        });

        // Loading comes after the client is set, so the page's first permission request reaches
        // it.
        webView.loadUrl(START_URL);
    }

    private boolean isAppOrigin(Uri origin) {
        if (origin == null) {
            return false;
        }
        Uri start = Uri.parse(START_URL);
        return start.getScheme() != null && start.getScheme().equalsIgnoreCase(origin.getScheme())
                && start.getHost() != null && start.getHost().equalsIgnoreCase(origin.getHost())
                && start.getPort() == origin.getPort();
    }

    private void showPermissionRetryDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
        builder.setMessage("Please grant permissions from settings. Permissions are denied previously.")
                .setPositiveButton("Open Settings", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User chose to open the app settings
                        Intent intent = new Intent();
                        intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        // A package URI makes the settings screen show this app's own details
                        // page.
                        Uri uri = Uri.fromParts("package", getPackageName(), null);
                        intent.setData(uri);
                        startActivity(intent);

                        // Permission request failed
                        if (mPermissionRequest != null) {
                            mPermissionRequest.deny();
                            mPermissionRequest = null;
                        }
                    }
                })
                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Permission request failed

                        if (mPermissionRequest != null) {
                            mPermissionRequest.deny();
                            mPermissionRequest = null;
                        }

                        dialog.dismiss();
                    }
                });
        builder.create().show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == PERMISSION_REQUEST_CAMERA_MICROPHONE_CODE) {
            // An empty answer is Android's cancellation, not a grant.
            boolean allPermissionsGranted = grantResults.length > 0;
            // Only a denial of something other than location clears the flag. For example, with
            // results for camera, audio, read, write and location of granted, granted, granted,
            // granted and denied, the flag stays true, because only the location entry is denied.
            for (int i = 0; i < grantResults.length; i++) {
                // Location is asked for too, but camera and microphone don't need it.
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED
                        && !Manifest.permission.ACCESS_FINE_LOCATION.equals(permissions[i])) {
                    allPermissionsGranted = false;
                    break;
                }
            }

            // The request is granted only when every result but location is granted and a request is pending.
            // Otherwise the dialog is shown, even when nothing is pending.
            if (allPermissionsGranted && mPermissionRequest != null) {
                // Permissions granted, grant WebView request
                mPermissionRequest.grant(mPermissionRequest.getResources());
            } else {
                // This branch also runs when every permission is granted but no request is stored,
                // so the dialog can appear with nothing to deny.
                showPermissionRetryDialog();
            }
        }
    }
}
