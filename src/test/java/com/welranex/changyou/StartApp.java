/*
 * Runs the app once against a local backend and prints its screens. main starts the backend on a
 * free port and points the app at it through the changyou.server property. It can also register an
 * account with two form posts, and passes that account to the test through the start.account
 * property. It then runs this same class under JUnitCore, so the test runs in one JVM and reads
 * both properties. The start test drives the launcher activity, and when an account is set,
 * LoginActivity and then MainActivity. Each screen is printed as an indented view tree.
 */
package com.welranex.changyou;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;

import com.welranex.backend.Backend;
import com.welranex.changyou.activity.MainActivity;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyou.welcome.LoginActivity;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * The start (README): starts the backend stand-in on a free localhost port, points the app at it, runs the
 * launcher activity under Robolectric and prints what its screen shows. Given a phone and a password, it first
 * registers that account on the backend (003, then 002 with the code the backend logs), then logs in with it on
 * LoginActivity and prints MainActivity's screen too.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    public static void main(String[] args) throws Exception {
        Backend backend = new Backend(0);
        System.setProperty("changyou.server", backend.url());
        System.out.println("backend stand-in at " + backend.url());
        // Registration and login happen only with exactly two arguments, a phone and a password,
        // and only when the phone is not empty. Any other arguments print just the launcher
        // screen.
        if (args.length == 2 && !args[0].isEmpty()) {
            post(backend, "003", "mobileNumber=" + args[0]);
            // The validate code is read from the backend's smsCodes, which the 003 post just
            // before fills for this phone. The password is sent as its MD5 string.
            post(backend, "002", "phone=" + args[0] + "&validateCode=" + backend.smsCodes.get(args[0])
                    + "&userPswd=" + MD5Util.getMD5String(args[1]) + "&nickName=" + args[0] + "&userType=0&mobileCode=1");
            // The phone and the password are joined by one space, and start splits them apart
            // again on that space.
            System.setProperty("start.account", args[0] + " " + args[1]);
        }
        // JUnitCore creates the test instance itself, so the test gets the account from the system
        // property set above and not from args.
        Result result = JUnitCore.runClasses(StartApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // The backend is stopped before the process exits. The exit status is 0 only when the run
        // had no failures, and 1 otherwise.
        backend.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        // The manifest's launcher intent decides which activity opens first, so the code names no
        // activity class here.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, so its view tree is built
        // before it is printed.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + " ==");
        print(activity.getWindow().getDecorView(), "");
        String account = System.getProperty("start.account");
        if (account != null) {
            Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
            ((EditText) login.findViewById(R.id.et_login_user_name)).setText(account.split(" ")[0]);
            ((EditText) login.findViewById(R.id.et_login_user_password)).setText(account.split(" ")[1]);
            login.findViewById(R.id.rl_login).performClick();
            // Polls at most 500 times with 20 ms sleeps, about 10 s in all. Each pass idles the
            // main looper so that the login reply can be handled there and start the next
            // activity. peek leaves the started intent in place for the read below.
            for (int i = 0; i < 500 && shadowOf(login).peekNextStartedActivity() == null; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
            // getNextStartedActivity takes the intent that login started, so MainActivity opens
            // with the same extras the app gave it.
            Activity main = Robolectric.buildActivity(MainActivity.class, shadowOf(login).getNextStartedActivity()).setup().get();
            System.out.println("== logged in as " + account.split(" ")[0] + ": " + main.getClass().getSimpleName() + " ==");
            print(main.getWindow().getDecorView(), "");
        }
    }

    /**
     * Posts form as the request body to the backend's free endpoint with this id and prints the
     * reply. With setDoOutput(true), HttpURLConnection sends a POST, and reading the input stream
     * completes the exchange.
     */
    private static void post(Backend backend, String id, String form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(backend.url() + "/cy/httpitface/free/" + id
                + "/request.htm").openConnection();
        connection.setDoOutput(true);
        connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        System.out.println(id + ": " + new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /**
     * Prints the view tree depth first, indenting each level by two more spaces. A view that is
     * not VISIBLE is skipped along with its whole subtree.
     */
    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Views without a positive id, such as NO_ID, are printed with an empty resource name.
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        // A view with neither an id nor text prints no line, but its children are still walked.
        if (!id.isEmpty() || !text.isEmpty()) {
            System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
