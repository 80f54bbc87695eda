// Stand-in for the SE eID sign engine's request parameters (the phone secure element's SDK is not available).
package cn.telvotec.mobile.opensdk.openapi.req;

public class ReqParams {
    private String serviceId;

    public String getServiceId() {
        return serviceId;
    }

    public void setServiceId(String serviceId) {
        this.serviceId = serviceId;
    }
}
