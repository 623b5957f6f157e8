/*
 * Tests the goods detail screen, GoodDescActivtiy, against shared backend state: the buyer's
 * balance, the shop's orders and each good's reminder list. The open method starts the screen for
 * one good and waits until the buy button is visible with the label that fits the good's state.
 * Buying checks the balance first, then asks for a pay password; only the right password pays the
 * order and opens the confirm screen. Reminders toggle the same button, and the page's JavaScript
 * bridge can switch the sale state while the screen is open.
 */
package com.welranex.changyou.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welranex.backend.Shop;
import com.welranex.changyou.activity.ConfirmOrderActivitiy;
import com.welranex.changyou.activity.GoodDescActivtiy;
import com.welranex.changyou.http.HttpUrlUtil;
import com.welranex.changyou.money.ConsumeRecordActivity;
import com.welranex.changyou.money.ReChargeActivtiy;
import com.welranex.changyou.ui.view.ReLoginDialog;
import com.welranex.changyou.ui.view.paypassword.PayPasswordDialog;
import com.welranex.changyou.utils.PrefUtils;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;

public class GoodDescActivtiyTest extends ShopTest {

    /**
     * Position 2 is passed only so the back test can see it echoed in the result; the wait covers
     * the asynchronous detail request that sets the button's label and makes it visible.
     */
    private GoodDescActivtiy open(Shop.Good good, final String button) {
        Intent intent = new Intent().putExtra("recordId", good.recordId).putExtra("position", 2);
        final GoodDescActivtiy desc = Robolectric.buildActivity(GoodDescActivtiy.class, intent).setup().get();
        waitFor(() -> desc.findViewById(R.id.btn_buy).getVisibility() == android.view.View.VISIBLE
                && button.equals(text(desc, R.id.btn_buy)));
        return desc;
    }

    @Test
    public void buyingPaysFromTheBalanceAndOpensTheConfirmScreen() {
        Shop.Good good = goods(Shop.RUNNING).get(0);
        // A balance of 100 covers the good, and the saved address makes the confirm screen open
        // with its address flag set.
        buyer.balance = new BigDecimal("100");
        Shop.Address home = address("张三");
        final GoodDescActivtiy desc = open(good, "立刻秒杀");
        // The page URL is URL_GOODS_DESC followed by recordId and then token.
        assertEquals(HttpUrlUtil.URL_GOODS_DESC + "recordId=" + good.recordId + "&token=" + token(),
                shadowOf((WebView) desc.findViewById(R.id.web_goods_desc)).getLastLoadedUrl());

        desc.findViewById(R.id.btn_buy).performClick();
        // The pay-password dialog only appears once the balance check passes; 123456 is accepted
        // here, while 654321 is refused in the last test.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayPasswordDialog);
        enterPayPassword("123456");
        waitFor(() -> shadowOf(desc).peekNextStartedActivity() != null);
        Intent confirm = shadowOf(desc).getNextStartedActivity();
        assertEquals(ConfirmOrderActivitiy.class.getName(), confirm.getComponent().getClassName());
        assertEquals(good.title, confirm.getStringExtra("title"));
        assertEquals(good.money.toPlainString(), confirm.getStringExtra("money"));
        assertTrue(confirm.getBooleanExtra("address", false));
        // Buying also caches the buyer's addresses under user_address, which is where the confirm
        // screen reads them from.
        assertTrue(PrefUtils.getPrefString(desc, "user_address", "").contains(home.addressId));
        Shop.Order order = backend.shop.orders.get(confirm.getStringExtra("killId"));
        assertEquals(Shop.PAID, order.state());
        // compareTo is used because BigDecimal equals also compares scale: 100 minus a price of 30
        // gives 70, and compareTo treats 70 and 70.00 as equal where equals would not.
        assertEquals(0, buyer.balance.compareTo(new BigDecimal("100").subtract(good.money)));
        assertEquals("付款成功", text(desc, R.id.btn_buy));
        // The purchase also shows up as a single negative entry in the consume record list.
        PullToRefreshListView records = (PullToRefreshListView) Robolectric.buildActivity(ConsumeRecordActivity.class)
                .setup().get().findViewById(R.id.list_consume_record);
        waitFor(() -> rows(records) == 1);
        assertEquals("-" + good.money.toPlainString(), text(row(records, 0), R.id.tv_consume_amount));
    }

    @Test
    public void theButtonFollowsTheGoodsStateAndThePage() {
        // An ended good shows the ended label on a disabled button.
        assertFalse(open(goods(Shop.ENDED).get(0), "已结束").findViewById(R.id.btn_buy).isEnabled());

        Shop.Good coming = goods(Shop.COMING).get(0);
        final GoodDescActivtiy desc = open(coming, "提醒我");
        // For a coming good the button toggles a reminder, and the backend list of noticed users
        // gains and then loses the buyer's userCode.
        desc.findViewById(R.id.btn_buy).performClick();
        waitFor(() -> "取消提醒".equals(text(desc, R.id.btn_buy)));
        assertTrue(coming.notices.contains(buyer.userCode));
        desc.findViewById(R.id.btn_buy).performClick();
        waitFor(() -> "提醒我".equals(text(desc, R.id.btn_buy)));
        assertTrue(coming.notices.isEmpty());
        // Going back returns the reminder state as an int, the count as a string, and the position
        // the screen was opened with.
        desc.onBackPressed();
        Intent back = shadowOf(desc).getResultIntent();
        assertEquals(0, back.getIntExtra("hasSetNotice", -1));
        assertEquals("0", back.getStringExtra("noticeCount"));
        assertEquals(2, back.getIntExtra("position", -1));

        // the page tells when the sale starts and ends
        GoodDescActivtiy.WebAppInterface page = (GoodDescActivtiy.WebAppInterface) shadowOf(
                (WebView) desc.findViewById(R.id.web_goods_desc)).getJavascriptInterface("changyou");
        // Calls from the bridge change the button through the main looper, so queued work is run
        // before each assertion; 1 switches to the running label, 0 to the ended label with the
        // button disabled.
        page.changStateNotice("1", coming.recordId);
        ShadowLooper.idleMainLooper();
        assertEquals("立刻秒杀", text(desc, R.id.btn_buy));
        page.changStateNotice("0", coming.recordId);
        ShadowLooper.idleMainLooper();
        assertEquals("已结束", text(desc, R.id.btn_buy));
        assertFalse(desc.findViewById(R.id.btn_buy).isEnabled());
    }

    @Test
    public void tooLittleBalanceOffersRechargeAndAWrongPayPasswordIsRefused() {
        Shop.Good good = goods(Shop.RUNNING).get(0);
        final GoodDescActivtiy desc = open(good, "立刻秒杀");
        // The buyer starts without enough balance, so the click is refused with a toast and a
        // dialog, and no order is made.
        desc.findViewById(R.id.btn_buy).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof ReLoginDialog);
        assertEquals("余额不足", ShadowToast.getTextOfLatestToast());
        assertTrue(backend.shop.orders.isEmpty());
        // The dialog's action opens the recharge screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_relogin).performClick();
        assertEquals(ReChargeActivtiy.class.getName(),
                shadowOf(desc).getNextStartedActivity().getComponent().getClassName());

        buyer.balance = new BigDecimal("100");
        desc.findViewById(R.id.btn_buy).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof PayPasswordDialog);
        // With a wrong password the order already exists but stays unpaid, the balance is
        // untouched, and no confirm screen is started.
        enterPayPassword("654321");
        waitFor(() -> "支付密码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(Shop.UNPAID, backend.shop.orders.values().iterator().next().state());
        assertEquals(0, buyer.balance.compareTo(new BigDecimal("100")));
        assertTrue(shadowOf(desc).peekNextStartedActivity() == null);
    }
}
