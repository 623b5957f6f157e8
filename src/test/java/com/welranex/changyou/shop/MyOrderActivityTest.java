/*
 * Tests the order list, MyOrderActivity, and the order detail web screen, MyOrderDescActivity. The
 * open method starts the list and waits until it shows the expected number of rows, keeping the
 * activity in a field for reading started intents. The first test reaches the list from the
 * profile tab and pays an unpaid order, which leads to the confirm screen. The second test creates
 * twelve orders to check each state's button, with newest first, and paging by ten. The third test
 * checks the detail page URL and that back walks the web history before closing the screen.
 */
package com.welranex.changyou.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welranex.backend.Shop;
import com.welranex.changyou.activity.ConfirmOrderActivitiy;
import com.welranex.changyou.activity.MainActivity;
import com.welranex.changyou.activity.MyOrderActivity;
import com.welranex.changyou.activity.MyOrderDescActivity;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

public class MyOrderActivityTest extends ShopTest {

    /**
     * Held in a field because the tests read the activities this screen starts after open returns.
     */
    private MyOrderActivity orders;

    private PullToRefreshListView open(Intent intent, final int rows) {
        orders = Robolectric.buildActivity(MyOrderActivity.class, intent).setup().get();
        final PullToRefreshListView list = (PullToRefreshListView) orders.findViewById(R.id.list_my_order);
        waitFor(() -> rows(list) == rows);
        return list;
    }

    @Test
    public void theProfileOpensTheOrdersWhereAnUnpaidOrderIsPaid() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.findViewById(R.id.tv_tab_profile).performClick();
        main.findViewById(R.id.rl_order).performClick();
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(MyOrderActivity.class.getName(), opened.getComponent().getClassName());
        // Balance, address and order are set up after the profile click but before the list is
        // built, so its first load sees them.
        buyer.balance = new BigDecimal("100");
        Shop.Address home = address("张三");
        Shop.Order order = order(goods(Shop.RUNNING).get(0), Shop.UNPAID);
        PullToRefreshListView list = open(opened, 1);
        View row = row(list, 0);
        assertEquals(order.good.title, text(row, R.id.tv_my_order_name));
        assertEquals(order.good.money.toPlainString(), text(row, R.id.tv_my_money));
        assertEquals("付款", text(row, R.id.tv_my_order_btn));

        // Paying from the row asks for the pay password, then opens the confirm screen with the
        // address flag set, because the buyer has a saved address.
        row.findViewById(R.id.tv_my_order_btn).performClick();
        enterPayPassword("123456");
        waitFor(() -> shadowOf(orders).peekNextStartedActivity() != null);
        Intent confirm = shadowOf(orders).getNextStartedActivity();
        assertEquals(ConfirmOrderActivitiy.class.getName(), confirm.getComponent().getClassName());
        assertEquals(order.killId, confirm.getStringExtra("killId"));
        assertTrue(confirm.getBooleanExtra("address", false));
        assertTrue(PrefUtils.getPrefString(orders, "user_address", "").contains(home.addressId));
        assertEquals(Shop.PAID, order.state());
        assertEquals(0, buyer.balance.compareTo(new BigDecimal("100").subtract(order.good.money)));

        // Item position 1 is the first order, because the pull-to-refresh header takes position 0.
        list.getRefreshableView().performItemClick(null, 1, 0);
        Intent desc = shadowOf(orders).getNextStartedActivity();
        assertEquals(MyOrderDescActivity.class.getName(), desc.getComponent().getClassName());
        assertEquals(order.killId, desc.getStringExtra("killId"));
    }

    @Test
    public void eachStateHasItsButtonAndTheListPagesByTen() {
        Shop.Good running = goods(Shop.RUNNING).get(0);
        // Twelve orders are made here; the list shows the newest first, so rows 0 to 4 are the
        // last five created.
        for (int i = 0; i < 7; i++) {
            order(running, Shop.HANDLED);
        }
        order(goods(Shop.ENDED).get(0), Shop.UNPAID);
        order(running, Shop.HANDLED);
        order(running, Shop.PAID).addressId = address("张三").addressId;
        Shop.Order toConfirm = order(running, Shop.PAID);
        order(running, Shop.UNPAID);
        final PullToRefreshListView list = open(new Intent(), 10);
        // Newest first: an unpaid order pays, a paid order without an address confirms, a paid
        // order with one is already confirmed, a handled one shows as handled, and an unpaid order
        // for an ended good has expired.
        String[] buttons = {"付款", "确认", "已确认", "已处理", "已失效"};
        for (int i = 0; i < buttons.length; i++) {
            assertEquals(buttons[i], text(row(list, i), R.id.tv_my_order_btn));
        }

        // "确认" without cached addresses fetches them (059) and caches them; with the cache it opens at once
        row(list, 1).findViewById(R.id.tv_my_order_btn).performClick();
        waitFor(() -> shadowOf(orders).peekNextStartedActivity() != null);
        Intent confirm = shadowOf(orders).getNextStartedActivity();
        assertEquals(toConfirm.killId, confirm.getStringExtra("killId"));
        assertTrue(confirm.getBooleanExtra("address", false));
        assertFalse(PrefUtils.getPrefString(orders, "user_address", "").isEmpty());
        // Now that the addresses are cached, the confirm screen starts at once with no wait.
        row(list, 1).findViewById(R.id.tv_my_order_btn).performClick();
        assertEquals(toConfirm.killId, shadowOf(orders).getNextStartedActivity().getStringExtra("killId"));

        // The second page brings the total to twelve, after which a pull-up only shows the no-more
        // toast.
        pull(list, false);
        waitFor(() -> rows(list) == 12);
        pull(list, false);
        assertTrue(ShadowToast.showedToast("已经没有更多了"));
    }

    @Test
    public void theOrderPageLoadsWithTokenAndKillIdAndBackStepsBackInItFirst() throws Exception {
        Shop.Order order = order(goods(Shop.RUNNING).get(0), Shop.PAID);
        MyOrderDescActivity desc = Robolectric.buildActivity(MyOrderDescActivity.class,
                new Intent().putExtra("killId", order.killId)).setup().get();
        WebView web = (WebView) desc.findViewById(R.id.web_my_order);
        String url = shadowOf(web).getLastLoadedUrl();
        // The detail URL is URL_ORDER_DESC with token and then killId appended, and the page
        // served there contains the good's title.
        assertEquals(HttpUrlUtil.URL_ORDER_DESC + "&token=" + token() + "&killId=" + order.killId, url);
        assertTrue(http(url, null).contains(order.good.title));

        // a link followed in the page: back steps back to the order first
        shadowOf(web).pushEntryToHistory(url);
        shadowOf(web).pushEntryToHistory(url + "#address");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // While the web history can go back, back is consumed and only steps the page back one
        // entry; once it cannot, the next back closes the screen.
        assertTrue(desc.onKeyDown(KeyEvent.KEYCODE_BACK, back));
        assertFalse(desc.isFinishing());
        assertEquals(1, shadowOf(web).getGoBackInvocations());
        desc.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(desc.isFinishing());
    }
}
