/*
 * Robolectric tests that drive registration, PIN, activation, PIN reset and phone change end to
 * end against BackendStandIn, which setUp starts and tearDown stops for each test.
 * MiniVisionLivebodyActivity is scripted through its static fields (portrait path, detection code,
 * cancelled); setUp resets them and tests flip them before each face check. Screens are chained by
 * hand: started waits for an activity start the app recorded and takes it, next builds that
 * activity, and liveBody runs the face check and sends its result back to the caller. The polling
 * helpers click, find and await come from WebActivityTest.
 */
package com.veltefen.eft.activity;

import android.support.v4.content.FileProvider;
import static com.veltefen.eft.activity.WebActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ImageView;

import com.google.gson.JsonObject;
import com.minivision.livebodylibrary.MiniVisionLivebodyActivity;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.baselib.widget.FigureKeyBoardView;
import com.veltefen.eft.EidApplication;
import com.veltefen.eft.R;
import com.veltefen.eft.dialog.TipDialog;
import com.veltefen.eft.fragment.CertificationStep1Fragment;
import com.veltefen.eft.fragment.CertificationStep3Fragment;
import com.veltefen.eft.fragment.EidFragment;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.NetCode;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.utils.Des;
import com.veltefen.eft.utils.DevicesUtils;

import java.io.File;
import java.io.FileOutputStream;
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
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import standin.backend.BackendStandIn;

/** Registration, PIN entry, SMS check and PIN reset, against the backend and live-body stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class IdentityFlowsTest {
    /**
     * PHONE is the logged-in number stored in setUp; NEW_PHONE is the target of the phone change
     * and of the login that follows it.
     */
    static final String PHONE = "13800138000", NEW_PHONE = "13900139000";
    Application app;
    /**
     * Terminal id as DevicesUtils.getImei gives it; tests pass it to BackendStandIn together with
     * PHONE to register users and read id status.
     */
    String terminal;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        BackendStandIn.start();
        // FileProvider keeps the roots of the first app it served; each test has a new data dir
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        // Camera is granted up front so flows reach the face check;
        // cameraAllowedAfterAskingOpensTheFaceCheck denies it again to test the permission
        // request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Marks PHONE as the logged-in user under the SharedCache key loginPhone.
        SharedCache.getInstance(app).put("loginPhone", PHONE);
        terminal = DevicesUtils.getImei(app);
        // A JPEG in the cache dir is the portrait the live-body activity returns. Detection code 1
        // with cancelled false is the passing default; a test sets 0 for a fake face.
        File face = new File(app.getCacheDir(), "face.jpg");
        writeImage(face);
        MiniVisionLivebodyActivity.imagePath = face.getPath();
        MiniVisionLivebodyActivity.detectResultCode = 1;
        MiniVisionLivebodyActivity.cancelled = false;
    }

    @After
    public void tearDown() {
        BackendStandIn.stop();
    }

    static void writeImage(File file) throws Exception {
        // One 320x200 colour is enough for a decodable JPEG at quality 90; try-with-resources
        // closes the stream even if compress throws.
        Bitmap bitmap = Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.rgb(200, 170, 140));
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
    }

    /**
     * Reads a TextView's text as a String; a view of another class fails with ClassCastException.
     */
    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Presses the keys of the figure keyboard (their digits are shuffled) under the root. */
    static void type(View root, String digits) {
        // Each character is looked up as a Button labelled with it, so the shuffled key order does
        // not matter; a dot is pressed the same way on the money keyboard.
        for (char c : digits.toCharArray()) {
            click(find(root, Button.class, String.valueOf(c)));
        }
    }

    /**
     * Removes and returns a recorded activity start, or null when none is left.
     */
    IntentForResult nextForResult() {
        return shadowOf(app).getNextStartedActivityForResult();
    }

    /** Waits until the latest activity the app started is of the class, and takes that start. */
    IntentForResult started(Class<?> type) throws InterruptedException {
        // Polls because requests answered on the I/O thread may start the activity later; peek
        // leaves the start in place until it matches.
        await(() -> {
            IntentForResult r = shadowOf(app).peekNextStartedActivityForResult();
            // Intents without a component, such as the camera capture intent, never match.
            return r != null && r.intent.getComponent() != null && type.getName().equals(r.intent.getComponent().getClassName());
        });
        // Removes the matched start so a later wait does not find it again.
        return nextForResult();
    }

    /** Starts the activity the app started, as the system would. */
    <T extends Activity> T next(Class<T> type) throws InterruptedException {
        // setup() runs create, start, postCreate, resume and visible, as a launch by the system
        // would.
        return Robolectric.buildActivity(type, started(type).intent).setup().get();
    }

    /** Waits for the request the screen sent (its loading dialog shown meanwhile) to be answered. */
    static void answered(BaseActivity a) throws InterruptedException {
        // Only meaningful after a request has shown the dialog; called before it shows, this
        // returns at once.
        await(() -> !a.getLoadingDialog().isShowing());
    }

    /** The tip dialog the screen shows once its request is answered. */
    static Dialog tipDialog(BaseActivity a) throws InterruptedException {
        answered(a);
        // ShadowDialog tracks the latest dialog across all activities; the assert requires it to
        // be a showing TipDialog, not the loading dialog.
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof TipDialog && d.isShowing());
        return d;
    }

    /** Runs the live-body stand-in the caller started and hands its answer back. */
    void liveBody(Activity caller) throws InterruptedException {
        // Only create() runs on the live-body activity; its result code and intent are read right
        // after that.
        IntentForResult req = started(MiniVisionLivebodyActivity.class);
        Activity live = Robolectric.buildActivity(MiniVisionLivebodyActivity.class, req.intent).create().get();
        // receiveResult finds the caller's request code by matching the original request intent,
        // then calls its onActivityResult.
        shadowOf(caller).receiveResult(req.intent, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
    }

    static Fragment step(FragmentActivity a) {
        // The fragment now in the step container, which tells which certification step is showing.
        return a.getSupportFragmentManager().findFragmentById(R.id.fl_container);
    }

    /** Enters the PIN twice on the step-3 screen. */
    static void setPin(View step3, String pin) {
        // The first entry sets the PIN and the second confirms it; registerByIdCardPhotos shows
        // that two different entries are rejected.
        type(step3, pin);
        type(step3, pin);
    }

    /** An ID-card photo: CertificationActivity -> CameraActivity -> the system camera, which writes the file. */
    void photo(CertificationActivity cert, int side) throws Exception {
        // side is the view id of the card face to photograph: R.id.rl_front or R.id.rl_back.
        click(cert.findViewById(side));
        IntentForResult camReq = started(CameraActivity.class);
        CameraActivity camera = Robolectric.buildActivity(CameraActivity.class, camReq.intent).setup().get();
        // The start CameraActivity made during setup, which is the system capture intent, checked
        // by its action.
        IntentForResult shot = nextForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shot.intent.getAction());
        // EXTRA_OUTPUT is the FileProvider uri for the picture; its last segment names the file to
        // write.
        Uri out = shot.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        writeImage(new File(app.getCacheDir(), out.getLastPathSegment())); // the provider's cache-path
        // The file is written first, then RESULT_OK is delivered, as the camera would after
        // saving.
        shadowOf(camera).receiveResult(shot.intent, Activity.RESULT_OK, null);
        assertEquals(CameraActivity.RESULT_CODE_TAKEN, shadowOf(camera).getResultCode());
        // CameraActivity's own result is passed on to the certification screen with the request
        // intent it was started with.
        shadowOf(cert).receiveResult(camReq.intent, CameraActivity.RESULT_CODE_TAKEN, shadowOf(camera).getResultIntent());
    }

    /**
     * Photo registration: both card faces, the action button, the face check, one mismatched PIN
     * pair and then a matching one, ending with the PIN and status 00 stored for PHONE on this
     * terminal.
     */
    @Test
    public void registerByIdCardPhotos() throws Exception {
        RegisterWayActivity way = Robolectric.buildActivity(RegisterWayActivity.class, RegisterWayActivity.buildIntent(app)).setup().get();
        click(way.findViewById(R.id.btn_way_photo));
        CertificationActivity cert = next(CertificationActivity.class);
        photo(cert, R.id.rl_front);
        photo(cert, R.id.rl_back);
        View action = cert.findViewById(R.id.btn_action);
        // Waits because the button may become clickable only after work started by the photos has
        // finished.
        await(action::isClickable);
        click(action);
        liveBody(cert);
        await(() -> step(cert) instanceof CertificationStep3Fragment);
        View step3 = step(cert).getView();
        // Two different six-digit entries bring up the mismatch tip, and the step stays open for a
        // new pair.
        type(step3, "111111");
        type(step3, "222222");
        assertEquals("两次输入的授权口令不一致，请重新设置", ((TextView) step3.findViewById(R.id.tv_tip)).getText().toString());
        setPin(step3, "123456");
        SuccessActivity success = next(SuccessActivity.class);
        assertEquals("e身份申请成功", text(success, R.id.tv_result));
        assertEquals("123456", BackendStandIn.pin(PHONE));
        assertEquals("00", BackendStandIn.idStatus(PHONE, terminal));
    }

    @Test
    public void failedFaceCheckRetriedInLiveBodyThenBackToPhotos() throws Exception {
        // Built directly, and switchFragment(2, ...) is called without taking photos, so the test
        // starts at the face check.
        CertificationActivity cert = Robolectric.buildActivity(CertificationActivity.class, CertificationActivity.buildIntent(app)).setup().get();
        cert.switchFragment(2, "biz-of-step-1");
        MiniVisionLivebodyActivity.detectResultCode = 0; // a fake face
        liveBody(cert);
        assertEquals("识别为假脸.", ShadowToast.getTextOfLatestToast());
        // The failed check opens LiveBodyActivity, whose retry button runs the live body again.
        IntentForResult retry = started(LiveBodyActivity.class);
        LiveBodyActivity live = Robolectric.buildActivity(LiveBodyActivity.class, retry.intent).setup().get();
        // The retry is cancelled, so LiveBodyActivity finishes with isSuccess false, and the
        // certification screen returns to step 1.
        MiniVisionLivebodyActivity.cancelled = true;
        click(live.findViewById(R.id.btn_retry));
        liveBody(live);
        assertTrue(live.isFinishing());
        assertFalse(shadowOf(live).getResultIntent().getBooleanExtra("isSuccess", true));
        shadowOf(cert).receiveResult(retry.intent, shadowOf(live).getResultCode(), shadowOf(live).getResultIntent());
        // Runs the main-thread work posted by the result, so the fragment switch happens before
        // the step is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(step(cert) instanceof CertificationStep1Fragment);
    }

    /**
     * PC code registration: an invalid scan shows a toast; a token from BackendStandIn opens
     * CertificationPCActivity and finishes the chooser.
     */
    @Test
    public void registerFromPcCode() throws Exception {
        RegisterWayActivity way = Robolectric.buildActivity(RegisterWayActivity.class, RegisterWayActivity.buildIntent(app)).setup().get();
        click(way.findViewById(R.id.btn_way_pc));
        IntentForResult scan = started(ScanActivity.class);
        // ScanActivity is never run; its result is delivered with the scanned text under
        // CodeUtils.RESULT_STRING.
        shadowOf(way).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(CodeUtils.RESULT_STRING, "not-a-token"));
        await(() -> "二维码已失效".equals(ShadowToast.getTextOfLatestToast()));
        // The same request intent is answered a second time, as a second scan would be.
        shadowOf(way).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra(CodeUtils.RESULT_STRING, BackendStandIn.issuePcToken()));
        CertificationPCActivity pc = next(CertificationPCActivity.class);
        assertTrue(way.isFinishing());
        liveBody(pc);
        await(() -> step(pc) instanceof CertificationStep3Fragment);
        setPin(step(pc).getView(), "246810");
        next(SuccessActivity.class);
        assertEquals("246810", BackendStandIn.pin(PHONE));
    }

    /** The PIN screen as the home tab's 更多 list opens it. */
    static Intent fromHome(String item) throws InterruptedException {
        // Opens the named 更多 item on the home tab through MainActivityTest and returns the
        // InputPassWordActivity intent it started.
        return MainActivityTest.awaitStarted(MainActivityTest.more(item), InputPassWordActivity.class);
    }

    /**
     * Builds the PIN screen, types on its keyboard anywhere in the window and presses commit; it
     * does not wait, so callers await whatever follows.
     */
    InputPassWordActivity pin(Intent intent, String pin) {
        InputPassWordActivity a = Robolectric.buildActivity(InputPassWordActivity.class, intent).setup().get();
        type(a.getWindow().getDecorView(), pin);
        click(a.findViewById(R.id.btn_commit));
        return a;
    }

    @Test
    public void figureKeyboardWithoutEditFieldTypesNumberAndAmount() {
        // For both styles, typing 12..5 must report 12.5, so the repeated dot is ignored.
        for (int style : new int[]{1, 2}) { // normal, money
            FigureKeyBoardView keys = new FigureKeyBoardView(app);
            keys.setKeyBoardStyle(style);
            String[] typed = {""};
            // A one-element array lets the lambda keep the last text the keyboard reported.
            keys.setInputListener((str, isnumber) -> typed[0] = str);
            type(keys, "12..5");
            assertEquals("12.5", typed[0]);
        }
    }

    @Test
    public void terminalIdBeforeApi26ComesFromTheDeviceId() {
        // The device id path needs READ_PHONE_STATE and a device id set on the shadow
        // TelephonyManager.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("860000000000001");
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked to 22 and restored in finally, so later tests see the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.LOLLIPOP_MR1);
        try { // getImei(int) is there from API 26 only
            // Below API 26 the terminal id must be the MD5 hex of the device id, as Des.md5 gives
            // it.
            assertEquals(Des.md5("860000000000001"), DevicesUtils.getImei(app));
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void pinTypesGridCityAuthPushAndActivation() throws Exception {
        // Registers PHONE with PIN 123456 on this terminal so that each PIN check below passes.
        BackendStandIn.registerUser(PHONE, "123456", "张三", "110101199001011234", terminal);
        // Grid service: after the PIN, the online-time screen shows 1, the count the backend
        // returned.
        pin(fromHome("网格服务"), "123456");
        assertEquals("在线时长：1", text(next(OnlineTimeActivity.class), R.id.tv_live_time));

        // City auth: the screen finishes with REQUEST_CODE_PIN_CODE and a biz_seqid, and the
        // backend records a grant under the caller name city-app.
        InputPassWordActivity city = pin(InputPassWordActivity.buildIntent(app, InputPassWordActivity.TYPE_CITY_AUTH, "city-app"), "123456");
        await(city::isFinishing);
        assertEquals(Constants.REQUEST_CODE_PIN_CODE, shadowOf(city).getResultCode());
        assertNotNull(shadowOf(city).getResultIntent().getStringExtra("biz_seqid"));
        assertEquals("city-app", BackendStandIn.grants(PHONE).get(0)[0]);

        JsonObject qr = new JsonObject();
        qr.addProperty("phone_num", PHONE);
        qr.addProperty("terminal_id", terminal);
        // A QR seqid is fetched straight from the API, blocking for the first reply, and stored in
        // EidApplication.sequenceid for the push grant that follows.
        EidApplication.getInstance().sequenceid = RetrofitUtils.createApi(EidApi.class).qrShow(qr.toString())
                .toBlocking().first().get("seqid").getAsString();
        InputPassWordActivity push = pin(InputPassWordActivity.buildIntent(app, InputPassWordActivity.TYPE_PUSH_GRANTED), "123456");
        await(push::isFinishing);
        // Index 0 now holds the push grant's name instead of city-app.
        assertEquals("扫码授权", BackendStandIn.grants(PHONE).get(0)[0]);

        // Status 01 puts the terminal back into the activation flow (PIN, face check, success),
        // which ends at status 00.
        BackendStandIn.setIdStatus(PHONE, terminal, "01");
        InputPassWordActivity activate = pin(InputPassWordActivity.buildIntent(app, InputPassWordActivity.TYPE_ACTIVATE_VERIFYPIN), "123456");
        liveBody(activate);
        assertEquals("e身份激活成功", text(next(SuccessActivity.class), R.id.tv_result));
        assertEquals("00", BackendStandIn.idStatus(PHONE, terminal));

        // a locked PIN while activating: the dialog logs out to LoginActivity
        BackendStandIn.setIdStatus(PHONE, terminal, "01");
        BackendStandIn.setPinRemain(PHONE, 0);
        // tipDialog waits for the answer before the dialog's action button is pressed.
        click(tipDialog(pin(InputPassWordActivity.buildIntent(app, InputPassWordActivity.TYPE_ACTIVATE_VERIFYPIN), "123456")).findViewById(R.id.btn_action));
        next(LoginActivity.class);
    }

    @Test
    public void activationRetriedAfterFailedFaceCheck() throws Exception {
        BackendStandIn.registerUser(PHONE, "123456", "张三", "110101199001011234", terminal);
        BackendStandIn.setIdStatus(PHONE, terminal, "01");
        // Cleared first, so the final assertion shows that the activation set it.
        EidFragment.isRefresh = false;
        // The first face check is cancelled, which opens LiveBodyActivity; its retry, no longer
        // cancelled, completes activation.
        MiniVisionLivebodyActivity.cancelled = true;
        liveBody(pin(InputPassWordActivity.buildIntent(app, InputPassWordActivity.TYPE_ACTIVATE_VERIFYPIN), "123456"));
        LiveBodyActivity live = next(LiveBodyActivity.class);
        MiniVisionLivebodyActivity.cancelled = false;
        click(live.findViewById(R.id.btn_retry));
        liveBody(live);
        assertEquals("e身份激活成功", text(next(SuccessActivity.class), R.id.tv_result));
        assertEquals("00", BackendStandIn.idStatus(PHONE, terminal));
        assertTrue(EidFragment.isRefresh);
    }

    @Test
    public void cameraAllowedAfterAskingOpensTheFaceCheck() throws Exception {
        BackendStandIn.registerUser(PHONE, "123456", "张三", "110101199001011234", terminal);
        // With CAMERA denied, the screen asks for it with PERMISSION_CAMERA_CODE after the PIN
        // instead of starting the face check.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        InputPassWordActivity a = pin(InputPassWordActivity.buildIntent(app, InputPassWordActivity.TYPE_CHANGE_PHONE), "123456");
        await(() -> shadowOf(a).getLastRequestedPermission() != null);
        assertEquals(Constants.PERMISSION_CAMERA_CODE, shadowOf(a).getLastRequestedPermission().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // The grant result is delivered by hand once the permission has been allowed.
        a.onRequestPermissionsResult(Constants.PERMISSION_CAMERA_CODE, new String[]{Manifest.permission.CAMERA},
                new int[]{PackageManager.PERMISSION_GRANTED});
        liveBody(a);
        next(SmsCheckActivity.class);
    }

    @Test
    public void pinErrorsThenForgottenPinResetThroughSms() throws Exception {
        BackendStandIn.registerUser(PHONE, "123456", "张三", "110101199001011234", terminal);
        // Five digits are refused locally with a toast; the 9 typed next makes 123459, a wrong PIN
        // that reaches the server.
        InputPassWordActivity a = pin(InputPassWordActivity.buildIntent(app, InputPassWordActivity.TYPE_SERVICE_WANGGE), "12345");
        assertEquals("请输入6位密码", ShadowToast.getTextOfLatestToast());
        type(a.getWindow().getDecorView(), "9");
        click(a.findViewById(R.id.btn_commit));
        await(() -> text(a, R.id.tv_tip).equals("口令错误，您还可以输入4次"));
        // With one try left, the next wrong commit locks the PIN and shows the tip dialog.
        BackendStandIn.setPinRemain(PHONE, 1);
        click(a.findViewById(R.id.btn_commit));
        Dialog locked = tipDialog(a);
        assertEquals("您的e身份授权口令已锁定，可以通过忘记密码找回", ((TextView) locked.findViewById(R.id.tv_content)).getText().toString());
        locked.dismiss();

        click(a.findViewById(R.id.tv_forget_password));
        SmsCheckActivity sms = next(SmsCheckActivity.class);
        // Requests the forget-PIN SMS; the test reads its code back from BackendStandIn by phone
        // and SMS type.
        click(sms.findViewById(R.id.tv_get_codes));
        answered(sms);
        // the server checks the code sent with the portrait, also on a retry after a failed face check
        String right = BackendStandIn.smsCode(PHONE, NetCode.SMS_FORGET_PIN);
        TextView code = sms.findViewById(R.id.et_codes);
        // A code certain to differ from the right one: 111111 when the right one is 000000,
        // otherwise 000000.
        code.setText(right.equals("000000") ? "111111" : "000000");
        click(sms.findViewById(R.id.modifyPhoneBtn));
        liveBody(sms);
        await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        // The refused code also leads to a LiveBodyActivity start, which is taken here so later
        // waits do not match it.
        started(LiveBodyActivity.class);
        code.setText(right);
        click(sms.findViewById(R.id.modifyPhoneBtn));
        // With the right code, the first face check is cancelled and then retried from
        // LiveBodyActivity before the reset screen opens.
        MiniVisionLivebodyActivity.cancelled = true;
        liveBody(sms);
        LiveBodyActivity live = next(LiveBodyActivity.class);
        MiniVisionLivebodyActivity.cancelled = false;
        click(live.findViewById(R.id.btn_retry));
        liveBody(live);
        ResetGrantedCodeActivity reset = next(ResetGrantedCodeActivity.class);
        // R.id.fl_contain holds the PIN keyboard on the reset screen.
        setPin(reset.findViewById(R.id.fl_contain), "654321");
        assertEquals("授权口令重置成功", text(next(SuccessActivity.class), R.id.tv_result));
        assertEquals("654321", BackendStandIn.pin(PHONE));
        // A reset also restores the full number of PIN tries.
        assertEquals(BackendStandIn.PIN_TRIES, BackendStandIn.pinRemain(PHONE));
    }

    @Test
    public void changePhoneWithItsSmsTips() throws Exception {
        BackendStandIn.registerUser(PHONE, "123456", "张三", "110101199001011234", terminal);
        // A second user owns the third number, so changing to it is refused with a tip dialog.
        BackendStandIn.registerUser("13700137000", "111111", "李四", "110101199001015678", "other");
        MainActivity home = MainActivityTest.more("更换手机号");
        liveBody(pin(MainActivityTest.awaitStarted(home, InputPassWordActivity.class), "123456"));
        SmsCheckActivity sms = next(SmsCheckActivity.class);
        TextView phone = sms.findViewById(R.id.et_phone), code = sms.findViewById(R.id.et_codes);
        View getCode = sms.findViewById(R.id.tv_get_codes), ok = sms.findViewById(R.id.modifyPhoneBtn);

        // Seven digits fail the number check before any request is sent.
        phone.setText("1390013");
        click(getCode);
        assertEquals("*请输入正确的手机号码", text(sms, R.id.tv_tip));
        phone.setText(NEW_PHONE);
        // The watcher has formatted the field 3-4-4.
        assertEquals("139 0013 9000", phone.getText().toString());
        code.setText("123456");
        click(ok);
        // Checks run in this order: a code entered before one was requested, then an empty code,
        // then a wrong code refused by the server.
        assertEquals("请先获取短信验证码", text(sms, R.id.tv_tip));
        code.setText("");
        click(getCode);
        answered(sms);
        click(ok);
        assertEquals("请输入短信验证码", text(sms, R.id.tv_tip));
        String right = BackendStandIn.smsCode(NEW_PHONE, NetCode.SMS_CHANGE_PHONE);
        code.setText(right.equals("000000") ? "111111" : "000000");
        click(ok);
        answered(sms);
        assertEquals("验证码错误", text(sms, R.id.tv_tip)); // refused by the server
        // Advances the main looper past the 60-second countdown, after which the screen treats the
        // code as expired.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        code.setText(right);
        click(ok);
        assertEquals("*验证码已过有效期，请重新获取", text(sms, R.id.tv_tip));

        phone.setText("13700137000");
        click(getCode);
        answered(sms);
        code.setText(BackendStandIn.smsCode("13700137000", NetCode.SMS_CHANGE_PHONE));
        click(ok);
        tipDialog(sms).dismiss();

        // With a fresh code for NEW_PHONE the change succeeds: the PIN moves to NEW_PHONE and
        // PHONE is no longer registered.
        phone.setText(NEW_PHONE);
        click(getCode);
        answered(sms);
        code.setText(BackendStandIn.smsCode(NEW_PHONE, NetCode.SMS_CHANGE_PHONE));
        click(ok);
        SuccessActivity done = next(SuccessActivity.class);
        assertEquals("更换手机号成功", text(done, R.id.tv_result));
        assertEquals("123456", BackendStandIn.pin(NEW_PHONE));
        assertFalse(BackendStandIn.isRegistered(PHONE));

        // done: the old home closes; after a login with the new phone a new home shows its QR code
        click(done.findViewById(R.id.btn_done));
        assertTrue(home.isFinishing());
        LoginActivity login = next(LoginActivity.class);
        ((TextView) login.findViewById(R.id.et_phone)).setText(NEW_PHONE);
        // Login with NEW_PHONE uses the SMS_LOGIN code that BackendStandIn holds for it.
        click(login.findViewById(R.id.btn_get_code));
        answered(login);
        ((TextView) login.findViewById(R.id.et_code)).setText(BackendStandIn.smsCode(NEW_PHONE, NetCode.SMS_LOGIN));
        click(login.findViewById(R.id.btn_login));
        ImageView qr = next(MainActivity.class).findViewById(R.id.iv_qr_code);
        await(() -> qr.getDrawable() != null);
        // The code decoded from the image must be the seqid the backend issued for NEW_PHONE,
        // showing that the new home uses the new number.
        assertEquals(BackendStandIn.qrSeqid(NEW_PHONE), MainActivityTest.decode(qr));
    }
}
