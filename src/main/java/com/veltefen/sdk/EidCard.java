package com.veltefen.sdk;

import com.veltefen.sdk.entity.VelteFenSignAlg;

import java.util.List;

/**
 * e.id 电子身份证的操作接口。
 */
public interface EidCard {
    
    String getCarrierNumber() throws EidCardException;
    
    String getCarrierIdTen() throws EidCardException;
    
    String getCarrierId() throws EidCardException;
    
    /**
     * 返回本 e.id 电子身份证的证书标识。
     * @return 证书标识
     */
    String getEidCertId() throws EidCardException;
    
    /**
     * 返回本 e.id 电子身份证的发证机构名称。
     * @return 发证机构名称
     */
    String getIssuerOrg() throws EidCardException;
    
    /**
     * 验证 e.id 电子身份证的 PIN 码。
     * @param   pin 个人识别码
     * @throws EidCardException 验证失败
     */
    void verifyPIN(String pin) throws EidCardException;
    
    String getPinNum();
    
    
    /**
     * 使用 e.id 电子身份证进行签名计算。
     * @param pin 个人识别码
     * @param hash_value 需要进行签名的数据
     * @param sign_alg 签名算法标识值
     * @return 签名值
     */
    byte[] sign (String pin, byte[] hash_value, int sign_alg) throws EidCardException;
    
    /**
     * 使用 e.id 电子身份证进行 MAC 计算。
     * @param data 需要计算 MAC 的数据
     * @param sign_alg MAC 算法标识值
     * @return MAC 值
     */
    byte[] mac (byte[] data, int sign_alg) throws EidCardException;
    
    /**
     * Also declares plain Exception, so callers must catch it as well as EidCardException.
     */
    List<VelteFenSignAlg> getSignList() throws EidCardException, Exception;
    
    /**
     * EidImplForRSA checks this before any other card call and throws ERR_CARD_NOT_EID when it is
     * false.
     */
    boolean isEidCard() throws EidCardException;
    
    boolean isFinancialICCard() throws EidCardException;
    
    boolean isActivated() throws EidCardException;
    
}
