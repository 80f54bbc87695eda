/*
 * Tests NfcActivity reading an eID card over NFC: a right PIN upgrades the user's eID grade, a
 * wrong one shows tries left, a locked card gets a warning, and cards that are not eID or not
 * activated get a toast. setUp runs WebActivityTest's setup (BackendStandIn and its registered,
 * cached PHONE), reports NFC hardware present and reaches NfcActivity through the home tab's more
 * menu. tap hands a card's tag to the activity the way foreground dispatch does, and enter types a
 * PIN on the dialog the read opened.
 */
package com.veltefen.eft.activity;

import static com.veltefen.eft.activity.WebActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.veltefen.eft.R;
import com.veltefen.eft.dialog.EidPinDialog;
import com.veltefen.eft.fragment.EidFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;
import standin.card.StandInEidCard;
import standin.card.StandInNfc;

@RunWith(RobolectricTestRunner.class)
public class NfcActivityTest {
    /**
     * Its setUp and tearDown are instance methods, so a held instance lets this class run them as
     * its own.
     */
    private final WebActivityTest web = new WebActivityTest();
    private ActivityController<NfcActivity> nfc;

    @Before
    public void setUp() throws Exception {
        web.setUp();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        // Both the adapter and the package manager report NFC before NfcActivity is built.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        // more opens the home tab and picks the upgrade item; awaitStarted pops the NfcActivity
        // intent it starts.
        nfc = Robolectric.buildActivity(NfcActivity.class, MainActivityTest.awaitStarted(MainActivityTest.more("e身份卡升级"), NfcActivity.class)).setup();
    }

    @After
    public void tearDown() {
        web.tearDown();
    }

    static StandInEidCard card(int tries) {
        // Every card has PIN "123456" and fixed byte values; tries is the PIN attempts left, so
        // card(3) shows two left after one wrong PIN and card(1) locks.
        return StandInEidCard.eidCard("123456", tries, new byte[]{0x10, 0x20, 0x30, 0x40}, new byte[]{0x01, 0x02}, null);
    }

    /** Taps the card: the foreground dispatch's intent comes back with the tag, through onNewIntent. */
    void tap(StandInEidCard card) throws Exception {
        // Sends the dispatch's pending intent with a fill-in carrying the tag; Robolectric records
        // the result as a started activity, which is popped and delivered.
        shadowOf(NfcAdapter.getDefaultAdapter(nfc.get())).getIntent().send(nfc.get(), 0,
                new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, StandInNfc.tagFor(card)));
        nfc.newIntent(shadowOf(nfc.get()).getNextStartedActivity());
        ShadowLooper.idleMainLooper();
    }

    static EidPinDialog enter(String pin) {
        // Assumes the latest dialog is the PIN dialog the tap opened.
        EidPinDialog dialog = (EidPinDialog) ShadowDialog.getLatestDialog();
        // Each digit is pressed by finding the keyboard button whose text is that digit.
        for (char c : pin.toCharArray()) click(find(dialog.findViewById(R.id.keyBoradView), Button.class, String.valueOf(c)));
        click(dialog.findViewById(R.id.btn_action));
        return dialog;
    }

    @Test
    public void rightPinUpgradesWrongPinShowsTriesLeft() throws Exception {
        StandInEidCard card = card(3);
        // BackendStandIn must know the card's certificate for the upgrade to succeed.
        BackendStandIn.knowCardCertificate(card.certificate());
        // Cleared so the later assertion shows that the success set it.
        EidFragment.isRefresh = false;
        tap(card);
        EidPinDialog dialog = enter("654321");
        assertTrue(dialog.isShowing());
        assertEquals(nfc.get().getString(R.string.eid_pin_err_tip, "2"), ((TextView) dialog.findViewById(R.id.tv_tip)).getText().toString());

        // Closed and the card tapped again, so a new read starts.
        click(dialog.findViewById(R.id.iv_close));
        tap(card);
        enter("123456");
        await(() -> nfc.get().isFinishing());
        Intent success = shadowOf(nfc.get()).getNextStartedActivity();
        assertEquals(SuccessActivity.class.getName(), success.getComponent().getClassName());
        assertEquals(3, success.getIntExtra("type", 0));
        assertTrue(success.getBooleanExtra("success", false));
        assertTrue(EidFragment.isRefresh);
        // The grade of WebActivityTest's PHONE, the one setUp registered.
        assertFalse(BackendStandIn.eidGrade(PHONE).isEmpty());

        // opened without a reset: its button waits for six digits all the same
        EidPinDialog fresh = new EidPinDialog(nfc.get());
        fresh.show(false);
        assertFalse(fresh.findViewById(R.id.btn_action).isClickable());
    }

    @Test
    public void lockedCardShowsItsWarning() throws Exception {
        tap(card(1));
        EidPinDialog dialog = enter("000000");
        // The lock closes the PIN dialog and another dialog shows the warning.
        assertFalse(dialog.isShowing());
        assertNotSame(dialog, ShadowDialog.getLatestDialog());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class,
                "该eID卡签名功能已被锁住，如需继续使用，可到中国工商银行办理eID签名密码重置业务。"));
    }

    @Test
    public void nonEidOrNotActivatedCardShowsToast() throws Exception {
        Dialog before = ShadowDialog.getLatestDialog();
        tap(StandInEidCard.nonEidCard("6222020200112233445"));
        assertEquals("eID卡读取失败，请重试", ShadowToast.getTextOfLatestToast());
        tap(StandInEidCard.notActivated("123456", 3, new byte[]{0x10}, new byte[]{0x01}, null));
        assertEquals("您的eID卡未激活，请激活后再使用", ShadowToast.getTextOfLatestToast());
        // Neither card opens any dialog.
        assertSame(before, ShadowDialog.getLatestDialog());
    }
}
