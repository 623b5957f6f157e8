/*
 * Robolectric tests that drive the wallet screens against the in-process backend that BackendTest
 * provides, with each test building a User, signing in, clicking through activities and waiting
 * with waitFor for replies that arrive asynchronously. The helper next reads the intent the
 * previous screen started and builds the new activity from it, so a click must come before each
 * call. The helpers records, rows and row read the consume-record list, leaving out the header and
 * footer views the pull-to-refresh list adds. Between steps, tests change fields on the backend
 * User directly to change what the server answers next.
 */
package com.welranex.changyou.money;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.welranex.backend.Money;
import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.activity.MainActivity;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

public class WalletTest extends BackendTest {

    static User user(String phone, int userType, String balance, String payPassword) {
        // Every user gets the login password "secret" and a nickname of "N" plus the phone, and
        // the balance is parsed from a string so its written scale is kept, for example "12.5" and
        // "100".
        User user = newUser(phone, "secret", "N" + phone, userType);
        user.balance = new BigDecimal(balance);
        // A null pay password is stored as the empty string, which the balance screen treats as
        // not set; any other value is stored as its MD5 digest.
        user.payPassword = payPassword == null ? "" : MD5Util.getMD5String(payPassword);
        return user;
    }

    /** The activity from's last start opened, checked to be of class cls, set up. */
    static <A extends Activity> A next(Activity from, Class<A> cls) {
        // getNextStartedActivity removes the intent from the queue, so a second call without a new
        // click finds nothing.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // Building from the started intent carries its extras into the new activity.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    static <A extends Activity> A open(Class<A> cls) {
        return Robolectric.buildActivity(cls).setup().get();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void toast(final String text) {
        // Polls because the toast appears only after the backend reply is handled, not during the
        // click.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The rows ConsumeRecordActivity shows once its first page has arrived. */
    static PullToRefreshListView records(User user, int expected) {
        // Signs in before opening the screen so the first page is fetched for this user.
        signIn(user);
        PullToRefreshListView list = (PullToRefreshListView) open(ConsumeRecordActivity.class).findViewById(R.id.list_consume_record);
        // Waits for an exact count, so with 12 records and pages of ten, expected must be 10 for
        // the first page.
        waitFor(() -> rows(list) == expected);
        return list;
    }

    static int rows(PullToRefreshListView list) {
        ListView rows = list.getRefreshableView();
        // The adapter counts header and footer views as items, so, for example, a count of 11 with
        // one header and no footer gives 10 data rows.
        return rows.getAdapter().getCount() - rows.getHeaderViewsCount() - rows.getFooterViewsCount();
    }

    static String row(PullToRefreshListView list, int index, int id) {
        ListView rows = list.getRefreshableView();
        // Adds the header count so index 0 is the first data row, and passes no recycled view so a
        // fresh row is inflated.
        View row = rows.getAdapter().getView(rows.getHeaderViewsCount() + index, null, rows);
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void walletShowsTheBalanceAndOpensRechargeAndCashOutOnlyWithAPayPassword() {
        // A coach (type 1) with a balance and no pay password.
        User coach = user("13800000001", 1, "12.5", null);
        signIn(coach);
        MainActivity main = open(MainActivity.class);
        main.findViewById(R.id.tv_tab_profile).performClick();
        // The profile tab fills in after the tab click, so the wallet row is waited for.
        waitFor(() -> main.findViewById(R.id.rl_wallet) != null);
        main.findViewById(R.id.rl_wallet).performClick();
        WalletActivty wallet = next(main, WalletActivty.class);
        wallet.findViewById(R.id.rl_wallet_balance).performClick();
        BalanceActivity balance = next(wallet, BalanceActivity.class);
        // The balance is shown with two decimals, so 12.5 becomes "12.50".
        waitFor(() -> "12.50".equals(text(balance, R.id.tv_balance_count)));
        // The cash-out button shows for type 1; the last step shows it hidden for type 0.
        assertEquals(View.VISIBLE, balance.findViewById(R.id.tv_balance_gain).getVisibility());

        balance.findViewById(R.id.tv_balance_recharge).performClick();
        toast("未设置支付密码");
        // Without a pay password, recharge only toasts and starts nothing.
        assertNull(shadowOf(balance).getNextStartedActivity());

        // Setting the digest on the backend user is enough, because the next click asks the server
        // again; peek waits without taking the intent, so next can still read it.
        coach.payPassword = MD5Util.getMD5String("123456");
        balance.findViewById(R.id.tv_balance_recharge).performClick();
        waitFor(() -> shadowOf(balance).peekNextStartedActivity() != null);
        next(balance, ReChargeActivtiy.class);
        balance.findViewById(R.id.tv_balance_gain).performClick();
        waitFor(() -> shadowOf(balance).peekNextStartedActivity() != null);
        next(balance, GainCashActivity.class);

        // With account state "2" the balance screen shows the frozen-account toast and "N/A" in
        // place of an amount.
        coach.accountState = "2";
        BalanceActivity frozen = open(BalanceActivity.class);
        toast("资金状态出现异常，账号被冻结，请联系客服");
        assertEquals("N/A", text(frozen, R.id.tv_balance_count));

        signIn(user("13800000002", 0, "1", "123456"));
        assertEquals(View.GONE, open(BalanceActivity.class).findViewById(R.id.tv_balance_gain).getVisibility());
    }

    @Test
    public void aRechargeWaitsForTheProvidersCallbackThenCreditsTheBalance() throws Exception {
        User member = user("13800000003", 0, "10", "123456");
        signIn(member);
        ReChargeActivtiy recharge = open(ReChargeActivtiy.class);
        EditText amount = (EditText) recharge.findViewById(R.id.et_recharge_amount);
        // The amount filter completes a leading "." to "0.5" and drops a third decimal rather than
        // rounding it, so "20.505" becomes "20.50".
        amount.setText(".5");
        assertEquals("0.5", amount.getText().toString());
        amount.setText("20.505");
        assertEquals("20.50", amount.getText().toString());
        recharge.findViewById(R.id.tv_recharge).performClick();
        PopupWindow pay = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Choosing the empty option and submitting is refused with a toast while the payment popup
        // stays open.
        pay.getContentView().findViewById(R.id.rl_img_check_null).performClick();
        pay.getContentView().findViewById(R.id.tv_pay_item).performClick();
        assertEquals("必须选择一种付款方式", ShadowToast.getTextOfLatestToast());
        assertTrue(pay.isShowing());

        // Choosing this option records payType 1 on the order.
        pay.getContentView().findViewById(R.id.rl_zhifubao).performClick();
        pay.getContentView().findViewById(R.id.tv_pay_item).performClick();
        toast("充值申请已提交");
        assertTrue(recharge.isFinishing());
        // Takes the only recharge order the backend holds.
        Money.Recharge order = backend.money.recharges.values().iterator().next();
        assertEquals(new BigDecimal("20.50"), order.amount);
        assertEquals(1, order.payType);
        assertFalse(order.paid);
        // The order stays unpaid and the balance unchanged until the provider's callback arrives.
        assertEquals(new BigDecimal("10"), member.balance);

        // The payment provider's notification, sent to the URL the app gave.
        HttpURLConnection callback = (HttpURLConnection) new URL(order.notifyUrl).openConnection();
        // Posts a form body with the order id and a success status; the backend answers "success"
        // and credits the balance.
        callback.setDoOutput(true);
        try (OutputStream out = callback.getOutputStream()) {
            out.write(("out_trade_no=" + order.id + "&trade_status=TRADE_SUCCESS").getBytes("UTF-8"));
        }
        assertEquals("success", new Scanner(callback.getInputStream(), "UTF-8").next());
        BalanceActivity balance = open(BalanceActivity.class);
        // The new balance is 10 plus 20.50, which is 30.50.
        waitFor(() -> "30.50".equals(text(balance, R.id.tv_balance_count)));
        // The credit appears as a single record whose amount carries a plus sign.
        assertEquals("+20.50", row(records(member, 1), 0, R.id.tv_consume_amount));
    }

    @Test
    public void aCoachCashesOutNoMoreThanTheBalance() {
        User coach = user("13800000004", 1, "100", "123456");
        signIn(coach);
        GainCashActivity cash = open(GainCashActivity.class);
        EditText amount = (EditText) cash.findViewById(R.id.et_gain_cash_count);
        // An empty amount is refused with a toast.
        cash.findViewById(R.id.tv_gain_cash).performClick();
        assertEquals("请输入提现金额", ShadowToast.getTextOfLatestToast());
        // 150 exceeds the balance of 100, so the request is refused and the balance stays at 100.
        amount.setText("150");
        cash.findViewById(R.id.tv_gain_cash).performClick();
        toast("余额不足，无法提现");
        assertEquals(new BigDecimal("100"), coach.balance);
        amount.setText("40");
        cash.findViewById(R.id.tv_gain_cash).performClick();
        toast("提现申请成功");
        // The amount is deducted when the request succeeds: 100 minus 40 leaves 60.
        assertEquals(new BigDecimal("60"), coach.balance);
    }

    @Test
    public void bankCardShowsTheIdentificationAndRecordsPageByTen() {
        User coach = user("13800000005", 1, "0", "123456");
        coach.realName = "张三";
        coach.bankCard = "6222020000000000";
        signIn(coach);
        BankCardActivity card = open(BankCardActivity.class);
        waitFor(() -> "6222020000000000".equals(text(card, R.id.tv_bank_card)));
        assertEquals("张三", text(card, R.id.tv_bank_user_name));

        // With no records yet, the list's empty view is shown.
        assertEquals(View.VISIBLE, records(coach, 0).getRefreshableView().getEmptyView().getVisibility());
        for (int i = 1; i <= 12; i++) {
            // Adds 12 consume records with amounts 1 to 12; consume amounts are shown with a minus
            // sign.
            backend.money.record(coach, "consume", new BigDecimal(i), "商品" + i);
        }
        PullToRefreshListView list = records(coach, 10);
        assertEquals(View.GONE, list.getRefreshableView().getEmptyView().getVisibility());
        // The newest record comes first, so row 0 holds record 12.
        assertEquals("商品12", row(list, 0, R.id.tv_consume_msg));
        assertEquals("-12.00", row(list, 0, R.id.tv_consume_amount));
        // The load-more listener is read from the list's private field so that paging can run
        // without a gesture.
        PullToRefreshBase.OnRefreshListener2<ListView> pull = ReflectionHelpers.getField(list, "mOnRefreshListener2");
        pull.onPullUpToRefresh(null);
        // The second page adds the remaining 2 records, so the last row is the oldest one.
        waitFor(() -> rows(list) == 12);
        assertEquals("商品1", row(list, 11, R.id.tv_consume_msg));
        pull.onPullUpToRefresh(null);
        // A third pull finds nothing more and toasts at once, so no waiting is needed.
        assertEquals("已经没有更多了", ShadowToast.getTextOfLatestToast());
    }
}
