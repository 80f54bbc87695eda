// Stand-in for the SE eID sign engine's string result holder (the phone secure element's SDK is not available).
package cn.telvotec.mobile.opensdk.openapi.resp;

public class StringResult {
    public String data;
}
