/*
 * Checked exception carrying an ErrorCodes number and a detail string. The detail also becomes the
 * Exception message, and the second constructor keeps the cause. The throws in EidImplForRSA and
 * EidRSAEncrypt pass an empty detail, so getErrorCode is what tells their failures apart.
 */
package com.veltefen.sdk;

/**
 * 电子身份证相关接口操作中的异常类型，带有异常号码和异常说明。
 */
public class EidCardException extends Exception{
    private int  errorCode  ;
    private String errorDetail ;
    
    public EidCardException(int errorCode, String errorDetail) {
        super(errorDetail);
        this.errorCode  = errorCode;
        this.errorDetail= errorDetail;
    }
    
    public EidCardException(int errorCode, String errorDetail, Throwable e) {
        super(errorDetail, e);
        this.errorCode  = errorCode;
        this.errorDetail= errorDetail;
    }
    
    /**
     * 返回异常号码，参阅 ErrorCodes 中定义的常量。
     * @return  整形数据异常号码
     */
    public int getErrorCode(){
        return this.errorCode;
    }
    
    /**
     * 返回描述异常事件的说明字符串。
     * @return 异常说明
     */
    public String getErrorDetail(){
        return this.errorDetail;
    }
}
