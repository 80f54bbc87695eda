// Stand-in for the SE eID sign engine's result codes (the phone secure element's SDK is not available).
package cn.telvotec.mobile.opensdk.openapi.resp;

public enum TeIDResultCode {
    RC_00(0),   // success
    RC_01(1),   // bad parameter
    RC_02(2),   // no request packet made yet
    RC_03(3);   // key or sign failure

    private final int index;

    TeIDResultCode(int index) {
        this.index = index;
    }

    public int getIndex() {
        return index;
    }
}
