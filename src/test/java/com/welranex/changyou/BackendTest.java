package com.welranex.changyou;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.loopj.android.http.JsonHttpResponseHandler;
import com.welranex.backend.Backend;
import com.welranex.backend.User;
import com.welranex.changyou.http.HttpUtil;
import com.welranex.changyou.utils.FaseClickUtils;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyou.utils.PrefConstants;
import com.welranex.changyou.utils.PrefUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * Base of the tests that run the app against the backend stand-in: one backend on a free localhost port for the
 * whole run (HttpUrlUtil reads the address once), emptied before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BackendTest {

    protected static final Backend backend = startBackend();

    private static Backend startBackend() {
        try {
            Backend started = new Backend(0);
            System.setProperty("changyou.server", started.url());
            return started;
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Before
    public void emptyBackend() {
        backend.reset();
        // The app's statics outlive a test while Robolectric's clock starts anew: a click in this test must
        // not count as a fast second click of the last test's.
        ReflectionHelpers.setStaticField(FaseClickUtils.class, "lastClickTime", Long.MIN_VALUE / 2);
    }

    /** The app's requests still under way end within their test, so no late reply reaches the next one. */
    @After
    public void finishRequests() {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) HttpUtil.getClient().getThreadPool();
        waitFor(() -> requests.getActiveCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether a reply is still parsed: JsonHttpResponseHandler parses each on a new thread, outside the pool. */
    private static boolean parsing() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            StackTraceElement[] frames = thread.getValue();
            boolean started = frames.length == 0 && thread.getKey().getName().startsWith("Thread-");
            if (started || Arrays.stream(frames).anyMatch(frame -> frame.getClassName().startsWith(JsonHttpResponseHandler.class.getName()))) {
                return true;
            }
        }
        return false;
    }

    /** Does action and waits until count requests that it starts have been answered on the main looper. */
    protected void answered(int count, Runnable action) {
        ThreadPoolExecutor requests = (ThreadPoolExecutor) HttpUtil.getClient().getThreadPool();
        finishRequests();
        long done = requests.getCompletedTaskCount();
        synchronized (backend) { // the backend answers under this lock: no reply before action has sent all
            action.run();
        }
        waitFor(() -> requests.getCompletedTaskCount() >= done + count);
        finishRequests();
    }

    /** Runs the main looper until condition holds (the app's HTTP replies arrive on it), at most 30 s. */
    protected static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                // A reply is parsed on a thread of its own and handled after its request's finish: the condition
                // counts only once no reply is parsed or waits on the main looper.
                if (!parsing() && shadowOf(Looper.getMainLooper()).isIdle() && condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting");
                }
                Thread.sleep(20);
            }
        } catch (AssertionError | RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A user stored on the backend with this login password. */
    protected static User newUser(String phone, String password, String nickName, int userType) {
        User user = new User();
        user.userCode = "U" + phone;
        user.phone = phone;
        user.userName = phone;
        user.password = MD5Util.getMD5String(password);
        user.nickName = nickName;
        user.userType = userType;
        backend.users.put(user.userCode, user);
        return user;
    }

    /** Signs user in as LoginActivity does: a new token and the profile in the app's prefs. */
    protected static void signIn(User user) {
        Context context = RuntimeEnvironment.getApplication();
        PrefUtils.setPrefString(context, PrefConstants.TOKEN, backend.login(user));
        PrefUtils.setPrefString(context, PrefConstants.USER_NAME, user.userName);
        PrefUtils.setPrefString(context, PrefConstants.USER_CODE, user.userCode);
        PrefUtils.setPrefString(context, PrefConstants.USER_PHONE, user.phone);
        PrefUtils.setPrefString(context, PrefConstants.ACCOUNT, user.phone);
        PrefUtils.setPrefString(context, PrefConstants.USER_HOBBY, user.hobby);
        PrefUtils.setPrefString(context, PrefConstants.USER_SIGN, user.sign);
        PrefUtils.setPrefString(context, PrefConstants.USER_NICK_NAME, user.nickName);
        PrefUtils.setPrefString(context, PrefConstants.USER_ICON_URL, user.headImage);
        PrefUtils.setPrefInt(context, PrefConstants.USER_TYPE, user.userType);
        PrefUtils.setPrefInt(context, PrefConstants.USER_STATE, user.state);
    }
}
