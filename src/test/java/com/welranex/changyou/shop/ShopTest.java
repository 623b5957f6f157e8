/*
 * Base for the shop tests, built on BackendTest. Before each test it creates and signs in a buyer
 * whose stored pay password is the MD5 of 123456. Its helpers filter the backend's goods by state,
 * add orders and addresses owned by that buyer into the shared backend.shop collections, and read
 * the session token from preferences. Others reach into the pull-to-refresh lists the screens use,
 * fill the latest dialog's password grid, and make raw HTTP calls.
 */
package com.welranex.changyou.shop;

import android.app.Dialog;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welranex.backend.Shop;
import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.ui.view.paypassword.GridPasswordView;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import org.junit.Before;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The shop's tests: a signed-in buyer whose pay password is 123456, and helpers for goods, orders and lists. */
abstract class ShopTest extends BackendTest {

    protected User buyer;

    @Before
    public void signInBuyer() {
        buyer = newUser("13800000001", "secret", "Buyer", 0);
        // Stored as the MD5 hex of 123456 rather than the digits, and set before signIn so the
        // signed-in account already carries it.
        buyer.payPassword = MD5Util.getMD5String("123456");
        signIn(buyer);
    }

    protected static String token() {
        // Reads the token kept in the app's shared preferences; an empty string comes back when
        // none is stored.
        return PrefUtils.getPrefString(RuntimeEnvironment.getApplication(), "token", "");
    }

    /** The goods now in state (Shop.ENDED, RUNNING or COMING), in the order 053 lists them. */
    protected static List<Shop.Good> goods(int state) {
        List<Shop.Good> goods = new ArrayList<>();
        // Keeps the iteration order of backend.shop.goods; a state no good is in gives an empty
        // list.
        for (Shop.Good good : backend.shop.goods) {
            if (good.state() == state) {
                goods.add(good);
            }
        }
        return goods;
    }

    protected Shop.Order order(Shop.Good good, int state) {
        Shop.Order order = new Shop.Order();
        // The id comes from the map's size: the first order is K0, the next K1. put() replaces any
        // entry already under that id.
        order.killId = "K" + backend.shop.orders.size();
        order.userCode = buyer.userCode;
        order.good = good;
        order.state = state;
        backend.shop.orders.put(order.killId, order);
        return order;
    }

    protected Shop.Address address(String name) {
        Shop.Address address = new Shop.Address();
        // Addresses follow the same scheme by list size (A0, A1, ...). address("Li") gives
        // userName Li, addressDesc "Li家" and the fixed mobile number.
        address.addressId = "A" + backend.shop.addresses.size();
        address.userCode = buyer.userCode;
        address.userName = name;
        address.mobileNumber = "13900000000";
        address.addressDesc = name + "家";
        backend.shop.addresses.add(address);
        return address;
    }

    /** Types the pay password into the open pay dialog. */
    protected static void enterPayPassword(String password) {
        // Takes the most recently shown dialog, so the pay dialog must be the last one opened. The
        // cast fails if that dialog has no GridPasswordView under this id.
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((GridPasswordView) dialog.findViewById(R.id.gpv_pay_password)).setPassword(password);
    }

    protected static int rows(PullToRefreshListView list) {
        // The refreshable ListView's adapter is a HeaderViewListAdapter, so its header and footer
        // views count in its total. Counting the wrapped adapter gives only the data rows.
        return wrapped(list).getCount();
    }

    protected static View row(PullToRefreshListView list, int index) {
        // Builds a fresh view for the row (no convertView) with the inner ListView as parent, so
        // its fields can be read with text().
        return wrapped(list).getView(index, null, list.getRefreshableView());
    }

    private static android.widget.ListAdapter wrapped(PullToRefreshListView list) {
        return ((HeaderViewListAdapter) list.getRefreshableView().getAdapter()).getWrappedAdapter();
    }

    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    protected static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Pulls the list down (true) or up (false), as the gesture does when released. */
    @SuppressWarnings("unchecked")
    protected static void pull(PullToRefreshListView list, boolean down) {
        // Calls the two-way refresh listener directly instead of performing the gesture. It is
        // read by reflection from the private mOnRefreshListener2 field and is null if the screen
        // never set one.
        PullToRefreshBase.OnRefreshListener2<ListView> listener = ReflectionHelpers.getField(list, "mOnRefreshListener2");
        if (down) {
            listener.onPullDownToRefresh(list);
        } else {
            listener.onPullUpToRefresh(list);
        }
    }

    /** GETs url, or POSTs form to it, and returns the body. */
    protected static String http(String url, String form) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // A null form means a plain GET. Otherwise setDoOutput makes HttpURLConnection send a POST
        // with the UTF-8 bytes as its body.
        if (form != null) {
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws an IOException for an error status, so a failed call surfaces as
        // an exception rather than a body.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
