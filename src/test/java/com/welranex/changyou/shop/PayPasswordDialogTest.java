/*
 * Checks the pay-password dialog under Robolectric. It builds the dialog on a set-up Activity,
 * registers a listener that records each password, shows the dialog and clicks its buttons. The
 * positive button must pass the listener the typed text with surrounding spaces trimmed and leave
 * the dialog open. The negative button must dismiss it.
 */
package com.welranex.changyou.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.ContextThemeWrapper;
import android.widget.EditText;

import com.welranex.changyou.ui.view.PayPasswordDialog;
import com.welranex.changyousports.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PayPasswordDialogTest {

    @Test
    public void okHandsOnTheTrimmedTextAndStaysOpenCancelCloses() {
        // The dialog is given an Activity that Robolectric has taken through setup(), so it has a
        // started Activity as its context.
        PayPasswordDialog dialog = new PayPasswordDialog(Robolectric.buildActivity(Activity.class).setup().get());
        // Final so the anonymous listener can capture it. Each callback appends, so the list also
        // records how many times the listener fired.
        final List<String> passwords = new ArrayList<>();
        dialog.setPayPasswordClickListener(new PayPasswordDialog.IPayPasswordListener() {
            @Override
            public void payPasswordClick(String password) {
                passwords.add(password);
            }
        });
        dialog.show();
        // The cast relies on the dialog's context being a ContextThemeWrapper, and its theme must
        // be the pay_password_dialog style.
        assertEquals(R.style.pay_password_dialog, ((ContextThemeWrapper) dialog.getContext()).getThemeResId());

        ((EditText) dialog.findViewById(R.id.et_dialog_pay_password)).setText("  1234 ");
        // The field holds "  1234 ", so a single "1234" in the list proves both trimming and
        // exactly one callback.
        dialog.findViewById(R.id.tv_dialog_positive_btn).performClick();
        assertEquals(Collections.singletonList("1234"), passwords);
        // Clicking OK only hands the password on and does not dismiss the dialog.
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.tv_dialog_negative_btn).performClick();
        assertFalse(dialog.isShowing());
    }
}
