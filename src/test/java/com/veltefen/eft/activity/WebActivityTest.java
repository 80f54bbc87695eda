package com.veltefen.eft.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.minivision.livebodylibrary.MiniVisionLivebodyActivity;
import com.sun.net.httpserver.HttpServer;
import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.eft.R;
import com.veltefen.eft.utils.DevicesUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import rx.plugins.RxJavaHooks;
import rx.schedulers.TestScheduler;
import standin.backend.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {
    /**
     * The number setUp registers and caches; NfcActivityTest uses it too through the static
     * import.
     */
    static final String PHONE = "13800000001";

    @Before
    public void setUp() {
        BackendStandIn.start();
        // Registered with the IMEI DevicesUtils reports, the one the app sends.
        BackendStandIn.registerUser(PHONE, "123456", "张三", "110101199001011234", DevicesUtils.getImei(RuntimeEnvironment.getApplication()));
        SharedCache.getInstance(RuntimeEnvironment.getApplication()).put("loginPhone", PHONE);
    }

    @After
    public void tearDown() {
        RxJavaHooks.reset();
        BackendStandIn.stop();
    }

    /** The first view of the type whose text is the given text. */
    static <T extends TextView> T find(View v, Class<T> type, String text) {
        // Depth-first: the view itself is checked before its children, and only an exact match of
        // the whole text counts.
        if (type.isInstance(v) && text.equals(((TextView) v).getText().toString())) return type.cast(v);
        // The instanceof check in the loop condition makes leaf views skip the loop.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            T found = find(((ViewGroup) v).getChildAt(i), type, text);
            if (found != null) return found;
        }
        return null;
    }

    static void click(View v) {
        // performClick runs the listener at once; idling then runs what it posted, as a dialog's
        // showing.
        v.performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Idles the main looper until the condition holds (up to 15 s, for slower machines). */
    static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        boolean ok = false;
        // 750 polls with 20 ms sleeps make the 15 s; the condition is checked before each idle,
        // and the sleep gives network threads time to reply.
        for (int i = 0; i < 750 && !(ok = done.getAsBoolean()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // Fails without a message when the condition never held.
        assertTrue(ok);
    }

    static WebActivity open(Intent intent) {
        return Robolectric.buildActivity(WebActivity.class, intent).setup().get();
    }

    static ShadowWebView web(Activity a) {
        return shadowOf((WebView) a.findViewById(R.id.browser_web));
    }

    /** Runs the screen the activity started for a result and hands its answer back, as the system would. */
    static Activity relay(Activity from, Activity started) {
        // Peeks rather than pops, so the request stays recorded; receiveResult finds it by this
        // intent.
        Intent request = shadowOf(from).peekNextStartedActivityForResult().intent;
        shadowOf(from).receiveResult(request, shadowOf(started).getResultCode(), shadowOf(started).getResultIntent());
        ShadowLooper.idleMainLooper();
        return started;
    }

    static Activity start(Activity from) throws Exception {
        // Builds and runs the activity the request names, with that intent; peeking leaves the
        // request for relay.
        Intent next = shadowOf(from).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
    }

    @Test
    public void pageShowsTitleButtonsAfterThreeSecondsAndStepsBack() throws Exception {
        TestScheduler clock = new TestScheduler();
        // Drives the three-second delay before the buttons show.
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        // Port 0 picks a free port on the loopback.
        HttpServer page = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        page.createContext("/", x -> {
            byte[] b = "<html><head><title>隐私政策</title></head><body>…</body></html>".getBytes(StandardCharsets.UTF_8);
            x.sendResponseHeaders(200, b.length);
            x.getResponseBody().write(b);
            x.close();
        });
        page.start();
        try {
            String url = "http://127.0.0.1:" + page.getAddress().getPort() + "/privacy.html";
            WebActivity a = open(WebActivity.buildIntent(RuntimeEnvironment.getApplication(), url, true));
            ShadowWebView web = web(a);
            assertEquals(url, web.getLastLoadedUrl());
            // the test plays the page engine: it fetches the page and hands its title to the chrome client
            String html = new String(new URL(web.getLastLoadedUrl()).openStream().readAllBytes(), StandardCharsets.UTF_8);
            // (?s) lets the dot match newlines, so the replacement keeps just the title text.
            web.getWebChromeClient().onReceivedTitle(a.findViewById(R.id.browser_web), html.replaceAll("(?s).*<title>(.*)</title>.*", "$1"));
            assertEquals("隐私政策", ((TextView) a.findViewById(R.id.tv_title_text)).getText().toString());

            View bottom = a.findViewById(R.id.ll_bottom);
            // 2900 ms leaves the buttons hidden; 100 ms more reaches 3000 and shows them.
            clock.advanceTimeBy(2900, TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, bottom.getVisibility());
            clock.advanceTimeBy(100, TimeUnit.MILLISECONDS);
            ShadowLooper.idleMainLooper();
            assertEquals(View.VISIBLE, bottom.getVisibility());

            // Two history entries, so the first back steps back in the page and only the second
            // closes it.
            web.pushEntryToHistory(url);
            web.pushEntryToHistory(url + "#next");
            a.onBackPressed();
            assertEquals(1, web.getGoBackInvocations());
            assertFalse(a.isFinishing());
            a.onBackPressed();
            assertTrue(a.isFinishing());

            // A new activity for each button, since each button finishes its screen.
            WebActivity agree = open(WebActivity.buildIntent(RuntimeEnvironment.getApplication(), url, true));
            click(agree.findViewById(R.id.btn_agree));
            assertEquals(Activity.RESULT_OK, shadowOf(agree).getResultCode());
            assertTrue(agree.isFinishing());
            WebActivity notAgree = open(WebActivity.buildIntent(RuntimeEnvironment.getApplication(), url, true));
            click(notAgree.findViewById(R.id.btn_not_agree));
            assertEquals(Activity.RESULT_CANCELED, shadowOf(notAgree).getResultCode());
            assertTrue(notAgree.isFinishing());
        } finally {
            page.stop(0);
        }
    }

    @Test
    public void bizSeqidAndAuthOrSignLinksOpenTheirPageWithoutButtons() {
        TestScheduler clock = new TestScheduler();
        RxJavaHooks.setOnComputationScheduler(s -> clock);
        // An explicit intent with biz_seqid alone; only the two links are resolved through the
        // manifest.
        Intent pdf = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("biz_seqid", "B1");
        // the links, as a browser hands them to the activity the manifest registers for them
        Intent auth = new Intent(Intent.ACTION_VIEW, Uri.parse("e-shenfen://open?type=auth&biz_seqid=B2")).addCategory(Intent.CATEGORY_BROWSABLE);
        Intent sign = new Intent(Intent.ACTION_VIEW, Uri.parse("e-shenfen://open?type=sign&biz_seqid=B3")).addCategory(Intent.CATEGORY_BROWSABLE);
        // The path each intent should load, with its seqid as uuid; the sign link shows a PDF as
        // biz_seqid does.
        String[] urls = {"showpdf?uuid=B1", "confirm?uuid=B2", "showpdf?uuid=B3"};
        Intent[] intents = {pdf, auth, sign};
        for (int i = 0; i < 3; i++) {
            if (i > 0) {
                assertEquals(WebActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                        .resolveActivity(intents[i], 0).activityInfo.name);
            }
            WebActivity a = open(intents[i]);
            // Each URL is the portal base, the path and a fixed type parameter.
            assertEquals("https://auth.portal.example/" + urls[i] + "&type=JLHT-eShenFen", web(a).getLastLoadedUrl());
            // Five seconds is past the buttons' delay; none of these intents asks for them.
            clock.advanceTimeBy(5, TimeUnit.SECONDS);
            ShadowLooper.idleMainLooper();
            assertEquals(View.GONE, a.findViewById(R.id.ll_bottom).getVisibility());
        }
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void livebodyLinkAuthenticatesBySecureElementOrFaceAndCallsSuccess() throws Exception {
        // Port 1 never answers; only the intercepted link matters here.
        String url = "http://127.0.0.1:1/auth.html";
        // a listed phone model: the SE exchange reqSignPacker, PerformSign, reqSignVerify
        ShadowBuild.setModel("EML-AL00");
        WebActivity se = open(WebActivity.buildIntent(RuntimeEnvironment.getApplication(), url, false));
        WebView seWeb = se.findViewById(R.id.browser_web);
        // true means WebView does not load the link itself.
        assertTrue(shadowOf(seWeb).getWebViewClient().shouldOverrideUrlLoading(seWeb, "e-shenfen://livebody?app_id=APP1"));
        await(() -> shadowOf(seWeb).getLastEvaluatedJavascript() != null);
        // The page is called back with success and a word-character argument.
        assertTrue(shadowOf(seWeb).getLastEvaluatedJavascript().matches("javascript:success\\(\"\\w+\"\\)"));
        // Index 0 holds the app id of the newest grant, as the second case, which expects APP2
        // there, shows.
        assertEquals("APP1", BackendStandIn.grants(PHONE).get(0)[0]);

        // another model: the live-body check, then authenticate with auth_type 5
        ShadowBuild.setModel("Pixel");
        File face = new File(RuntimeEnvironment.getApplication().getCacheDir(), "face.jpg");
        Bitmap bitmap = Bitmap.createBitmap(120, 160, Bitmap.Config.ARGB_8888);
        // A one-colour JPEG written under NATIVE graphics, so compress produces a real image file.
        bitmap.eraseColor(0xFFC08060);
        try (FileOutputStream out = new FileOutputStream(face)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The live-body screen's static image path is set before that screen runs.
        MiniVisionLivebodyActivity.imagePath = face.getPath();
        WebActivity a = open(WebActivity.buildIntent(RuntimeEnvironment.getApplication(), url, false));
        WebView web = a.findViewById(R.id.browser_web);
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "e-shenfen://livebody?app_id=APP2"));
        // Runs the live-body screen and hands its result back to the web screen.
        relay(a, start(a));
        await(() -> shadowOf(web).getLastEvaluatedJavascript() != null);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().matches("javascript:success\\(\"\\w+\"\\)"));
        assertEquals("APP2", BackendStandIn.grants(PHONE).get(0)[0]);
    }

    @Test
    public void closeWebLinksCloseThePage() {
        String url = "http://127.0.0.1:1/sign.html";
        String[] links = {"e-shenfen://closeWeb?pdf_id=P7", "e-shenfen://closeWeb", "ehouse://closeWeb"};
        for (String link : links) {
            WebActivity a = open(WebActivity.buildIntent(RuntimeEnvironment.getApplication(), url, false));
            WebView web = a.findViewById(R.id.browser_web);
            // Each link is intercepted and finishes the page at once.
            assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link));
            assertTrue(a.isFinishing());
            Intent data = shadowOf(a).getResultIntent();
            if (link.contains("pdf_id")) {
                // Only a link with pdf_id sets result code 5548, with the id in eid_code.
                assertEquals(5548, shadowOf(a).getResultCode());
                assertEquals("{result:'0',msg:'P7'}", data.getStringExtra("eid_code"));
            } else {
                assertEquals(Activity.RESULT_CANCELED, shadowOf(a).getResultCode());
            }
        }
    }

    @Test
    public void cityAuthLinkAsksPinOrFaceAndHandsBizSeqidToThePage() throws Exception {
        // Needed by the live-body screen, which later cases start.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        String url = "http://127.0.0.1:1/city.html";
        WebActivity a = open(WebActivity.buildIntent(RuntimeEnvironment.getApplication(), url, false));
        WebView web = a.findViewById(R.id.browser_web);
        // type 2: the PIN screen (type 5, the app id), whose biz_seqid the page gets
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ehouse://cityauth?type=2&app_id=CITY"));
        Intent next = shadowOf(a).peekNextStartedActivityForResult().intent;
        assertEquals(InputPassWordActivity.TYPE_CITY_AUTH, next.getIntExtra("type", -1));
        assertEquals("CITY", next.getStringExtra("app_id"));
        Activity pin = start(a);
        // The PIN screen's digit buttons are found by their text.
        for (char c : "123456".toCharArray()) click(find(pin.getWindow().getDecorView(), android.widget.Button.class, String.valueOf(c)));
        click(pin.findViewById(R.id.btn_commit));
        // The PIN check goes to BackendStandIn, so the screen finishes only after the reply.
        await(pin::isFinishing);
        // The seqid comes back through the result and is handed to the page.
        relay(a, pin);
        assertTrue(shadowOf(web).getLastEvaluatedJavascript().matches("javascript:success\\(\"\\w+\"\\)"));
        assertEquals("CITY", BackendStandIn.grants(PHONE).get(0)[0]);

        // type 5: the live-body check
        shadowOf(a).getNextStartedActivityForResult();
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ehouse://cityauth?type=5&app_id=CITY");
        assertEquals(MiniVisionLivebodyActivity.class.getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // any other type: the choice between face and PIN
        String[] choices = {"人脸认证", "口令认证"};
        Class<?>[] screens = {MiniVisionLivebodyActivity.class, InputPassWordActivity.class};
        for (int i = 0; i < 2; i++) {
            // A type other than 2 or 5 shows a choice dialog; each pick pops its own new request.
            shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "ehouse://cityauth?type=9&app_id=CITY");
            click(find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), TextView.class, choices[i]));
            assertEquals(screens[i].getName(), shadowOf(a).getNextStartedActivityForResult().intent.getComponent().getClassName());
        }
    }
}
