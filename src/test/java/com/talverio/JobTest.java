/*
 * A Robolectric base class for job tests that drive the app through its screens. Before each test,
 * startStandIns resets the shared ApiServer and the app's static login, paper and preferences
 * state. It also points external storage back to the parent of StorageUtils.ROOT_DIR, clears
 * FileProvider's cached roots and grants the storage, media and audio permissions. The static
 * helpers work on the main looper: launch opens LoginActivity, login fills in the form and returns
 * the MainActivity it starts, open builds any activity from an intent, and waitFor idles the
 * looper until a condition holds.
 */
package com.talverio;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.widget.EditText;
import android.widget.TextView;

import com.talverio.stubs.api.ApiServer;
import com.talverio.util.CurrentPaperState;
import com.talverio.util.LoginHelper;
import com.talverio.util.PrefsHelper;
import com.talverio.util.StorageUtils;
import com.talverio.view.LoginActivity;
import com.talverio.view.MainActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Base of the job tests: the API and storage stand-ins run (stubs/server, reached through stubs/hosts),
 * start data fresh for each test, storage permission granted; the app is started from its launcher.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class JobTest {
    /**
     * Account names for login(). PASSWORD is the one password used with either account.
     */
    public static final String TEACHER = "teacher";
    public static final String STUDENT = "student";
    public static final String PASSWORD = "123456";

    protected ApiServer api;

    @Before
    public void startStandIns() {
        api = ApiServer.shared();
        api.reset();
        // a fresh process for each test: the app's static state of an earlier test is dropped
        LoginHelper.setLoggedIn(false);
        CurrentPaperState.setFlagged(false);
        // Nulling the cached field makes PrefsHelper load its preferences again for this test.
        ReflectionHelpers.setStaticField(PrefsHelper.class, "sharedPrefs", null);
        // the app's folders (StorageUtils) stay where the first test's storage was, and FileProvider
        // caches its roots: each test's storage is pointed back there and the cache cleared
        ShadowEnvironment.setExternalStorageDirectory(new File(StorageUtils.ROOT_DIR).getParentFile().toPath());
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                "android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO",
                Manifest.permission.RECORD_AUDIO);
    }

    /** Runs the main looper until the condition holds (network replies arrive from other threads). */
    public static void waitFor(String what, BooleanSupplier condition) {
        // At most 200 rounds with a 50ms sleep between checks, so the wait gives up after about 10
        // seconds plus the time spent idling.
        for (int i = 0; i < 200; i++) {
            // Idling runs the main-thread callbacks that replies from other threads have posted,
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Fails the test with a message that names what never happened.
        assertTrue("timed out waiting for " + what, false);
    }

    /** The text a screen's TextView shows. */
    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Starts the launcher activity and lets its start-up run. */
    public static LoginActivity launch() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return login;
    }

    /** Logs in from the login screen and opens the main screen it starts. */
    public static MainActivity login(String account, String password) {
        LoginActivity login = launch();
        ((EditText) login.findViewById(R.id.login_et_account)).setText(account);
        ((EditText) login.findViewById(R.id.login_et_password)).setText(password);
        // Drains activities started earlier, so the peek after the click sees only the screen that
        // the login starts.
        while (shadowOf(login).getNextStartedActivity() != null) {
            // screens an earlier step started and nobody opened
        }
        login.findViewById(R.id.login_btn_login).performClick();
        waitFor("the main screen to start", () -> shadowOf(login).peekNextStartedActivity() != null);
        return open(MainActivity.class, shadowOf(login).getNextStartedActivity()).get();
    }

    /** Creates, starts and resumes the activity an intent names. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        assertNotNull(intent);
        // setup() runs create, start, resume and the later lifecycle steps, and the idle runs
        // whatever those steps posted.
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }
}
