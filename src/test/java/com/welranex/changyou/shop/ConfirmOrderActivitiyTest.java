/*
 * Tests the order confirmation screen with Robolectric, opening ConfirmOrderActivitiy from an
 * intent built out of a backend order and then driving both ways of getting a delivery address
 * onto it. Robolectric only records started activities, so each child screen is built by hand from
 * the recorded intent, and its result is handed back to the confirm screen with receiveResult. The
 * first test starts with no address, goes through the web form and its JavaScript bridge, and
 * confirms the order into the order detail screen. The second test caches two addresses in
 * preferences, picks the second from the address list, confirms with it, and then checks how a
 * reloaded list behaves.
 */
package com.welranex.changyou.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.welranex.backend.Shop;
import com.welranex.changyou.activity.AddressActivtiy;
import com.welranex.changyou.activity.BuildAddressActivtiy;
import com.welranex.changyou.activity.ConfirmOrderActivitiy;
import com.welranex.changyou.activity.MyOrderDescActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class ConfirmOrderActivitiyTest extends ShopTest {

    /**
     * The extras mirror what the buy flows send; the address flag is false in the first test,
     * where the address panel stays hidden, and true in the second, where the cached address is
     * shown and the add-address row is hidden. setup() runs the activity up to resumed, so its
     * views are filled before any assertion.
     */
    private ConfirmOrderActivitiy open(Shop.Order order, boolean address) {
        Intent intent = new Intent().putExtra("killId", order.killId).putExtra("title", order.good.title)
                .putExtra("money", order.good.money.toPlainString()).putExtra("thumbnail", order.good.thumbnail)
                .putExtra("address", address);
        return Robolectric.buildActivity(ConfirmOrderActivitiy.class, intent).setup().get();
    }

    @Test
    public void anAddressAddedThroughTheFormConfirmsTheOrder() throws Exception {
        final Shop.Order order = order(goods(Shop.RUNNING).get(0), Shop.PAID);
        final ConfirmOrderActivitiy confirm = open(order, false);
        assertEquals(order.good.title, text(confirm, R.id.tv_confirm_order_name));
        assertEquals(order.good.money.toPlainString(), text(confirm, R.id.tv_confirm_money));
        assertEquals(View.GONE, confirm.findViewById(R.id.ll_confirm_address).getVisibility());
        // With no address chosen, confirming is refused with a toast instead of sending the order.
        confirm.findViewById(R.id.btn_confirm_order).performClick();
        assertEquals("收获信息不全", ShadowToast.getTextOfLatestToast());

        // The add-address row starts the form screen, and its recorded intent is reused to build
        // that screen, so the killId it carries reaches the form URL.
        confirm.findViewById(R.id.ll_confirm_add_address).performClick();
        Intent add = shadowOf(confirm).getNextStartedActivity();
        BuildAddressActivtiy build = Robolectric.buildActivity(BuildAddressActivtiy.class, add).setup().get();
        WebView web = (WebView) build.findViewById(R.id.web_address);
        String url = shadowOf(web).getLastLoadedUrl();
        // The form URL is URL_ADDRESS_BUILD with the token and killId appended in that order, so a
        // change to the parameter order breaks this equality.
        assertEquals(HttpUrlUtil.URL_ADDRESS_BUILD + "&token=" + token() + "&killId=" + order.killId, url);
        // Handing a foreign URL to the WebViewClient must not load anything; the loaded URL stays
        // the form page.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://other.example/page.htm");
        assertEquals(url, shadowOf(web).getLastLoadedUrl()); // another site's page gets no bridge
        // the form page posts its fields to saveAddress.htm and hands the reply to changyou.extendAddress
        assertTrue(http(url, null).contains("saveAddress.htm"));
        // The save URL is formed by cutting the form URL at toAddAddress.htm and appending
        // saveAddress.htm, so both pages share one path; the reply body is then passed to the
        // bridge's extendAddress just as the page would pass it.
        String saved = http(url.substring(0, url.indexOf("toAddAddress.htm")) + "saveAddress.htm", "token=" + token()
                + "&userName=%E6%9D%8E%E5%9B%9B&mobileNumber=13900000001&addressDesc=Road+1");
        ((BuildAddressActivtiy.WebAppInterface) shadowOf(web).getJavascriptInterface("changyou")).extendAddress(saved);
        // extendAddress ends the form screen, leaving its result intent for the next step.
        assertTrue(build.isFinishing());
        // The result must go back with the same intent that started the form, because the confirm
        // screen matches results to the requests it sent.
        shadowOf(confirm).receiveResult(add, Activity.RESULT_OK, shadowOf(build).getResultIntent());
        assertEquals("收货人：李四", text(confirm, R.id.tv_confirm_user_name));
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.ll_confirm_address).getVisibility());

        confirm.findViewById(R.id.btn_confirm_order).performClick();
        // Confirming goes through a network call, so the detail screen is started later, and the
        // test waits for it before reading the intent.
        waitFor(() -> shadowOf(confirm).peekNextStartedActivity() != null);
        Intent desc = shadowOf(confirm).getNextStartedActivity();
        assertEquals(MyOrderDescActivity.class.getName(), desc.getComponent().getClassName());
        assertEquals(order.killId, desc.getStringExtra("killId"));
        // This test saves exactly one address, so the backend's first address is the one the
        // confirmed order must now point to.
        assertEquals(backend.shop.addresses.get(0).addressId, order.addressId);
    }

    @Test
    public void theCachedFirstAddressIsPreselectedAndAnotherCanBeChosen() throws Exception {
        // Cache order matters: the JSON array puts home first, and the screen preselects the first
        // entry.
        Shop.Address home = address("张三");
        final Shop.Address office = address("李四");
        PrefUtils.setPrefString(RuntimeEnvironment.getApplication(), "user_address",
                new JSONArray().put(home.json()).put(office.json()).toString());
        final Shop.Order order = order(goods(Shop.RUNNING).get(0), Shop.PAID);
        ConfirmOrderActivitiy confirm = open(order, true);
        assertEquals("收货人：张三", text(confirm, R.id.tv_confirm_user_name));
        assertEquals(View.GONE, confirm.findViewById(R.id.ll_confirm_add_address).getVisibility());

        // Tapping the shown address opens the address list, which loads its rows asynchronously,
        // hence the wait for two rows.
        confirm.findViewById(R.id.ll_confirm_address).performClick();
        Intent choose = shadowOf(confirm).getNextStartedActivity();
        AddressActivtiy addresses = Robolectric.buildActivity(AddressActivtiy.class, choose).setup().get();
        final ListView list = (ListView) addresses.findViewById(R.id.list_address);
        waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, checkMark(list, 0));
        assertEquals(View.INVISIBLE, checkMark(list, 1));
        // This is a plain ListView with no header, so position 1 is the second address, and its
        // check mark replaces the first one's.
        list.performItemClick(null, 1, 0);
        assertEquals(View.INVISIBLE, checkMark(list, 0));
        assertEquals(View.VISIBLE, checkMark(list, 1));
        // Going back returns the checked address as the result, which the confirm screen then
        // shows.
        addresses.onBackPressed();
        shadowOf(confirm).receiveResult(choose, Activity.RESULT_OK, shadowOf(addresses).getResultIntent());
        assertEquals("收货人：李四", text(confirm, R.id.tv_confirm_user_name));

        confirm.findViewById(R.id.btn_confirm_order).performClick();
        // The order's addressId is set by the backend only after the asynchronous confirm call, so
        // the test waits for it to equal the office address.
        waitFor(() -> office.addressId.equals(order.addressId));

        // a reload (back from the new-address screen) checks the first row again, and returns it
        ActivityController<AddressActivtiy> again = Robolectric.buildActivity(AddressActivtiy.class, choose).setup();
        ListView rows = (ListView) again.get().findViewById(R.id.list_address);
        waitFor(() -> rows.getAdapter().getCount() == 2);
        rows.performItemClick(null, 1, 0);
        // Pausing and resuming reloads the list, which checks row 0 again even though row 1 was
        // clicked just before.
        again.pause().resume();
        waitFor(() -> checkMark(rows, 0) == View.VISIBLE);
        again.get().onBackPressed();
        // The result after the reload carries the first row's name, so the click made before the
        // reload is lost.
        assertEquals("张三", shadowOf(again.get()).getResultIntent().getStringExtra("userName"));
    }

    /**
     * A fresh row is built from the adapter with no view to reuse, so the visibility reflects the
     * adapter's current checked row rather than a stale child view.
     */
    private static int checkMark(ListView list, int row) {
        return list.getAdapter().getView(row, null, list).findViewById(R.id.img_address_adapter_default).getVisibility();
    }
}
