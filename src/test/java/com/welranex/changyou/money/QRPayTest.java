/*
 * Covers QR codes end to end. QRActivity renders a fee code with an amount and description, a club
 * code or a user code. MainActivity decodes a bitmap picked from the gallery or passed to
 * scanQRImage and opens the matching screen. Paying a fee goes through PayMoneyActivity, which
 * checks the account state, whether a pay password is set, the password itself and the balance, in
 * that order. Only then does it move the money and record it for both users, and a paid fee code
 * cannot be paid twice. Helpers from WalletTest create users, open screens, read texts and
 * records, and wait for toasts.
 */
package com.welranex.changyou.money;

import static com.welranex.changyou.money.WalletTest.next;
import static com.welranex.changyou.money.WalletTest.open;
import static com.welranex.changyou.money.WalletTest.records;
import static com.welranex.changyou.money.WalletTest.row;
import static com.welranex.changyou.money.WalletTest.text;
import static com.welranex.changyou.money.WalletTest.toast;
import static com.welranex.changyou.money.WalletTest.user;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;

import com.welranex.backend.Clubs;
import com.welranex.backend.User;
import com.welranex.changyou.BackendTest;
import com.welranex.changyou.activity.GroupDescUnaddActivity;
import com.welranex.changyou.activity.MainActivity;
import com.welranex.changyou.activity.UserInfoActivity;
import com.welranex.changyou.ui.view.paypassword.GridPasswordView;
import com.welranex.changyou.ui.view.paypassword.PayPasswordDialog;
import com.welranex.changyou.utils.MD5Util;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigDecimal;

public class QRPayTest extends BackendTest {

    /**
     * The type extra selects the kind of code, as the tests use them: 1 for a fee, 2 for a club, 3
     * for a user.
     */
    private static Intent qrIntent(String type) {
        return new Intent(RuntimeEnvironment.getApplication(), QRActivity.class).putExtra("type", type);
    }

    /** The QR image QRActivity shows for intent; for type "1" after entering amount and description. */
    private static Bitmap qr(Intent intent, String amount, String desc) {
        QRActivity activity = Robolectric.buildActivity(QRActivity.class, intent).setup().get();
        // Only fee codes take input; a null amount skips the form.
        if (amount != null) {
            ((EditText) activity.findViewById(R.id.et_qr_amount)).setText(amount);
            ((EditText) activity.findViewById(R.id.et_qr_desc)).setText(desc);
            activity.findViewById(R.id.tv_qr_confirm).performClick();
        }
        ImageView image = (ImageView) activity.findViewById(R.id.img_qr);
        // The image becomes visible only once the code exists, which for a fee code follows the
        // confirm tap.
        waitFor(() -> image.getVisibility() == View.VISIBLE);
        return ((BitmapDrawable) image.getDrawable()).getBitmap();
    }

    private static PopupWindow menu(MainActivity main) {
        // The right-hand title layout opens a popup menu, so the application's newest popup window
        // is that menu.
        main.getRightLayout().performClick();
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    /** Taps the pay row and enters password in the pay-password dialog. */
    private static void pay(PayMoneyActivity pay, String password) {
        // Remembered so the wait can tell the new pay-password dialog apart from any earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        pay.findViewById(R.id.rl_money_pay).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() instanceof PayPasswordDialog);
        ((GridPasswordView) ShadowDialog.getLatestDialog().findViewById(R.id.gpv_pay_password)).setPassword(password);
    }

    @Test
    public void aMemberScansACoachsFeeQrAndPaysItFromTheBalance() {
        User coach = user("13900000001", 1, "0", null);
        User payer = user("13900000002", 0, "100", "123456");
        signIn(coach);
        MainActivity coachMain = open(MainActivity.class);
        // The coach's menu entry opens QRActivity for a fee, which the test catches as the next
        // started activity.
        menu(coachMain).getContentView().findViewById(R.id.rl_money).performClick();
        Bitmap picture = qr(shadowOf(coachMain).getNextStartedActivity(), "30", "网球课");

        // The member picks a picture of the QR code from the gallery (menu item 0).
        signIn(payer);
        MainActivity main = open(MainActivity.class);
        menu(main).getContentView().findViewById(R.id.rl_scan).performClick();
        // Choosing the gallery starts a picker, whose result is faked below.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_gallery).performClick();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, png);
        Uri uri = Uri.parse("content://media/external/images/media/7");
        // Registers the PNG bytes under a content URI, so the app reads the QR picture back
        // through its content resolver.
        shadowOf(main.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(png.toByteArray()));
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(uri));

        PayMoneyActivity pay = next(main, PayMoneyActivity.class);
        assertEquals(coach.userName, text(pay, R.id.tv_money_name));
        assertEquals("网球课", text(pay, R.id.tv_money_desc));
        // Amounts show two decimals, so 30 becomes 30.00.
        assertEquals("30.00", text(pay, R.id.tv_money_account));
        pay(pay, "123456");
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        assertEquals("30.00", text(next(pay, PaySuccessActivity.class), R.id.tv_success_account));
        // The payer had 100 and paid 30, leaving 70; the coach started at 0 and received 30.
        assertEquals(new BigDecimal("70"), payer.balance);
        assertEquals(new BigDecimal("30"), coach.balance);
        // Reads page 1 of each user's records; the first row shows the payment with its sign.
        assertEquals("-30.00", row(records(payer, 1), 0, R.id.tv_consume_amount));
        assertEquals("+30.00", row(records(coach, 1), 0, R.id.tv_consume_amount));
    }

    @Test
    public void payingChecksTheAccountThePayPasswordAndTheBalanceAndPaysAFeeOnce() {
        User coach = user("13900000003", 1, "0", null);
        // The payer starts with 10 and no pay password, so the checks below fail one after
        // another.
        User payer = user("13900000004", 0, "10", null);
        signIn(coach);
        Bitmap picture = qr(qrIntent("1"), "30", "课");
        signIn(payer);
        MainActivity main = open(MainActivity.class);
        assertTrue(main.scanQRImage(picture));
        PayMoneyActivity pay = next(main, PayMoneyActivity.class);

        // A frozen account is rejected before any password is asked for.
        payer.accountState = "2";
        pay.findViewById(R.id.rl_money_pay).performClick();
        toast("资金状态出现异常，账号被冻结，请联系客服");
        payer.accountState = "1";
        // The account is active again, but no pay password is set, so the tap ends at the
        // missing-password toast.
        pay.findViewById(R.id.rl_money_pay).performClick();
        toast("未设置支付密码");
        payer.payPassword = MD5Util.getMD5String("123456");
        pay(pay, "654321");
        toast("支付密码错误");
        // The password is right, but the fee of 30 exceeds the balance of 10.
        pay(pay, "123456");
        toast("余额不足");
        // None of the rejections opened the success screen or changed the balance.
        assertNull(shadowOf(pay).getNextStartedActivity());
        assertEquals(new BigDecimal("10"), payer.balance);

        // With 50 in the balance the payment goes through and leaves 20.
        payer.balance = new BigDecimal("50");
        pay(pay, "123456");
        waitFor(() -> shadowOf(pay).peekNextStartedActivity() != null);
        // Scanning the same picture again reaches the pay screen, but the fee code was already
        // paid and is refused, so the balance stays at 20.
        assertTrue(main.scanQRImage(picture));
        pay(next(main, PayMoneyActivity.class), "123456");
        toast("收款码已失效");
        assertEquals(new BigDecimal("20"), payer.balance);
    }

    @Test
    public void clubAndUserQrCodesOpenTheirScreensAndOtherPicturesOpenNothing() {
        User member = user("13900000005", 0, "0", null);
        signIn(member);
        // A bare club with id G7 is put straight into the backend map.
        backend.clubs.groups.put("G7", new Clubs.Group());
        Bitmap club = qr(qrIntent("2").putExtra("group_id", "G7"), null, null);
        Bitmap friend = qr(qrIntent("3").putExtra("user_code", member.userCode), null, null);
        MainActivity main = open(MainActivity.class);
        // A club code opens the unjoined club detail with its group id.
        assertTrue(main.scanQRImage(club));
        Intent group = shadowOf(main).getNextStartedActivity();
        assertEquals(GroupDescUnaddActivity.class.getName(), group.getComponent().getClassName());
        assertEquals("G7", group.getStringExtra("group_id"));
        assertTrue(main.scanQRImage(friend));
        Intent user = shadowOf(main).getNextStartedActivity();
        assertEquals(UserInfoActivity.class.getName(), user.getComponent().getClassName());
        assertEquals(member.userCode, user.getStringExtra("user_code"));

        // A blank picture holds no code at all, so scanning fails with a toast.
        assertFalse(main.scanQRImage(Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)));
        assertEquals("未识别到二维码", ShadowToast.getTextOfLatestToast());
        // A valid QR code whose content is none of the app's codes is rejected with a different
        // toast.
        assertFalse(main.scanQRImage(QRActivity.createQRBitmap("http://example.com/", 300)));
        assertEquals("无法识别的二维码", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());

        // Only a coach collects a fee.
        QRActivity collect = Robolectric.buildActivity(QRActivity.class, qrIntent("1")).setup().get();
        ((EditText) collect.findViewById(R.id.et_qr_amount)).setText("30");
        ((EditText) collect.findViewById(R.id.et_qr_desc)).setText("课");
        // The signed-in member is not a coach, so confirming is refused and no code image appears.
        collect.findViewById(R.id.tv_qr_confirm).performClick();
        toast("只有教练可以收款");
        assertEquals(View.GONE, collect.findViewById(R.id.img_qr).getVisibility());
    }
}
