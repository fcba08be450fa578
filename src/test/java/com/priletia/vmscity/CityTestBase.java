/*
 * Abstract Robolectric base for the app tests. A @Before method, run before every test, fixes the
 * application and telephony shadows and puts the shared PubVar fields back to first-launch values.
 * The helpers mirror what a user or the phone does: launching through the manifest's launcher,
 * pressing the latest dialog's buttons, filling the login form, running the main looper, polling
 * for work from other threads, finding started activities, and reading or writing the database
 * through VMS3DB.
 */
package com.priletia.vmscity;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.widget.EditText;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The phone's part for every test: the telephony service the data check reflects on, and the
 * process-wide state PubVar keeps across tests in one JVM set back to a fresh start.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class CityTestBase {

    Application app;

    @Before
    public void setUpPhone() {
        app = RuntimeEnvironment.getApplication();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        // Registers tm as the manager for the default data subscription id, so looking up that
        // subscription's manager returns this same shadowed instance.
        shadowOf(tm).setTelephonyManagerForSubscriptionId(SubscriptionManager.getDefaultDataSubscriptionId(), tm);
        // A fixed device id, so code reading it gets a value.
        shadowOf(tm).setDeviceId("356938035643809");
        PubVar.AppSettings.AppContext = app;
        PubVar.AppSettings.SMSVerified = false;
        PubVar.AppSettings.sendComplaint = false;
        PubVar.Profile.ProfileFound = false;
        PubVar.Profile.MemberId = 0;
        PubVar.Profile.MobileNumber = "";
        // The base class uses "1111" as the auth key rather than an empty string.
        PubVar.Profile.AuthKey = "1111";
        // The cached network objects are cleared along with the other PubVar fields.
        PubVar.Profile.Network.manager = null;
        PubVar.Profile.Network.tm = null;
        PubVar.MainTaskThread = null;
        PubVar.authentication = true;
        PubVar.downloadImage = false;
    }

    /** Starts the activity the manifest names as the launcher, as the phone does. */
    Activity_Login launch() throws Exception {
        // Uses the manifest's launcher intent, so the test follows whatever the manifest names.
        // The cast below fails if the launcher is not Activity_Login.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> first = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        return (Activity_Login) Robolectric.buildActivity(first, launcher).setup().get();
    }

    /**
     * Presses a button on the most recent AlertDialog, then idles so the work the click posts has
     * run before the caller checks anything.
     */
    static void answer(int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
    }

    static void agree() {
        answer(DialogInterface.BUTTON_POSITIVE);
    }

    static void fill(Activity form, String name, String mobile, String email) {
        ((EditText) form.findViewById(R.id.txt_Name)).setText(name);
        ((EditText) form.findViewById(R.id.txt_PhoneNo)).setText(mobile);
        ((EditText) form.findViewById(R.id.txt_EmailAddress)).setText(email);
    }

    static void idle() {
        // Runs everything queued on the main looper up to now.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets the main looper deliver what other threads post, until the condition holds. */
    static void waitFor(String what, long seconds, Callable<Boolean> condition) throws Exception {
        // Deadline in milliseconds: 5 seconds gives now + 5000. Between checks the loop idles the
        // looper and sleeps 50 ms, and it fails with the given description once the deadline
        // passes.
        long end = System.currentTimeMillis() + seconds * 1000;
        while (System.currentTimeMillis() < end) {
            idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(50);
        }
        fail("timed out waiting for " + what);
    }

    /** The next activity started of that class, passing over the others. */
    Intent nextStarted(Class<?> screen) {
        Intent next;
        // Consumes started activities in order until one names the class. Intents without a
        // component, such as a chooser, are skipped, and every intent passed over is gone for
        // later calls.
        while ((next = shadowOf(app).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) {
                return next;
            }
        }
        return null;
    }

    /**
     * Returns a single value from the query. Like sql below, it opens a new VMS3DB on the test
     * application for each call.
     */
    String col(String sql) {
        return new VMS3DB(app).GetColValue(sql);
    }

    void sql(String sql) {
        new VMS3DB(app).ExecuteQuery(sql);
    }
}
