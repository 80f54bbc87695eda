/*
 * Drives MainActivity and the screens it starts under Robolectric, with BackendStandIn answering
 * the network calls: the update offer, SMS login, the QR code with its refresh and scan, the
 * newbie and activation dialogs, the granted-records list, logout and the service tiles. Each test
 * seeds users and the cached login phone through login(), builds activities, then polls with
 * await, awaitStarted or shown until asynchronous replies reach the UI. awaitStarted, decode,
 * shown and more are static so NfcActivityTest reuses them. tearDown stops BackendStandIn and
 * resets RxJavaHooks, so a TestScheduler installed by one test does not reach the next.
 */
package com.veltefen.eft.activity;

import android.support.v4.content.FileProvider;
import static com.veltefen.eft.activity.WebActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;


import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.eft.EidApplication;
import com.veltefen.eft.R;
import com.veltefen.eft.dialog.NewbieDialog;
import com.veltefen.eft.dialog.TipDialog;
import com.veltefen.eft.net.NetCode;
import com.veltefen.eft.utils.DevicesUtils;
import com.veltefen.eft.view.VerificationCodeButton;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import java.util.HashMap;
import org.robolectric.util.ReflectionHelpers;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import in.srain.cube.views.ptr.PtrFrameLayout;
import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import standin.backend.BackendStandIn;
import standin.camera.StandInCamera;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Hides the PHONE that the static import of WebActivityTest brings in, so this class uses its
     * own number while NfcActivityTest, which declares none, gets WebActivityTest's.
     */
    static final String PHONE = "13900000002";
    /**
     * Read in setUp; login passes it to registerUser and setIdStatus so BackendStandIn's records
     * name the IMEI that DevicesUtils reports for this device.
     */
    String imei;

    @Before
    public void setUp() {
        BackendStandIn.start();
        imei = DevicesUtils.getImei(RuntimeEnvironment.getApplication());
        // FileProvider keeps the roots of the first app it served; each test has a new data dir
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
    }

    @After
    public void tearDown() {
        // Undoes any setOnComputationScheduler a test made, before the backend stops.
        RxJavaHooks.reset();
        BackendStandIn.stop();
    }

    /**
     * Seeds BackendStandIn and caches the phone without starting any screen: "02" leaves the phone
     * unregistered (the home tab then shows NewbieDialog), "01" registers it and sets its ID
     * status to "01" (the home tab then shows the activation TipDialog), and any other value, as
     * "00", only registers it.
     */
    void login(String phone, String status) {
        SharedCache.getInstance(RuntimeEnvironment.getApplication()).put("loginPhone", phone);
        if (!"02".equals(status)) BackendStandIn.registerUser(phone, "123456", "张三", "110101199001011234", imei);
        if ("01".equals(status)) BackendStandIn.setIdStatus(phone, imei, "01");
    }

    /** The next screen started of that class (Intent.class: one started by action), skipping others. */
    static Intent awaitStarted(Activity a, Class<?> type) throws InterruptedException {
        // A one-element array, since the lambda cannot assign a local; each poll pops one recorded
        // start, so intents of other classes are consumed and lost rather than kept for later
        // calls. An intent with no component, as the installer's ACTION_VIEW, counts as
        // Intent.class; if none matches within await's limit the test fails.
        Intent[] next = new Intent[1];
        await(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null && type.getName().equals(
                next[0].getComponent() == null ? Intent.class.getName() : next[0].getComponent().getClassName()));
        return next[0];
    }

    static String decode(ImageView v) throws Exception {
        // The drawable is cast to BitmapDrawable, so an image set any other way throws
        // ClassCastException.
        Bitmap b = ((BitmapDrawable) v.getDrawable()).getBitmap();
        int[] px = new int[b.getWidth() * b.getHeight()];
        b.getPixels(px, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
        // PURE_BARCODE tells ZXing the image holds only the upright code; a missing or unreadable
        // code throws, which callers either let fail the test or catch to keep polling.
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(b.getWidth(), b.getHeight(), px))), Map.of(DecodeHintType.PURE_BARCODE, true)).getText();
    }

    static <T extends Dialog> T shown(Class<T> type) {
        // isShowing filters out dialogs shown earlier and since dismissed; the first match is
        // returned, else null.
        for (Dialog d : ShadowDialog.getShownDialogs()) if (type.isInstance(d) && d.isShowing()) return type.cast(d);
        return null;
    }

    /** Opens the home tab, once it has logged in, and picks the item of its 更多 list. */
    static MainActivity more(String item) throws InterruptedException {
        // Needs a cached login phone, else MainActivity starts LoginActivity instead.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The user info appears only once the home tab's login reply is in, so the menu is opened
        // after that.
        await(() -> EidApplication.getInstance().getUserInfo() != null);
        click(main.findViewById(R.id.btn_title_back));
        // Takes the latest dialog to be the menu that btn_title_back just opened, and matches the
        // item by its exact text.
        click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, item));
        return main;
    }

    @Test
    public void startOffersUpdateForcedOrOptionalDownloadsAndInstalls() throws Exception {
        login(PHONE, "00");
        // The last argument marks the update as forced, as the hidden close and next-time controls
        // below show.
        BackendStandIn.setApkVersion("1.0.10", "修复问题", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity hands off to UpdateAppActivity and finishes itself; the popped intent is
        // kept for another screen at the end.
        Intent update = awaitStarted(main, UpdateAppActivity.class);
        assertTrue(main.isFinishing());

        UpdateAppActivity forced = Robolectric.buildActivity(UpdateAppActivity.class, update).setup().get();
        assertEquals("最新版本：V1.0.10", ((TextView) forced.findViewById(R.id.tv_version)).getText().toString());
        assertEquals(View.GONE, forced.findViewById(R.id.tv_next_time).getVisibility());
        assertEquals(View.GONE, forced.findViewById(R.id.iv_close).getVisibility());
        // A forced update ignores back.
        forced.onBackPressed();
        assertFalse(forced.isFinishing());
        click(forced.findViewById(R.id.btn_action));
        assertEquals(View.VISIBLE, forced.findViewById(R.id.layout_progress).getVisibility());
        // The install intent is implicit, so awaitStarted matches it as Intent.class; its content
        // URI comes from the FileProvider whose cache setUp cleared.
        Intent install = awaitStarted(forced, Intent.class);
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("com.veltefen.eid.fileprovider", install.getData().getAuthority());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The progress bar is at its maximum before the installer starts.
        assertEquals(100, ((ProgressBar) forced.findViewById(R.id.progressBar)).getProgress());
        assertTrue(forced.isFinishing());

        // optional: "next time" goes back to the home tab, which does not ask again
        BackendStandIn.setApkVersion("1.1", "", false);
        // A new home screen, so it fetches version 1.1, this time optional.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        UpdateAppActivity optional = Robolectric.buildActivity(UpdateAppActivity.class, awaitStarted(main, UpdateAppActivity.class)).setup().get();
        click(optional.findViewById(R.id.tv_next_time));
        Intent back = awaitStarted(optional, MainActivity.class);
        // The tab to select travels as the tabId extra.
        assertEquals(R.id.rb_eid, back.getIntExtra("tabId", 0));
        assertTrue(optional.isFinishing());

        // a file the server no longer has: failure toast and the app closes
        optional = Robolectric.buildActivity(UpdateAppActivity.class, update).setup().get();
        click(optional.findViewById(R.id.btn_action));
        await(() -> "下载安装包失败".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(optional.isFinishing());
    }

    @Test
    public void loginRefusesBadPhoneAndCodeThenHomeLogsIn() throws Exception {
        // No login() call, so no phone is cached and MainActivity opens LoginActivity; the
        // controller is kept so the home tab can receive the later intent.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, awaitStarted(c.get(), LoginActivity.class)).setup().get();
        EditText phone = login.findViewById(R.id.et_phone), code = login.findViewById(R.id.et_code);
        TextView tip = login.findViewById(R.id.tv_tip);
        // Seven digits fail the phone check before any request is sent.
        phone.setText("1390000");
        click(login.findViewById(R.id.btn_get_code));
        assertEquals("*请输入正确的手机号码", tip.getText().toString());
        phone.setText(PHONE);
        // A code typed before one was requested is refused locally.
        code.setText("123");
        click(login.findViewById(R.id.btn_login));
        assertEquals("请先获取短信验证码", tip.getText().toString());
        VerificationCodeButton getCode = login.findViewById(R.id.btn_get_code);
        click(getCode);
        assertFalse(getCode.isEnabled()); // no second code replaces the first while it counts down
        // Waits both for BackendStandIn to record the sent code and for the success toast.
        await(() -> BackendStandIn.smsCode(PHONE, NetCode.SMS_LOGIN) != null && "验证码已发送".equals(ShadowToast.getTextOfLatestToast()));
        String sms = BackendStandIn.smsCode(PHONE, NetCode.SMS_LOGIN);
        // Picks a six-digit code sure to differ from the one sent, so the server refuses it.
        code.setText(sms.equals("000000") ? "111111" : "000000");
        click(login.findViewById(R.id.btn_login));
        await(() -> "验证码错误".equals(tip.getText().toString())); // refused by the server
        // Sixty seconds of looper time run the countdown to its end, which re-enables the button.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(getCode.isEnabled());
        assertEquals("重新获取验证码", getCode.getText().toString());
        // A refused login caches no phone.
        assertEquals("", SharedCache.getInstance(login).get("loginPhone", ""));
        code.setText(sms);
        click(login.findViewById(R.id.btn_login));
        Intent home = awaitStarted(login, MainActivity.class);
        assertEquals(PHONE, SharedCache.getInstance(login).get("loginPhone", ""));
        assertTrue(login.isFinishing());

        // the home tab logs in with the new phone: not registered yet, so the newbie dialog shows
        c.pause().newIntent(home).resume();
        await(() -> shown(NewbieDialog.class) != null);
    }

    @Test
    public void homeShowsQrByStatusRefreshesItAndScans() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Replaces the computation scheduler, so the QR refresh timer fires only when the test
        // advances or triggers this clock.
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        login(PHONE, "00");
        // Port 1 on the loopback refuses connections; the property stays set until something
        // replaces it.
        System.setProperty("eid.base_url", "http://127.0.0.1:1/"); // no server: the failed login is told
        Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> "网络异常，请稍后重试".equals(ShadowToast.getTextOfLatestToast()));
        // Restarting BackendStandIn before the second activity is what lets its login succeed.
        BackendStandIn.start();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView qr = main.findViewById(R.id.iv_qr_code);
        // the first refresh is due at once, when the login reply (racing with setup) has started it
        await(() -> { clock.triggerActions(); return qr.getDrawable() != null; });
        String first = decode(qr);
        // The code shows the seqid BackendStandIn last issued for this phone, and the app keeps
        // the same value in sequenceid.
        assertEquals(BackendStandIn.qrSeqid(PHONE), first);
        assertEquals(first, EidApplication.getInstance().sequenceid);
        assertEquals(View.VISIBLE, main.findViewById(R.id.scrollView).getVisibility());
        // One minute of scheduler time makes the next refresh due, which asks the backend for a
        // new seqid.
        clock.advanceTimeBy(1, TimeUnit.MINUTES);
        await(() -> !first.equals(BackendStandIn.qrSeqid(PHONE)));
        // The image may still be the old one or be mid-update, so a decode failure just means poll
        // again.
        await(() -> { try { return decode(qr).equals(BackendStandIn.qrSeqid(PHONE)); } catch (Exception e) { return false; } });

        // a service scans the shown code: its push asks for the PIN (type 4)
        BackendStandIn.scanQr(decode(qr));
        // The push for the scanned seqid opens the PIN screen with TYPE_PUSH_GRANTED.
        assertEquals(InputPassWordActivity.TYPE_PUSH_GRANTED, awaitStarted(main, InputPassWordActivity.class).getIntExtra("type", -1));

        // scan: the camera sees a QR code; its text comes back and is shown as a QR code
        click(main.findViewById(R.id.btn_title_right));
        // Pops the scan request, which receiveResult below needs to match.
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        // Granted before ScanActivity is built, since it opens the camera during setup.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        StandInCamera.setFrame(CodeUtils.createImage("https://example.org/x?id=7", 300, 300, null));
        // ScanActivity decodes the frame during setup and finishes with the text at once.
        ScanActivity s = Robolectric.buildActivity(ScanActivity.class, scan).setup().get();
        assertTrue(s.isFinishing());
        assertEquals("https://example.org/x?id=7", shadowOf(s).getResultIntent().getStringExtra(CodeUtils.RESULT_STRING));
        // Returns the scan result to the home tab, which then draws the scanned text as its QR
        // code.
        shadowOf(main).receiveResult(scan, Activity.RESULT_OK, shadowOf(s).getResultIntent());
        assertEquals("https://example.org/x?id=7", decode(qr));
    }

    @Test
    public void homeNewbieLeadsToPrivacyAndRegistrationAndActivationToPin() throws Exception {
        // "02": unregistered, so NewbieDialog shows and the QR area stays hidden.
        login(PHONE, "02");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(NewbieDialog.class) != null);
        assertEquals(View.GONE, main.findViewById(R.id.scrollView).getVisibility());
        NewbieDialog newbie = shown(NewbieDialog.class);
        click(newbie.findViewById(R.id.btn_action));
        // Pops the privacy page request; receiveResult needs this same intent.
        Intent web = shadowOf(main).getNextStartedActivityForResult().intent;
        assertTrue(web.getStringExtra("browser_url").endsWith("app/common/privacy_a.html"));
        assertTrue(web.getBooleanExtra("isShowButton", false));
        // RESULT_OK stands for agreeing, which leads to the registration choice and closes the
        // dialog.
        shadowOf(main).receiveResult(web, Activity.RESULT_OK, null);
        assertNotNull(awaitStarted(main, RegisterWayActivity.class));
        assertFalse(newbie.isShowing());

        // A second, registered phone whose ID status "01" brings up the TipDialog instead.
        login("13900000003", "01");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        await(() -> shown(TipDialog.class) != null);
        TipDialog active = shown(TipDialog.class);
        assertEquals(main.getString(R.string.eid_changed_content), ((TextView) active.findViewById(R.id.tv_content)).getText().toString());
        click(active.findViewById(R.id.btn_action));
        assertEquals(InputPassWordActivity.TYPE_ACTIVATE_VERIFYPIN, shadowOf(main).getNextStartedActivityForResult().intent.getIntExtra("type", -1));
    }

    /** The granted tab, its refresh header moving at once: the paused looper's clock never ends a timed scroll. */
    static RecyclerView grantedTab(MainActivity main) {
        click(main.findViewById(R.id.rb_granted));
        PtrFrameLayout ptr = main.findViewById(R.id.ptr_frame);
        ptr.setDurationToClose(0);
        ptr.setDurationToCloseHeader(0);
        return main.findViewById(R.id.recyclerView);
    }

    @Test
    public void grantedRecordsPageRefreshAndShowEmpty() throws Exception {
        login(PHONE, "00");
        // Fifteen grants with distinct times, seconds 11 to 25, more than one ten-record page
        // holds.
        for (int i = 1; i <= 15; i++) BackendStandIn.addGrant(PHONE, "应用" + i, "2024-01-01 10:00:" + (10 + i));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = grantedTab(main);
        // Lets the refresh header's shortest showing pass before the first page is checked.
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        // The first page: ten records plus two items that are not records.
        await(() -> list.getAdapter().getItemCount() == 1 + 10 + 1);
        // Scrolling to the last item, index 11, loads the second page with the five remaining
        // records.
        list.scrollToPosition(11);
        await(() -> list.getAdapter().getItemCount() == 1 + 15 + 1);
        // A grant with no time, added after both pages loaded, so only a new refresh can show it.
        BackendStandIn.addGrant(PHONE, "新应用", null);
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS); // the refresh header's shortest showing
        // The pull gesture starts a refresh only with the list at its top.
        list.scrollToPosition(0);
        ShadowLooper.idleMainLooper();
        // a finger pulls the list down past the refresh header and lets go
        View frame = main.findViewById(R.id.ptr_frame);
        long t = SystemClock.uptimeMillis();
        // Eleven events 40 px apart, from y 100 to 500, one millisecond per pixel.
        for (int y = 0; y <= 400; y += 40) {
            frame.dispatchTouchEvent(MotionEvent.obtain(t, t + y, y == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, 100, 100 + y, 0));
        }
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t + 500, MotionEvent.ACTION_UP, 100, 500, 0));
        // A refresh loads the first page again, so the count is back to twelve.
        await(() -> list.getAdapter().getItemCount() == 1 + 10 + 1);
        ShadowLooper.idleMainLooper();
        // The first record view holds the grant just added.
        assertEquals("新应用", ((TextView) list.findViewById(R.id.tv_name)).getText().toString());

        login("13900000004", "00");
        // This phone has no grants; the adapter then holds only the empty view.
        RecyclerView empty = grantedTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        await(() -> find(empty, TextView.class, "暂无记录") != null);
        assertEquals(1, empty.getAdapter().getItemCount());
        // refused by the server: its reason, and the empty view too
        login("13900000005", "01");
        RecyclerView refused = grantedTab(Robolectric.buildActivity(MainActivity.class).setup().get());
        ShadowLooper.idleMainLooper(600, TimeUnit.MILLISECONDS);
        await(() -> find(refused, TextView.class, "暂无记录") != null);
        assertEquals("用户未开通e身份或未在本终端激活", ShadowToast.getTextOfLatestToast());
        // no server: the refresh ends all the same
        PtrFrameLayout ptr = (PtrFrameLayout) empty.getParent();
        // Each poll moves the paused looper 100 ms forward, so delayed steps of the refresh can
        // run.
        java.util.function.BooleanSupplier ended = () -> { ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS); return !ptr.isRefreshing(); };
        // Lets a refresh still running end first, so the assertions below see the new one.
        await(ended);
        System.setProperty("eid.base_url", "http://127.0.0.1:1/");
        ptr.autoRefresh();
        // The refresh starts at once, before any network reply.
        assertTrue(ptr.isRefreshing());
        await(ended);
    }

    @Test
    public void homeListLogsOutAfterConfirming() throws Exception {
        login(PHONE, "00");
        MainActivity main = more("退出登录");
        // The positive button confirms the logout.
        click(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE));
        assertTrue(main.isFinishing());
        awaitStarted(main, LoginActivity.class);
        assertEquals("", SharedCache.getInstance(main).get("loginPhone", ""));
        // a new start from the launcher does not log in again
        awaitStarted(Robolectric.buildActivity(MainActivity.class).setup().get(), LoginActivity.class);
    }

    @Test
    public void serviceTileNeedsEidGrade() throws Exception {
        login(PHONE, "00");
        // The controller is kept so the same activity can be paused and resumed after the grade
        // changes.
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        await(() -> EidApplication.getInstance().getUserInfo() != null);
        click(c.get().findViewById(R.id.rb_service));
        RecyclerView tiles = c.get().findViewById(R.id.recyclerView);
        // Two tiles; the first needs grade B and the new user is C.
        assertEquals(2, tiles.getAdapter().getItemCount());
        click(tiles.getChildAt(0));
        assertEquals("您当前身份为C级，升级到B级后才可查看。", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(c.get()).getNextStartedActivity());

        BackendStandIn.setEidGrade(PHONE, "B");
        // A static flag, so it also lasts into later tests in the same JVM; set here, it makes the
        // resumed activity reload the user info.
        com.veltefen.eft.fragment.EidFragment.isRefresh = true;
        c.pause().resume();
        await(() -> "B".equals(EidApplication.getInstance().getUserInfo().getEid_grade()));
        // The views found before the resume are still the ones shown.
        click(tiles.getChildAt(0));
        Intent web = awaitStarted(c.get(), WebActivity.class);
        // The service URL carries the phone as phone_num.
        assertTrue(web.getStringExtra("browser_url").contains("city/service/index.do?phone_num=" + PHONE));
    }
}
