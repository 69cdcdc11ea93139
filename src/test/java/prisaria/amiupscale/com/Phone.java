package prisaria.amiupscale.com;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as the phone does, with Robolectric standing for the phone; left out of the default
 * test run. Run it with: mvn -q test -Dtest=Phone
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    @Test
    public void start() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        // INTERNET is a normal permission: the phone grants it at install, since the manifest declares it.
        shadowOf(application).grantPermissions(Manifest.permission.INTERNET);

        Intent launcher = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        Class<? extends Activity> activityClass =
                Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(activityClass, launcher).setup().get();

        WebView webView = activity.findViewById(R.id.webview);
        System.out.println(activity.getClass().getSimpleName() + " opened " + shadowOf(webView).getLastLoadedUrl());
    }
}
