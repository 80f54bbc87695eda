/*
 * Hosts a browser fragment for a URL taken from intent extras or a deep link, titles the screen
 * from the page, and can reveal agree and decline buttons that end the activity. Links with custom
 * schemes start identity checks. On listed device models, messages through mMainHandler drive an
 * on-device sign engine and two server calls, and any failure there falls back to the camera
 * liveness activity. Liveness images come back through onActivityResult and are compressed and
 * uploaded. Success is reported to the page by calling its JavaScript success function. The fields
 * appid, signEngine and mButtonTimer carry state between these steps.
 */
package com.veltefen.eft.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.OnClick;

import cn.telvotec.mobile.opensdk.openapi.TeIDSignEngine;
import cn.telvotec.mobile.opensdk.openapi.req.ReqParams;
import cn.telvotec.mobile.opensdk.openapi.resp.StringResult;
import cn.telvotec.mobile.opensdk.openapi.resp.TeIDResultCode;

import com.veltefen.baselib.browser.BrowserFragment;
import com.veltefen.baselib.browser.BrowserTitleUpdate;
import com.veltefen.baselib.browser.SerializableMap;
import com.veltefen.baselib.cache.SharedCache;
import com.veltefen.baselib.utils.luban.Luban;
import com.veltefen.eft.R;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.EidSubscriber;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.net.RxHelper;
import com.veltefen.eft.utils.Constants;
import com.veltefen.eft.utils.DevicesUtils;
import com.veltefen.eft.utils.ImageUtils;
import com.veltefen.eft.utils.ToastUtils;
import com.veltefen.eft.utils.UIUtils;
import com.veltefen.eft.view.TitleLayout;
import com.google.gson.JsonObject;
import com.minivision.livebodylibrary.MiniVisionLivebodyActivity;
import com.necer.ndialog.ChoiceDialog;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

import rx.Observable;
import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.exceptions.Exceptions;
import rx.functions.Func1;

public class WebActivity extends FragmentGroupActivity {

    /**
     * Set from the app_id query parameter of an intercepted link and sent later in the
     * sign-packet, PIN and authentication requests; it stays null until such a link is handled.
     */
    String appid;

    @BindView(R.id.title)
    TitleLayout mTitleView;
    @BindView(R.id.btn_agree)
    TextView mAgreeView;
    @BindView(R.id.ll_bottom)
    LinearLayout mBottomLayout;
    @BindView(R.id.btn_not_agree)
    TextView btnNotAgree;
    @BindView(R.id.fl_contain)
    FrameLayout flContain;
    @BindView(R.id.line)
    View line;

    @Override
    protected void initPrimaryFragment() {
        switchPrimaryFragment(0);
    }

    @Override
    protected Class<? extends Fragment> getPrimaryFragmentClass(int index) {
        return BrowserFragment.class;
    }

    /**
     * Later assignments to browser_url overwrite earlier ones, so the order is: a biz_seqid extra,
     * then the deep-link type, then an explicit browser_url extra, which wins. For example, an
     * intent with both a biz_seqid extra and a browser_url extra loads the browser_url. Each
     * branch that builds a portal URL also sets isShowButton to false on the intent, and onResume
     * reads that to hide the buttons.
     */
    @Override
    protected Bundle getPrimaryFragmentArguments(int index) {
        Bundle bundle = new Bundle();
        if (getIntent().getExtras() != null && getIntent().getExtras().getString("biz_seqid") != null) {
            bundle.putString("browser_url", "https://auth.portal.example/showpdf?uuid=" + getIntent().getExtras().getString("biz_seqid") + "&type=JLHT-eShenFen");
            getIntent().putExtra("isShowButton", false);
        }

        Uri uridata = getIntent().getData();
        if (uridata != null && "auth".equals(uridata.getQueryParameter("type"))) {
            // A deep link with type=auth loads the confirm page and type=sign loads the showpdf
            // page; any other type, or none, leaves browser_url as already set.
            bundle.putString("browser_url", "https://auth.portal.example/confirm?uuid=" + uridata.getQueryParameter("biz_seqid") + "&type=JLHT-eShenFen");
            getIntent().putExtra("isShowButton", false);
        } else if (uridata != null && "sign".equals(uridata.getQueryParameter("type"))) {
            bundle.putString("browser_url", "https://auth.portal.example/showpdf?uuid=" + uridata.getQueryParameter("biz_seqid") + "&type=JLHT-eShenFen");
            getIntent().putExtra("isShowButton", false);
        }
        if (getIntent().getStringExtra("browser_url") != null) {
            bundle.putString("browser_url", getIntent().getStringExtra("browser_url"));
        }

        bundle.putString("inject_name", getIntent().getStringExtra("inject_name"));
        bundle.putString("inject_class_name", getIntent().getStringExtra("inject_class_name"));
        // An empty header map is passed, wrapped in SerializableMap so it can go into the Bundle
        // as a Serializable.
        HashMap<String, String> map = new HashMap<>();
        SerializableMap myMap = new SerializableMap(map);
        bundle.putSerializable("headers", myMap);

        return bundle;
    }

    @Override
    protected int getPrimaryFragmentStubId() {
        return R.id.fl_contain;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so the title callback and the WebViewClient are installed again
        // each time; nothing happens unless the current primary fragment is a BrowserFragment.
        if (mCurrentPrimaryFragment instanceof BrowserFragment) {

            ((BrowserFragment) mCurrentPrimaryFragment).setBrowserTitleUpdate(new BrowserTitleUpdate() {
                @Override
                public void updateTitle(String title) {
                    mTitleView.setTitleText(title);
                }
            });

            // 适配eShenFen
            WebView webView = mCurrentPrimaryFragment.getView().findViewById(R.id.browser_web);
            // Returning true for the two custom schemes keeps the WebView from loading those URLs;
            // any other scheme gets the default WebViewClient decision.
            webView.setWebViewClient(new WebViewClient() {
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    boolean ret = true;
                    Uri uri = Uri.parse(url);
                    if (uri.getScheme().equals("e-shenfen")) {
                        // livebody records app_id and then either starts the sign chain on a
                        // background thread for listed models, or opens the camera liveness screen
                        // at once; that screen's result arrives in onActivityResult under
                        // REQUEST_CODE_CERTIFICATION_CODE.
                        if (uri.getAuthority().equals("livebody")) {
                            appid = uri.getQueryParameter("app_id");
                            if (isSupportEieByModel()) {
                                getReqPacket();
                            } else {
                                Intent intent = new Intent(getApplication(), MiniVisionLivebodyActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                intent.putExtra("username", "YOUR_LIVEBODY_USER");
                                intent.putExtra("password", "YOUR_LIVEBODY_PASSWORD");
                                startActivityForResult(intent, Constants.REQUEST_CODE_CERTIFICATION_CODE);
                            }
                        } else if (uri.getAuthority().equals("closeWeb")) {
                            // With a pdf_id, the caller receives it inside the eid_code extra with
                            // result code 5548 before the activity finishes; without one, the
                            // activity only finishes.
                            String pdfid = uri.getQueryParameter("pdf_id");
                            if (pdfid != null) {
                                Intent intent = new Intent();
                                Bundle bundle = new Bundle();
                                // The payload is a hand-built string with result '0' and the pdf
                                // id as msg, not a serialized JSON object.
                                bundle.putString("eid_code", "{result:'0',msg:'" + pdfid + "'}");
                                intent.putExtras(bundle);
                                setResult(5548, intent);
                                WebActivity.this.finish();
                            } else
                                WebActivity.this.finish();
                        }
                    } else if (uri.getScheme().equals("ehouse")) {
                        if (uri.getAuthority().equals("cityauth")) {
                            WebActivity.this.appid = uri.getQueryParameter("app_id");
                            String authtype = uri.getQueryParameter("type");

                            // Type 2 opens PIN entry for the result under REQUEST_CODE_PIN_CODE,
                            // type 5 opens the liveness activity through UIUtils, and any other
                            // value lets the user choose between the two in a dialog.
                            if (authtype.equals("2")) {
                                startActivityForResult(InputPassWordActivity.buildIntent(WebActivity.this, InputPassWordActivity.TYPE_CITY_AUTH, appid), Constants.REQUEST_CODE_PIN_CODE);
                            } else if (authtype.equals("5")) {
                                UIUtils.openLiveBodyActivity(WebActivity.this);
                            } else {
                                iosChoice();
                            }
                        } else if (uri.getAuthority().equals("closeWeb")) {
                            WebActivity.this.finish();
                        }
                    } else {
                        ret = super.shouldOverrideUrlLoading(view, url);
                    }
                    return ret;
                }
            });

            // The buttons default to shown when the extra is absent. The 3-second timer starts
            // only while the bottom layout is still GONE, so once the buttons are visible a later
            // resume does not start it again.
            if (getIntent().getBooleanExtra("isShowButton", true)) {
                if (mBottomLayout.getVisibility() == View.GONE) {
                    // 用于显示 确定 - 取消布局
                    mButtonTimer = Observable.timer(3, TimeUnit.SECONDS)
                            .observeOn(AndroidSchedulers.mainThread())
                            .subscribe(new Subscriber<Long>() {
                                @Override
                                public void onCompleted() {

                                }

                                @Override
                                public void onError(Throwable e) {
                                    e.printStackTrace();
                                }

                                @Override
                                public void onNext(Long aLong) {
                                    // observeOn moves this onto the main thread, because the timer
                                    // itself fires elsewhere and views must change on the main
                                    // thread.
                                    mBottomLayout.setVisibility(View.VISIBLE);
                                    line.setVisibility(View.VISIBLE);
                                }
                            });
                }
            } else {
                mBottomLayout.setVisibility(View.GONE);
                line.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Holds the pending reveal timer so onPause can cancel it; each start in onResume replaces the
     * previous reference.
     */
    private Subscription mButtonTimer;

    @Override
    protected void onPause() {
        super.onPause();
        // onResume starts the timer again while the buttons are still hidden
        if (mButtonTimer != null) {
            mButtonTimer.unsubscribe();
        }
    }

    private Handler mBKHandler = null;
    private HandlerThread handlerThread = null;

    /**
     * Each call creates a new background thread and a handler bound to its looper, then posts one
     * message to it; SignCallback does not read the message's object.
     */
    private void getReqPacket() {
        handlerThread = new HandlerThread("SignThread");
        handlerThread.start();
        mBKHandler = new Handler(handlerThread.getLooper(), new SignCallback());
        Message msg = mBKHandler.obtainMessage(0, "z");
        mBKHandler.sendMessage(msg);
    }

    class SignCallback implements Handler.Callback {

        @Override
        public boolean handleMessage(Message msg) {
            // Runs the engine step on the SignThread; its outcome reaches the main thread only
            // through mMainHandler.
            getEidReqsPacketToRequest();
            // each link starts a thread of its own for this one message, so it ends here
            Looper.myLooper().quit();
            return true;
        }

    }

    private TeIDSignEngine signEngine;

    /**
     * Runs the steps of the sign chain on the main thread, chosen by msg.what: 0 falls back to the
     * camera liveness activity, 1 sends the engine's request packet to the server, 2 has the
     * engine sign the returned command, 3 sends the signed packet, and 4 reports the resulting
     * biz_seqid to the page. Each case catches its own exceptions and only prints them; unknown
     * codes are logged.
     */
    private final Handler mMainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    try {
                        Intent intent = new Intent(getApplication(), MiniVisionLivebodyActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("username", "YOUR_LIVEBODY_USER");
                        intent.putExtra("password", "YOUR_LIVEBODY_PASSWORD");
                        startActivityForResult(intent, Constants.REQUEST_CODE_CERTIFICATION_CODE);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 1:
                    try {
                        String eidReqPacket = msg.obj.toString();
                        requestEidReqPakcet(eidReqPacket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 2:
                    try {
                        String signCmd = msg.obj.toString();
                        // This engine call runs on the main thread, because this handler uses the
                        // main looper.
                        getEidSignPacketToRequest(signCmd);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 3:
                    try {
                        String eidSignPacket = msg.obj.toString();
                        requestEidSignPakcet(eidSignPacket);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                case 4:
                    try {
                        String biz_seqid = msg.obj.toString();
                        onLiveBodySuccess(biz_seqid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;
                default:
                    Log.e("Handler error", "msg what is : " + msg.what);
                    break;
            }
        }
    };

    /**
     * Runs on the SignThread. It assigns signEngine, which getEidSignPacketToRequest reuses, so
     * signing works only after this step. Any result other than RC_00 sends what=0 and switches to
     * the camera path; RC_00 forwards reqPacket.data as what=1.
     */
    private void getEidReqsPacketToRequest() {
        signEngine = TeIDSignEngine.eID_GetInstance(getApplication());
        StringResult reqPacket = new StringResult();
        ReqParams reqParams = new ReqParams();
        reqParams.setServiceId("YOUR_SERVICE_ID");
        long ret = signEngine.eID_GetInfo(reqParams, reqPacket);

        if (TeIDResultCode.RC_00.getIndex() != ret) {
            Log.e("ESE EID", "Did not open eid");
            Message msg = new Message();
            msg.what = 0;
            mMainHandler.sendMessage(msg);
        } else {
            Log.i("ESE EID", "open eid");
            Message msg = new Message();
            msg.what = 1;
            msg.obj = reqPacket.data;
            mMainHandler.sendMessage(msg);
        }
    }

    /**
     * If eID_PerformSign returns anything other than RC_00, the engine's last error is logged and
     * the chain falls back with what=0; otherwise the signed packet goes on as what=3.
     */
    private void getEidSignPacketToRequest(String signCmd) {
        StringResult signPacket = new StringResult();
        long ret = signEngine.eID_PerformSign(signCmd, signPacket);
        if (TeIDResultCode.RC_00.getIndex() != ret) {
            Log.e("ESE EID", "    get eid sign error!     " + signEngine.eID_GetLastError());
            Message msg = new Message();
            msg.what = 0;
            mMainHandler.sendMessage(msg);
            return;
        }
        String eidSignPacket = signPacket.data;
        Log.e("ESE EID", "*****   eidSignPacket  *****  :" + eidSignPacket);
        Message msg = new Message();
        msg.what = 3;
        msg.obj = eidSignPacket;
        mMainHandler.sendMessage(msg);
    }

    /**
     * The second server round trip. Success needs result_detail equal to "0000000" and a biz_seqid
     * present; the biz_seqid then goes on as what=4. A missing field, any other result_detail, or
     * a transport error in onError all fall back with what=0.
     */
    private void requestEidSignPakcet(final String eidSignPacket) {
        RetrofitUtils.createApi(EidApi.class)
                .eseEidSignPacket(getEidSignPacketString(eidSignPacket)).compose(RxHelper.<JsonObject>io_main(getLoadingDialog())).subscribe(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                mMainHandler.sendEmptyMessage(0);
            }

            @Override
            public void onNext(JsonObject s) {
                Log.i("ESE EID", "=== request  eseEidSignPacket === :" + s);
                if (s.get("result_detail") == null || !"0000000".equals(s.get("result_detail").getAsString()) || s.get("biz_seqid") == null) {
                    Message msg = new Message();
                    msg.what = 0;
                    mMainHandler.sendMessage(msg);
                } else {
                    String biz_seqid = s.get("biz_seqid").getAsString();
                    Log.i("ESE EID", "eseEidSignPacket  biz_seqid :" + biz_seqid);
                    Message msg = new Message();
                    msg.what = 4;
                    msg.obj = biz_seqid;
                    mMainHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * The first server round trip. Success needs result_detail equal to "0000000" and a sign_cmd
     * present; that command then goes on as what=2 to be signed. Every other outcome, including
     * onError, falls back with what=0.
     */
    private void requestEidReqPakcet(final String eidReqPacket) {
        RetrofitUtils.createApi(EidApi.class)
                .eseEidReqPacket(getEidReqPacketString(eidReqPacket)).compose(RxHelper.<JsonObject>io_main(getLoadingDialog())).subscribe(new Subscriber<JsonObject>() {
            @Override
            public void onCompleted() {

            }

            @Override
            public void onError(Throwable e) {
                e.printStackTrace();
                mMainHandler.sendEmptyMessage(0);
            }

            @Override
            public void onNext(JsonObject s) {
                Log.i("ESE EID", "=== request  eseEidReqPacket=== " + s);
                if (s.get("result_detail") == null || !"0000000".equals(s.get("result_detail").getAsString()) || s.get("sign_cmd") == null) {
                    Message msg = new Message();
                    msg.what = 0;
                    mMainHandler.sendMessage(msg);
                } else {
                    String sign_cmd = s.get("sign_cmd").getAsString();
                    Log.i("ESE EID", "eseEidReqPacket  sign_cmd " + sign_cmd);
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = sign_cmd;
                    mMainHandler.sendMessage(msg);
                }
            }
        });
    }

    /**
     * The request body holds phone_num from phone, terminal_id from DevicesUtils.getImei and the
     * engine's packet; unlike the sign-packet body, it does not include app_id.
     */
    private String getEidReqPacketString(String eidReqPacket) {
        JsonObject object = new JsonObject();
        object.addProperty("phone_num", phone);
        object.addProperty("terminal_id", DevicesUtils.getImei(this));
        object.addProperty("eid_req_packet", eidReqPacket);

        return object.toString();
    }

    private String getEidSignPacketString(String eidSignPacket) {
        JsonObject object = new JsonObject();
        object.addProperty("phone_num", phone);
        object.addProperty("terminal_id", DevicesUtils.getImei(this));
        object.addProperty("eid_sign_packet", eidSignPacket);
        object.addProperty("app_id", appid);

        return object.toString();
    }

    /**
     * Matches Build.MODEL exactly and case-sensitively against the comma-separated list. For
     * example, "CLT-AL00" gives true, while "clt-al00" or "CLT-AL00 " (with a trailing space)
     * gives false, which sends the flow to the camera path.
     */
    private boolean isSupportEieByModel() {
        boolean supported = false;
        String model = Build.MODEL;
        String alist = "EML-AL00,EML-TL00,CLT-AL00,CLT-AL00l,CLT-AL01,CLT-TL00,CLT-TL01,ALP-AL00,ALP-TL00,BLA-TL00,BLA-AL00,COL-TL10,COL-TL00,COL-AL10,COL-AL00,BKL-TL10,BKL-AL20,BKL-AL00,NEO-AL00,HMA-TL00,HMA-AL00,LYA-AL00P,LYA-AL10,LYA-TL00,LYA-AL00,EVR-AL00,EVR-TL00,TNY-TL00,TNY-AL00,RVL-AL09";
        List<String> huaweiModel = Arrays.asList(alist.split(","));
        if (huaweiModel.contains(model)) {
            supported = true;
        }
        return supported;
    }

    @Override
    public int getLayoutResID() {
        return R.layout.activity_web;
    }

    @Override
    public void onBackPressed() {
        // The fragment gets the press first, and the inherited back handling runs only when the
        // fragment reports that it did not handle it.
        if (mCurrentPrimaryFragment instanceof BrowserFragment) {
            BrowserFragment fragment = (BrowserFragment) mCurrentPrimaryFragment;
            if (!fragment.onBackPressed()) {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    /**
     * The browser_url extra set here overrides any portal URL that getPrimaryFragmentArguments
     * picks; passing false for isShowButton keeps the bottom buttons hidden.
     */
    public static Intent buildIntent(Context context, String url, boolean isShowButton) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("browser_url", url);
        intent.putExtra("isShowButton", isShowButton);
        return intent;
    }

    @OnClick({R.id.btn_not_agree, R.id.btn_agree})
    public void onViewClicked(View view) {
        // Decline finishes without setting a result, so the caller gets whatever result was set
        // before; agree sets RESULT_OK first.
        switch (view.getId()) {
            case R.id.btn_not_agree:
                finish();
                break;
            case R.id.btn_agree:
                setResult(Activity.RESULT_OK);
                finish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only liveness results are checked for resultCode. Any other request that returns
        // non-null data is treated as carrying a biz_seqid, and that is reported straight to the
        // page.
        if (requestCode == Constants.REQUEST_CODE_CERTIFICATION_CODE) {
            if (resultCode == Activity.RESULT_OK) {
                // When detectResultCode is absent it reads as 0 and shows the fake-face toast. A
                // value of 1 uploads the image at imagePath, and other codes do nothing.
                int code = data.getIntExtra("detectResultCode", 0);
                String path = data.getStringExtra("imagePath");

                if (code == 1) {
                    getBitmap(Arrays.asList(path));
                } else if (code == 0) {
                    ToastUtils.shortToast("识别为假脸.");
                }
            } else {
                // Any result other than RESULT_OK from the liveness screen is reported as a
                // timeout failure.
                onLiveBodyFail(new Throwable("识别超时"));
            }
        } else if (data != null) {
            String biz_seqid = data.getStringExtra("biz_seqid");
            onLiveBodySuccess(biz_seqid);
        }
    }

    /**
     * Takes the server's authentication reply; only a result of "Y" calls the page's success
     * function, with the reply's biz_seqid, and any other result does nothing here.
     */
    protected void onLiveBodySuccess(JsonObject object) {
        WebView webView = mCurrentPrimaryFragment.getView().findViewById(R.id.browser_web);
        // 检查联网认证是否成功
        if ("Y".equals(object.get("result").getAsString())) {
            // 成功回调
            webView.evaluateJavascript("javascript:success(\"" + object.get("biz_seqid").getAsString() + "\")",
                    new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String value) {
                            ToastUtils.shortToast("onLiveBodySuccess JS");
                            Log.i("js:success return", value);
                        }
                    });
        }
    }

    /**
     * The id is inserted as is between double quotes; for example, ab12 produces
     * javascript:success("ab12"). The callback receives the script's return value.
     */
    protected void onLiveBodySuccess(String bizSeqid) {
        WebView webView = mCurrentPrimaryFragment.getView().findViewById(R.id.browser_web);
        // 成功回调
        webView.evaluateJavascript("javascript:success(\"" + bizSeqid + "\")",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        ToastUtils.shortToast("onLiveBodySuccess JS");
                        Log.i("js:success return", value);
                    }
                });
    }

    /**
     * The throwable is not read, so every failure shows the same toast.
     */
    protected void onLiveBodyFail(Throwable e) {
        ToastUtils.shortToast("失败清再次尝试");
    }

    /**
     * Compresses the images at the given paths, base64-encodes the first compressed file, and
     * posts it through getRequestObservale. Transport errors and server-reported errors (after a
     * toast of result_desc) both end in onLiveBodyFail; a successful reply goes to
     * onLiveBodySuccess(JsonObject).
     */
    private void getBitmap(List<String> path) {

        Observable.just(path)
                .map(new Func1<List<String>, List<File>>() {
                    @Override
                    public List<File> call(List<String> strings) {

                        List<File> list = null;
                        try {
                            list = Luban.with(mContext).load(strings).putGear(3).get();
                        } catch (IOException e) {
                            // Exceptions.propagate wraps the checked IOException in an unchecked
                            // one so it can leave the mapping function and reach the subscriber's
                            // onError.
                            throw Exceptions.propagate(e);
                        }
                        return list;
                    }
                })
                .flatMap(new Func1<List<File>, Observable<JsonObject>>() {
                    @Override
                    public Observable<JsonObject> call(List<File> files) {
                        // Only the first compressed file is decoded and sent; newlines are removed
                        // from the encoded text before it goes into the request.
                        return files != null ? getRequestObservale(ImageUtils.bitmapToBase64(BitmapFactory.decodeFile(files.get(0).getAbsolutePath())).replace("\n", "")) : null;
                    }
                }).compose(RxHelper.<JsonObject>io_main(getLoadingDialog())).subscribe(new EidSubscriber() {
            @Override
            public void onError(Throwable e) {
                super.onError(e);
                onLiveBodyFail(e);
            }

            @Override
            public void onSuccess(JsonObject object) {
                onLiveBodySuccess(object);
            }

            @Override
            public void onError(BaseInfoEntity entity) {
                ToastUtils.shortToast(entity.getResult_desc());
                onLiveBodyFail(new Throwable(entity.getResult_desc()));
            }
        });
    }

    /**
     * Builds an authentication body with auth_type 5 and sends the base64 portrait in the pin_code
     * field. The phone number comes from SharedCache under CACHE_LOGIN_PHONE and defaults to an
     * empty string when nothing is cached.
     */
    protected Observable<JsonObject> getRequestObservale(String
                                                                 portrait) {
        JsonObject object = new JsonObject();
        object.addProperty("phone_num", SharedCache.getInstance(this).get(Constants.CACHE_LOGIN_PHONE, ""));
        object.addProperty("terminal_id", DevicesUtils.getImei(this));
        object.addProperty("auth_type", "5");
        object.addProperty("app_id", appid);
        object.addProperty("pin_code", portrait);

        return RetrofitUtils.createApi(EidApi.class).authenticate(object.toString());
    }

    /**
     * Offers face or passphrase authentication: position 0 opens the liveness activity, and any
     * other position opens PIN entry with the current appid under REQUEST_CODE_PIN_CODE.
     */
    protected void iosChoice() {
        new ChoiceDialog(this, true)
                .setItems(new String[]{"人脸认证", "口令认证"})
                .hasCancleButton(true)
                .setOnItemClickListener(new ChoiceDialog.OnItemClickListener() {
                    @Override
                    public void onItemClick(TextView onClickView, int position) {
                        if (position == 0) {
                            UIUtils.openLiveBodyActivity(WebActivity.this);
                        } else {
                            startActivityForResult(InputPassWordActivity.buildIntent(WebActivity.this, InputPassWordActivity.TYPE_CITY_AUTH, appid), Constants.REQUEST_CODE_PIN_CODE);
                        }
                    }
                })
                .create()
                .show();
    }

}
