/*
 * Walks from the self tab through the device list, the device manager and the integral agreement
 * to the integral screen, then through the wallet and withdrawal screens, against the services
 * started by AppHarness.startStandIns. Scores seeded through StandIns.integral decide the totals
 * shown. StandIns.integral.payType decides how a withdrawal goes: with 0, paying is answered with
 * a "402" toast and nothing is recorded; with 1, the withdrawal is recorded and shows as
 * Transferring. A last withdrawal screen meets a replaced session key and must trigger the
 * re-login broadcast. The helpers find rows by the tags their adapters set.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.integral.ConfirmPayActivity;
import com.cydeza.meicloud.activity.integral.EditWalletActivity;
import com.cydeza.meicloud.activity.integral.ExtractIntegralActivity;
import com.cydeza.meicloud.activity.integral.IntegralActivity;
import com.cydeza.meicloud.activity.integral.WalletActivity;
import com.cydeza.meicloud.activity.setting.DeviceManagerActivity;
import com.cydeza.meicloud.activity.setting.IntegralAgreementActivity;
import com.cydeza.meicloud.bean.MbkConstants;
import com.cydeza.meicloud.constant.SessionManager;
import com.cydeza.meicloud.db.WalletDao;
import com.cydeza.meicloud.protocol.model.YunbangEntity;
import com.cydeza.stub.StandIns;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 30: integral, wallet, withdraw (its fee and status shown), and pay answered unpaid. */
@RunWith(RobolectricTestRunner.class)
public class IntegralJobTest {
    /**
     * Typed into both the wallet editor and the withdrawal form; the wallet check expects this
     * exact string to be stored.
     */
    private static final String WALLET = "0x5a0b54d5dc17e0aadc383d2db43b0a0d3e029c4c";

    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
        // Reset before each test so the first withdrawal meets the unpaid-fee answer; the test
        // switches it to 1 later.
        StandIns.integral.payType = 0;
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void integralShownWalletSavedAndAnUnpaidFeeWithdrawsNothing() {
        Activity home = AppHarness.homeWithDevice();
        long meiid = SessionManager.getInstance().getUid();
        // Ten days old, so these 50 points are extractable; with the one-day-old 12.5 the integral
        // total is 50 + 12.5 = 62.5, while only 50 can be withdrawn.
        StandIns.integral.addScore(meiid, StandIns.device.sn, 50, System.currentTimeMillis() - 10 * 86400000L);
        StandIns.integral.addScore(meiid, StandIns.device.sn, 12.5, System.currentTimeMillis() - 86400000L); // still locked

        home.findViewById(R.id.home_radio_view_self).performClick();
        AppHarness.idle(300);
        item(home.findViewById(R.id.self_listview), R.id.device_manager).performClick();
        Activity devices = AppHarness.follow(3000);
        ListView deviceList = devices.findViewById(R.id.device_list_listview);
        // The device list fills asynchronously, so the test polls until the row tagged with the
        // device whose mainsn is StandIns.device.sn exists.
        waitFor(() -> deviceRow(deviceList) != null);
        deviceRow(deviceList).performClick();
        Activity manager = AppHarness.follow(3000);
        assertEquals(DeviceManagerActivity.class, manager.getClass());
        ListView items = manager.findViewById(R.id.device_manager_listview);
        waitFor(() -> item(items, R.id.integral_setting) != null);
        item(items, R.id.integral_setting).performClick();
        // Tapping the integral setting shows an agreement dialog; its link opens
        // IntegralAgreementActivity, and consent is returned to the manager by hand with
        // receiveResult.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_integral_agreement_tv_agreement).performClick();
        Activity agreement = AppHarness.follow(3000);
        assertEquals(IntegralAgreementActivity.class, agreement.getClass());
        agreement.findViewById(R.id.integral_agreement_btn_consent).performClick();
        shadowOf(manager).receiveResult(agreement.getIntent(), shadowOf(agreement).getResultCode(), shadowOf(agreement).getResultIntent());
        // The integral entry appears only after the consent result reaches the manager screen.
        waitFor(() -> item(items, R.id.integral) != null);
        item(items, R.id.integral).performClick();
        Activity integral = AppHarness.follow(3000);
        assertEquals(IntegralActivity.class, integral.getClass());
        TextView current = integral.findViewById(R.id.integral_tv_current);
        // waitFor gives up silently after 5 s, so the next line asserts the value that was
        // awaited.
        waitFor(() -> "62.5".equals(current.getText().toString()));
        assertEquals("62.5", current.getText().toString());
        integral.findViewById(R.id.integral_rl_rule_description).performClick();
        assertTrue(AppHarness.visibleTexts(AppHarness.follow(3000)).contains(integral.getString(R.string.integral_rule_1)));

        integral.findViewById(R.id.integral_rl_extract_integral).performClick();
        Activity extract = AppHarness.follow(3000);
        assertEquals(ExtractIntegralActivity.class, extract.getClass());
        // The locked 12.5 is left out, so the extractable count reads 50, not 62.5.
        assertEquals(extract.getString(R.string.can_be_extracted_count) + ":50",
                ((TextView) extract.findViewById(R.id.extract_integral_tv_valid)).getText().toString());
        extract.findViewById(R.id.extract_integral_tv_wallet).performClick();
        Activity wallets = AppHarness.follow(3000);
        assertEquals(WalletActivity.class, wallets.getClass());
        ListView walletRows = wallets.findViewById(R.id.wallet_listview);
        walletRows.performItemClick(null, walletRows.getCount() - 1, 0); // the blank footer opens nothing
        wallets.findViewById(R.id.wallet_iv_add).performClick();
        Activity edit = AppHarness.follow(3000);
        assertEquals(EditWalletActivity.class, edit.getClass());
        AppHarness.type(edit, R.id.editwallet_et_wallet, WALLET);
        edit.findViewById(R.id.editwallet_btn_confirm).performClick();
        waitFor(edit::isFinishing);
        // The saved address is read back from WalletDao under the current user's meiid; it is the
        // only wallet there.
        assertEquals(WALLET, WalletDao.getInstance().findAllByMeiid(meiid).get(0).address);

        AppHarness.type(extract, R.id.extract_integral_et_wallet, WALLET);
        AppHarness.type(extract, R.id.extract_integral_et_count, "20");
        extract.findViewById(R.id.extract_integral_confirm).performClick();
        Activity pay = AppHarness.follow(5000);
        assertEquals(ConfirmPayActivity.class, pay.getClass());
        AppHarness.idle(500);
        // Opening the pay screen must not show pay_failed before anything is tapped.
        assertFalse(AppHarness.visibleTexts(pay).contains(pay.getString(R.string.pay_failed)));
        pay.findViewById(R.id.confirm_pay_checkbox_zfb).performClick();
        pay.findViewById(R.id.confirm_pay_btn_confirm).performClick();
        // With payType 0, confirming payment is answered with a toast starting "402". The empty
        // applies list shows no withdrawal was recorded.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().startsWith("402"));
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("402"));
        assertTrue(StandIns.integral.applies().isEmpty());

        // A fresh ExtractIntegralActivity is started from the same intent, now with payType 1, so
        // this withdrawal goes through without payment.
        StandIns.integral.payType = 1;
        Activity fromAmount = AppHarness.start(extract.getIntent());
        AppHarness.type(fromAmount, R.id.extract_integral_et_wallet, WALLET);
        AppHarness.type(fromAmount, R.id.extract_integral_et_count, "20");
        TextView fee = fromAmount.findViewById(R.id.extract_integral_tv_fee);
        waitFor(() -> fee.getText().toString().endsWith("SHC"));
        assertEquals("Fee: 1%", ((TextView) fromAmount.findViewById(R.id.extract_integral_tv_percent_fee)).getText().toString());
        assertEquals("Fee\uff1a0.2 SHC", fee.getText().toString());
        fromAmount.findViewById(R.id.extract_integral_confirm).performClick();
        waitFor(() -> !StandIns.integral.applies().isEmpty());
        integral.findViewById(R.id.integral_rl_extract_history).performClick();
        ListView records = AppHarness.follow(3000).findViewById(R.id.extract_history_listview);
        waitFor(() -> records.getCount() > records.getHeaderViewsCount() + records.getFooterViewsCount());
        // The first record sits after any header views, so the click position is the header count.
        // Its detail screen must show Transferring for the new withdrawal.
        records.performItemClick(null, records.getHeaderViewsCount(), 0);
        Activity detail = AppHarness.follow(3000);
        AppHarness.idle(300);
        assertTrue(AppHarness.visibleTexts(detail).toString(), AppHarness.visibleTexts(detail).contains("Transferring"));

        // The session runs out between opening the screen and confirming: the withdrawal's 500
        // answer carries no result, and the app asks to log in again.
        Activity expired = AppHarness.start(extract.getIntent());
        AppHarness.type(expired, R.id.extract_integral_et_wallet, WALLET);
        AppHarness.type(expired, R.id.extract_integral_et_count, "20");
        TextView expiredFee = expired.findViewById(R.id.extract_integral_tv_fee);
        waitFor(() -> expiredFee.getText().toString().endsWith("SHC"));
        // Broadcasts accumulate for the whole test, so this check confirms no re-login request was
        // sent before the expired confirm.
        assertFalse(reloginAsked());
        // The key is replaced only after the fee has loaded, so only the confirm request meets the
        // expired session.
        SessionManager.getInstance().setSessionKey("expired");
        expired.findViewById(R.id.extract_integral_confirm).performClick();
        waitFor(IntegralJobTest::reloginAsked);
        assertTrue(reloginAsked());
    }

    /**
     * Scans every broadcast the application has sent so far and reports whether any carries
     * ACTION_SEND_LOGIN_103_PROTOCOL.
     */
    private static boolean reloginAsked() {
        for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (MbkConstants.ACTION_SEND_LOGIN_103_PROTOCOL.equals(sent.getAction())) return true;
        }
        return false;
    }

    /**
     * Builds each row through the adapter and reads the entity tagged under R.id.obj on its root
     * view. It returns the root whose YunbangEntity mainsn equals the device serial, or null while
     * the adapter is absent or holds no match; waitFor polls on that null.
     */
    private static View deviceRow(ListView list) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list).findViewById(R.id.item_btn_rl_root);
            Object device = row == null ? null : row.getTag(R.id.obj);
            if (device instanceof YunbangEntity && StandIns.device.sn.equals(((YunbangEntity) device).mainsn)) {
                return row;
            }
        }
        return null;
    }

    /** The row (or switch) of a settings list that carries an item id, as its adapter makes it. */
    private static View item(ListView list, int id) {
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            // The switch part is tried before the row root, and only a visible part counts, so a
            // row that hides one of them still matches through the other.
            for (int part : new int[]{R.id.item_btn_sbtn, R.id.item_btn_rl_root}) {
                View v = row.findViewById(part);
                // Integer.valueOf(id).equals compares without unboxing the tag, so a row with no
                // id tag simply does not match.
                if (v != null && v.getVisibility() == View.VISIBLE && Integer.valueOf(id).equals(v.getTag(R.id.id))) {
                    return v;
                }
            }
        }
        return null;
    }

    /**
     * Polls against wall-clock time, up to about 5 s with 100 ms idles. It returns silently on
     * timeout, so callers assert afterwards where the outcome matters.
     */
    private static void waitFor(java.util.function.BooleanSupplier done) {
        long end = System.currentTimeMillis() + 5000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            AppHarness.idle(100);
        }
    }
}
