/*
 * Builds Retrofit API proxies that all share one OkHttp client, whose interceptor rewrites each
 * request body. The body is read out as UTF-8 text and sent again, either as JSON or, when the
 * called API method carries @Encryption, as plain text holding the Des.strEnc hex of that text.
 * The Invocation tag that Retrofit puts on each request is what ties the interceptor back to the
 * interface method. createApi adds the scalars and Gson converters and the RxJava call adapter on
 * top of that client, with the base URL from NetConstants.
 */
package com.veltefen.eft.net;

import com.veltefen.eft.utils.Des;
import com.veltefen.eft.utils.NetConstants;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okio.Buffer;
import retrofit2.Invocation;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * Network requests: String bodies go out as JSON text, replies come back as JsonObject.
 */
public class RetrofitUtils {

    // The keys @Encryption bodies are encrypted with, as the city-auth PIN is
    private static final String KEY1 = "1", KEY2 = "2", KEY3 = "3";
    /**
     * Every unencrypted body gets this type, whatever type its converter wrote.
     */
    private static final MediaType JSON = MediaType.parse("application/json; charset=UTF-8");
    private static final MediaType TEXT = MediaType.parse("text/plain; charset=UTF-8");

    private static final OkHttpClient CLIENT = new OkHttpClient.Builder().addInterceptor(new Interceptor() {
        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            // Requests without a body pass through as they are; writeTo below would throw on a
            // null body.
            if (request.body() == null) {
                return chain.proceed(request);
            }
            // The whole body is buffered in memory and decoded as UTF-8, so the same characters go
            // out under the new media type.
            Buffer buffer = new Buffer();
            request.body().writeTo(buffer);
            String text = buffer.readUtf8();
            RequestBody body = RequestBody.create(JSON, text);
            // Requests built outside Retrofit have no Invocation tag, so they are never encrypted.
            Invocation invocation = request.tag(Invocation.class);
            if (invocation != null && invocation.method().isAnnotationPresent(Encryption.class)) {
                // The encrypted request: the hex of the DES-encrypted JSON text
                body = RequestBody.create(TEXT, new Des().strEnc(text, KEY1, KEY2, KEY3));
            }
            // newBuilder keeps the URL and headers; only the body and its content type change.
            return chain.proceed(request.newBuilder().method(request.method(), body).build());
        }
    }).build();

    /**
     * A new Retrofit is built on each call, but all of them share CLIENT. Scalars is registered
     * before Gson, so String parameters are sent as raw text rather than as quoted JSON strings.
     */
    public static <T> T createApi(Class<T> clazz) {
        return new Retrofit.Builder()
                .baseUrl(NetConstants.getBaseUrl())
                .client(CLIENT)
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .addCallAdapterFactory(RxJavaCallAdapterFactory.create())
                .build()
                .create(clazz);
    }
}
