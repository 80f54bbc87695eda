/*
 * Reads an eID card tapped over NFC and sends a card-signed upgrade request. While the activity is
 * resumed, foreground dispatch routes matching tags back to this same instance through
 * onNewIntent. That method opens the card and checks that it is an activated eID card, then shows
 * a PIN dialog. Once the PIN is accepted, updateEid has mac build a request from freshly signed
 * random data and the certificate fields, posts it, and on success opens the result screen and
 * finishes. The eidCard and mPinDialog fields are shared between the NFC callback and the dialog
 * listener.
 */
package com.veltefen.eft.activity;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.nfc.tech.NfcA;
import android.util.Base64;

import com.veltefen.eft.R;
import com.veltefen.eft.dialog.EidPinDialog;
import com.veltefen.eft.dialog.TipDialog;
import com.veltefen.eft.entity.BaseInfoEntity;
import com.veltefen.eft.fragment.EidFragment;
import com.veltefen.eft.net.EidApi;
import com.veltefen.eft.net.EidSubscriber;
import com.veltefen.eft.net.RetrofitUtils;
import com.veltefen.eft.net.RxHelper;
import com.veltefen.eft.utils.DevicesUtils;
import com.veltefen.eft.utils.ToastUtils;
import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.EidCardFactory;
import com.veltefen.sdk.ErrorCodes;
import com.veltefen.sdk.utils.Utils;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.UUID;

import org.json.JSONObject;

public class NfcActivity extends BaseActivity {
    /**
     * Replaced on every tag intent; the PIN dialog listener reads this field at completion time,
     * so it always acts on the most recently tapped card.
     */
    private EidCard eidCard;
    // NFC适配器
    private NfcAdapter mNfcAdapter;
    // NFC延迟启动的Intent
    private PendingIntent mPendingIntent;
    // 前台分发使用的NFC过滤器集
    private IntentFilter[] mFilters;
    // 前台分发使用的技术列表
    private String[][] mTechLists;
    /**
     * Created lazily on the first valid card and then reused for later taps, keeping the same
     * listener.
     */
    private EidPinDialog mPinDialog;

    @Override
    public int getLayoutResID() {
        return R.layout.activity_nfc;
    }

    public static Intent buildIntent(Context context) {
        return new Intent(context, NfcActivity.class);
    }

    @Override
    public void setupUI() {
        super.setupUI();
        initNfc();
    }

    private void initNfc() {
        // getDefaultAdapter returns null on devices without NFC; all dispatch fields then stay
        // null, and onResume and onPause skip dispatch, so no tag ever reaches onNewIntent.
        mNfcAdapter = NfcAdapter.getDefaultAdapter(this);
        if (mNfcAdapter != null) {
            // FLAG_ACTIVITY_SINGLE_TOP makes the tag intent go to this running instance through
            // onNewIntent instead of starting a new activity.
            mPendingIntent = PendingIntent.getActivity(this, 0,
                    new Intent(getApplicationContext(), getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            try {
                ndef.addDataType("*/*");    /* Handles all MIME based dispatches. */
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
            mFilters = new IntentFilter[]{tech, ndef, tag};
            // A single inner array means a tech-discovered tag matches only if it supports both
            // IsoDep and NfcA.
            mTechLists = new String[][]{new String[]{IsoDep.class.getName(), NfcA.class.getName()}};
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            // Foreground dispatch is enabled in onResume and must be disabled here, before the
            // activity leaves the foreground.
            mNfcAdapter.disableForegroundDispatch(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters, mTechLists);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Any exception from opening or querying the card is caught below and reported as a read
        // failure; if the factory returns null, nothing is shown.
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        IsoDep isoDep = IsoDep.get(tag);
        try {
            eidCard = EidCardFactory.getEidCardInstanceForNfc(isoDep);
            if (eidCard != null) {
                if (eidCard.isEidCard()) {
                    if (eidCard.isActivated()) {
                        // Only an activated eID card goes on to the PIN step; an inactive card
                        // just gets a toast.
                        showPinDialog();
                    } else {
                        ToastUtils.shortToast("您的eID卡未激活，请激活后再使用");
                    }
                } else {
                    ToastUtils.shortToast("eID卡读取失败，请重试");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.shortToast("eID卡读取失败，请重试");
        }
    }

    private void showPinDialog() {
        if (mPinDialog == null) {
            mPinDialog = new EidPinDialog(this);
            mPinDialog.setListener(new EidPinDialog.OnCompleteListener() {
                @Override
                public void onPswComplete(String psw) {
                    // On a wrong PIN the dialog stays open, with verifyPin's tip, so the user can
                    // retry. mac verifies the PIN a second time before it signs.
                    if (verifyPin(psw)) {
                        mPinDialog.dismiss();
                        updateEid(eidCard, psw);
                    }
                }

                @Override
                public void onDialogDimiss() {

                }
            });
        }
        // The show guard stops repeated taps from reopening a dialog that is already visible.
        if (mPinDialog != null && !mPinDialog.isShowing()) {mPinDialog.show(true);}
    }

    private boolean verifyPin(String pin) {
        // The result stays true unless verifyPIN throws EidCardException; any other exception type
        // propagates to the listener.
        boolean pass = true;
        try {
            eidCard.verifyPIN(pin);
        } catch (EidCardException e) {
            String rem = "";
            // ERR_PIN formats the tip with getPinNum. A locked PIN closes the PIN dialog, shows a
            // separate warning dialog and returns without setting a tip. Any other code shows the
            // card's own error detail in the dialog.
            if (e.getErrorCode() == ErrorCodes.ERR_PIN) {rem = getString(R.string.eid_pin_err_tip, eidCard.getPinNum());} else if (e.getErrorCode() == ErrorCodes.ERR_PIN_ISLOCK) {
                rem = "该eID卡签名功能已被锁住，如需继续使用，可到中国工商银行办理eID签名密码重置业务。";
                mPinDialog.dismiss();
                new TipDialog.Builder(this).setTipImageRes(R.drawable.icon_error).setTitle(R.string.warning).setContent(rem).setNegativeBtn(R.string.sure, null).build().showDialog();
                return false;
            } else {rem = e.getErrorDetail();}
            mPinDialog.setTip(rem);
            pass = false;
            e.printStackTrace();
        }
        return pass;
    }

    private void updateEid(final EidCard eidCard, String pin) {
        JsonObject obj = null;
        try {
            obj = mac(eidCard, pin);
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.shortToast("读卡失败请重试");
        }
        // If mac throws or returns null, no request is sent; either way the user gets a toast.
        if (obj != null) {
            // The request body is the JSON string. On success the result screen opens, EidFragment
            // is flagged to refresh and this activity finishes; on error the failure screen opens
            // but this activity stays.
            RetrofitUtils.createApi(EidApi.class).upgradeByeid(obj.toString()).compose(RxHelper.io_main(getLoadingDialog())).subscribe(new EidSubscriber() {
                @Override
                public void onSuccess(JsonObject object) {
                    startActivity(SuccessActivity.buildIntent(mContext, 3));
                    EidFragment.isRefresh = true;
                    finish();
                }

                @Override
                public void onError(BaseInfoEntity entity) {
                    startActivity(SuccessActivity.buildIntent(mContext, 3, false, entity.getResult_desc()));
                }
            });
        }
    }

    /**
     * 签名方法，生成升级请求参数
     */
    private JsonObject mac(EidCard mEidCard, String pin) throws Exception {
        // The signed data has the form "<biz time>:<16-digit random>:<UUID>" in UTF-8, so each
        // call signs a unique string. If eid_sn, eid_issuer or eid_issuer_sn is absent, get
        // returns null and getAsString throws, which updateEid reports as a read failure.
        if (!mEidCard.isEidCard()) throw new EidCardException(ErrorCodes.ERR_CARD_NOT_EID, "");
        /*生成唯一标识用于标识本次签名*/
        String biz_sequence_id = UUID.randomUUID().toString();
        byte[] data_to_sign_bs = (Utils.getBizTime() + ":" + Utils.getRandom16Number() + ":" + biz_sequence_id).getBytes("UTF-8");
        String idCarrier = mEidCard.getCarrierId();
        String eidCert = mEidCard.getEidCertId();
        /*签名之前先校验PIN*/
        mEidCard.verifyPIN(pin);
        JsonElement cert = new JsonParser().parse(eidCert);
        JsonObject jsonObject = cert.isJsonObject() ? cert.getAsJsonObject() : null;
        JsonObject reqJson = null;
        // When the certificate parses to JSON null (or to no JSON object), the method shows a
        // toast, closes the dialog and returns null.
        if (jsonObject != null && !jsonObject.isJsonNull()) {
            String eid_sn = jsonObject.get("eid_sn").getAsString();
            String eid_issuer = jsonObject.get("eid_issuer").getAsString();
            String eid_issuer_sn = jsonObject.get("eid_issuer_sn").getAsString();
            /*签名算法标识符 20*/
            byte[] eidSign = mEidCard.sign(pin, data_to_sign_bs, 20);
            // Only idCarrier and the signature are checked here; if either is missing, the
            // exception thrown is caught by updateEid, so no request goes out.
            if (Utils.isAllNotNull(idCarrier) && eidSign != null) {
                /*组装签名请求*/
                reqJson = new JsonObject();
                reqJson.addProperty("phone_num", phone);
                reqJson.addProperty("terminal_id", DevicesUtils.getImei(this));
                // NO_WRAP keeps each Base64 value on a single line, without inserted line breaks.
                reqJson.addProperty("data_to_sign", Base64.encodeToString(data_to_sign_bs, Base64.NO_WRAP));
                reqJson.addProperty("eid_sign", Base64.encodeToString(eidSign, Base64.NO_WRAP));
                reqJson.addProperty("eid_issuer", eid_issuer);
                reqJson.addProperty("eid_issuer_sn", eid_issuer_sn);
                reqJson.addProperty("eid_sn", eid_sn);
            } else {
                throw new Exception("参数为空");
            }
        } else {
            ToastUtils.shortToast("读卡失败请重试");
            mPinDialog.dismiss();
        }
        return reqJson;
    }
    /**
     * Builds a request with camelCase keys, the sequence id, the fixed idType "01" and the
     * algorithm "20". Unlike mac, it requires both idCarrier and the certificate string to be
     * present, and it sends the raw certificate string instead of parsed fields.
     */
    private static JSONObject sign(EidCard mEidCard, String pin) throws Exception {
        if (!mEidCard.isEidCard()) throw new EidCardException(ErrorCodes.ERR_CARD_NOT_EID, "");
        /*生成唯一标识用于标识本次签名*/
        String biz_sequence_id = UUID.randomUUID().toString();
        byte[] data_to_sign_bs = (Utils.getBizTime() + ":" + Utils.getRandom16Number() + ":" + biz_sequence_id).getBytes("UTF-8");
        String idCarrier = mEidCard.getCarrierId();
        String eidCert = mEidCard.getEidCertId();
        /*签名之前先校验PIN*/
        mEidCard.verifyPIN(pin);
        /*签名算法标识符 20*/
        byte[] eidSign = mEidCard.sign(pin, data_to_sign_bs, 20);
        if (Utils.isAllNotNull(idCarrier, eidCert) && eidSign != null) {
            /*组装签名请求*/
            JSONObject reqJson = new JSONObject();
            reqJson.put("sequenceId", biz_sequence_id);
            reqJson.put("idType", "01");
            reqJson.put("idCarrier", idCarrier);
            /*待签名数据，Base64编码*/
            reqJson.put("dataToSign", Base64.encodeToString(data_to_sign_bs, Base64.NO_WRAP));
            /*签名值，Base64编码*/
            reqJson.put("eidSign", Base64.encodeToString(eidSign, Base64.NO_WRAP));
            /*签名算法标识符*/
            reqJson.put("eidSignAlgorithm", "20");
            reqJson.put("eidCertId", eidCert);
            reqJson.put("extension", "");
            return reqJson;
        }
        throw new Exception("参数为空");
    }

}
