/*
 * Declares the backend calls as a Retrofit interface, each returning an RxJava Observable of the
 * raw JSON reply. Paths are relative and resolve against the base URL of the Retrofit instance
 * that creates the interface. Almost every call posts a JSON string as the request body. Callers
 * such as GrantedFragment build that string from a JsonObject and subscribe with EidSubscriber,
 * which splits the replies by their result field. Methods marked @Encryption carry that annotation
 * at runtime, so code holding the Method can tell them apart; most of them send PIN or SMS data.
 */
package com.veltefen.eft.net;

import com.google.gson.JsonObject;

import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

import rx.Observable;

public interface EidApi {

    /**
     * The body is the JSON text itself, not an object for a converter to serialize.
     */
    @POST(value = "app/multiterminal/login.do")
    Observable<JsonObject> login(@Body String json);

    @POST(value = "app/public/service/authenticate.do")
    Observable<JsonObject> authenticate(@Body String json);

    @Encryption
    @POST(value = "system/getSMSCodeByPhone.do")
    Observable<JsonObject> getSmsCodeByPhone(@Body String json);

    @POST(value = "app/service/wangge.do")
    @Encryption
    Observable<JsonObject> serviceWangge(@Body String json);

    @POST(value = "app/changepin/updatepin.do")
    @Encryption
    Observable<JsonObject> updatePin(@Body String json);

    @POST(value = "app/changephnum/verifypin.do")
    @Encryption
    Observable<JsonObject> changePhoneVerifyPin(@Body String json);

    @POST(value = "app/thirdauth/push/verifypin.do")
    @Encryption
    Observable<JsonObject> pushVerifyPin(@Body String json);

    @POST(value = "app/changephnum/portraitcmp.do")
    Observable<JsonObject> changePhonePortraitCmp(@Body String json);

    @POST(value = "app/changephnum/change.do")
    Observable<JsonObject> doChangePhone(@Body String json);

    @POST(value = "app/qrcode/show.do")
    Observable<JsonObject> qrShow(@Body String json);

    /**
     * GrantedFragment sends phone_num, terminal_id, pagenum and pagesize here, with the numbers
     * written as strings.
     */
    @POST("app/authrization/list.do")
    Observable<JsonObject> grantedRecordList(@Body String json);

    @POST("app/upgrade/sendissueinfo.do")
    Observable<JsonObject> sendIssueInfo(@Body String json);

    /**
     * 注册
     */
    @POST("app/register/portraitcmp.do")
    Observable<JsonObject> registerPortraitCmp(@Body String json);

    /**
     * 申请手机eid之SE->eID的请求报文
     */
    @POST("app/public/service/reqSignPacker.do")
    Observable<JsonObject> eseEidReqPacket(@Body String json);

    /**
     * 申请手机eid之eID登记
     */
    @POST("app/public/service/reqSignVerify.do")
    Observable<JsonObject> eseEidSignPacket(@Body String json);

    /**
     * 设置PIN码
     */
    @POST(value = "app/register/setpin.do")
    @Encryption
    Observable<JsonObject> registerSetPin(@Body String json);

    /**
     * 升级到B级接口数据
     */
    @POST("app/register/submitidinfo.do")
    Observable<JsonObject> submitIdCardInfo(@Body String json);

    /**
     * app应用程序升级信息服务接口
     * @param json 请求报文
     */
    @POST("system/apkversion.do")
    Observable<JsonObject> apkVersion(@Body String json);

    /**
     * 升级C级服务接口协议(通过第三方eID)
     * @param json 请求报文
     */
    @POST("app/upgrade/byeid.do")
    @Encryption
    Observable<JsonObject> upgradeByeid(@Body String json);

    /**
     * 在浏览器上注册eid
     * @param json  请求报文
     */
    @POST("app/pc/register/portraitcmp.do")
    Observable<JsonObject> registerPortraitPC(@Body String json);

    /**
     * 扫码注册
     * @param token      扫描二维码获取的token
     * @param phone_num  手机号码
     */
    @GET(value = "app/pc/register/checktoken.do")
    Observable<JsonObject> registerScan(@Query("token") String token, @Query("phone_num") String phone_num);

    /**
     * PC浏览器扫码注册设置PIN码
     * @param json  请求报文
     */
    @POST("app/pc/register/setpin.do")
    @Encryption
    Observable<JsonObject> registerSetPinPC(@Body String json);

    /**
     * 激活
     */
    @POST("app/activate/doactivate.do")
    Observable<JsonObject> doActive(@Body String json);

    /**
     * 忘记PIN码
     */
    @POST("app/forgotpin/portraitcmp.do")
    Observable<JsonObject> forgotPinCmp(@Body String json);

    /**
     * 忘记PIN
     */
    @POST("app/forgotpin/resetpin.do")
    @Encryption
    Observable<JsonObject> forgotResetPin(@Body String json);

    /**
     * 激活时校验PIN码
     */
    @POST("app/activate/verifypin.do")
    @Encryption
    Observable<JsonObject> activeVerifyPin(@Body String json);
}
