package com.welranex.changyou.club;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshScrollView;
import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

/** Helpers of the club tests: calls to the backend as a user, clubs made by 012, the rows a club list shows. */
public abstract class ClubTest extends BackendTest {

    /** Calls the backend as user (the app's token when user is signed in) and returns the reply. */
    protected static JSONObject call(User user, String id, String... params) throws Exception {
        String token = user.userCode.equals(PrefUtils.getPrefString(RuntimeEnvironment.getApplication(), "user_code", ""))
                ? PrefUtils.getPrefString(RuntimeEnvironment.getApplication(), "token", "") : backend.login(user);
        StringBuilder body = new StringBuilder("token=" + token);
        for (int i = 0; i < params.length; i += 2) {
            body.append('&').append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8"));
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(HttpUrlUtil.getUrl(id)).openConnection();
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new JSONObject(new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A club owner made with 012; open clubs take anyone, others need the owner's consent. Returns its id. */
    protected static String club(User owner, String name, String labels, boolean open, String... more) throws Exception {
        String[] params = {"groupName", name, "groupKey", labels, "joinState", open ? "1" : "0", "maxUsers", "500"};
        String[] all = Arrays.copyOf(params, params.length + more.length);
        System.arraycopy(more, 0, all, params.length, more.length);
        return call(owner, "012", all).getJSONObject("data").getString("id");
    }

    /** A small PNG picture, Base64-encoded as the app sends pictures. */
    protected static String picture() {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        return Base64.getEncoder().encodeToString(png.toByteArray());
    }

    /** A picture in the gallery, as the gallery hands it back: a content URI with the file's path and name. */
    protected static Uri galleryPicture() throws Exception {
        File file = File.createTempFile("picture", ".png");
        Files.write(file.toPath(), Base64.getDecoder().decode(picture()));
        Gallery.path = file.getPath();
        Robolectric.setupContentProvider(Gallery.class, "club.gallery");
        return Uri.parse("content://club.gallery/images/1");
    }

    public static class Gallery extends ContentProvider {
        static String path;

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME});
            cursor.addRow(new Object[] {path, "picture.png"});
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return "image/png";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Waits until the image loader has put a loaded picture (not the placeholder) into view. */
    protected static void waitForPicture(ImageView view) {
        waitFor(() -> view.getDrawable() != null && shadowOf(view.getDrawable()).getCreatedFromResId() != R.drawable.login_icon);
    }

    /** The club names a club list shows, in order. */
    protected static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            names.add(((TextView) row.findViewById(R.id.tv_adapter_group_name)).getText().toString());
        }
        return names;
    }

    /**
     * Drags a pull-to-refresh view by dy pixels and lets go, once the last refresh has settled; pulling up (dy < 0)
     * starts from the end of the list, pulling down from its top.
     */
    protected static void pull(PullToRefreshScrollView view, int dy) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        view.getRefreshableView().scrollTo(0, dy < 0 ? view.getRefreshableView().getChildAt(0).getHeight() : 0);
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int step = 1; step <= 20; step++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + step * 5, MotionEvent.ACTION_MOVE, x, y + dy * step / 20f, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
    }
}
