/*
 * Drives an eID card over NFC through a DeviceReader built on the tag's IsoDep link: card checks,
 * PIN login, certificate and carrier data, card-side hashing and signing. newInstance wraps the
 * IsoDep in an NFCReader, gives the one shared instance a new DeviceReader and opens it, so it
 * must run before any other call. mac and sign leave the reader open, and sign logs out when a
 * sign step fails. The public ret field keeps the status of most reader calls, and pinResult keeps
 * the last verifyPIN outcome for getPinNum.
 */
package com.veltefen.sdk.impl;

import android.nfc.tech.IsoDep;
import android.util.Base64;

import cn.telvotec.api.DeviceReader;
import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.CertInfo;
import cn.telvotec.defines.FinancialCardInfo;
import cn.telvotec.defines.HashAlg;
import cn.telvotec.defines.HashDataFrom;
import cn.telvotec.defines.HashResult;
import cn.telvotec.defines.PinResult;
import cn.telvotec.defines.SignAlg;
import cn.telvotec.defines.SignAlgList;
import cn.telvotec.defines.SignResult;
import cn.telvotec.defines.StringResult;
import cn.telvotec.reader.CardReader;
import cn.telvotec.reader.impl.NFCReader;

import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.ErrorCodes;
import com.veltefen.sdk.entity.VelteFenSignAlg;
import com.veltefen.sdk.utils.ConverterUtil;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * 此类实现 {@link EidCard} 接口
 */
public class EidCardImplForNfc implements EidCard {

	/**
	 * 唯一实例
	 */
	private static EidCardImplForNfc instance = new EidCardImplForNfc();
	/**
	 * Instance field, replaced on each newInstance call, and every card method goes through it.
	 */
	private DeviceReader deviceReader;
	/**
	 * 构造函数
	 */
	public EidCardImplForNfc() {
		super();
	}

	/**
	 * 获取唯一实例
	 * @throws EidCardException 
	 */
	public static EidCard newInstance(IsoDep isoDep) throws EidCardException{
		CardReader cardReader = new NFCReader(isoDep);
		// Each call replaces the reader on the same shared instance, so references returned
		// earlier also use the new tag.
		instance.deviceReader = new DeviceReader(cardReader);
		// Any status other than 0 throws ERR_CARD_CALL, but the new reader stays assigned.
		if (0 != instance.deviceReader.openDevice()){
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		return instance;
	}

	/**
	 * Holds the status of the last reader call made by most methods; isFinancialICCard uses a
	 * local variable and leaves this unchanged.
	 */
	public long ret = -1;
	/**
	 * Only verifyPIN sets this, because sign's login uses a local result.
	 */
	private PinResult pinResult = null;


	@Override
	public boolean isEidCard() throws EidCardException {
		BoolResult code = new BoolResult();
		boolean bl = false;
		ret = deviceReader.iseIDCard(code);
		// A nonzero status gives false, not an exception, and the code stays in ret.
		if(0 == ret && code.data){
			bl = true;
		}
		return bl;
	}

	@Override
	public boolean isFinancialICCard() throws EidCardException {
		FinancialCardInfo cardType = new FinancialCardInfo();
		long ret = deviceReader.getFinancialCardInfo(cardType);
		if(0 != ret){
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL,"");
		}

		// Only a failed reader call throws; otherwise the answer comes from the filled info
		// object's isOK.
		return cardType.isOK();
	}

	@Override
	public boolean isActivated() throws EidCardException {
		// True exactly when getCertInfo can read the certificate.
		return getCertInfo()!= null;
	}

	@Override
	public void verifyPIN(String pin) throws EidCardException {
		
		pinResult = new PinResult();
		ret = deviceReader.login(pin,pinResult);
		// The lock flag only matters when login returned a nonzero status; it then chooses
		// ERR_PIN_ISLOCK over ERR_PIN.
		boolean pinLocked = pinResult.isLock;
		if(0 != ret){
			//获取是否锁死：1已锁死，0未锁死
			if(pinLocked){
				//密码锁死
				throw new EidCardException(ErrorCodes.ERR_PIN_ISLOCK, "");
			}else{//密码错误
				throw new EidCardException(ErrorCodes.ERR_PIN, "");
			}
		} 
	}

	@Override
	public String getCarrierNumber() throws EidCardException {
	
		StringResult strRes = new StringResult();
		ret = deviceReader.getCardBankNO(strRes);
		if (0 != ret) {
			throw new EidCardException(ErrorCodes.ERR_CARD_NOT_NUB, "获取卡号失败");
		}
		String strCardNum = strRes.data;
		return strCardNum;
	}

	@Override
	public String getCarrierId() throws EidCardException {
		try {
			String strCarrierId = null;
			// The eID check runs first, so a non-eID card fails with ERR_CARD_NOT_EID before any
			// ability read.
			boolean bl = isEidCard();
			if (!bl) {
				throw new EidCardException(ErrorCodes.ERR_CARD_NOT_EID, "非eID卡");
			}
			AbilityInfo info = new AbilityInfo();
			ret = deviceReader.getAbilityInfo(info);
			if(0 != ret){//读证失败
				throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
			}
			strCarrierId = getBASE64(info.idCarrier);
			return strCarrierId;
		} catch (EidCardException ex) {

			// EidCardException passes through unchanged, while other Throwables become ERR_UNKNOW
			// with their message.
			throw ex;
		} catch (Throwable e) {
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, e.getMessage());
		}
	}
	
	/**
	 * 获取账号标识
	 */
	public String getIdCarrier() {
		AbilityInfo info = new AbilityInfo();
		// Performs the same read as getCarrierId but without the eID check, and a failed read
		// returns null instead of throwing.
		ret = deviceReader.getAbilityInfo(info);
		if (0 != ret) {
			return null;
		} else {
			return getBASE64(info.idCarrier);
		}
	}

	@Override
	public String getEidCertId() throws EidCardException {
		try {
			CertInfo certInfo = getCertInfo();
			// Builds JSON by concatenation, so issuer A, SN 01 and issuer SN B give
			// {"eid_issuer":"A","eid_sn":"01","eid_issuer_sn":"B"}. A null certificate makes the
			// dereference throw, which is reported as ERR_UNKNOW.
			String eid_cert_id = "{\"eid_issuer\":\"" + certInfo.getIssuer() + "\",\"eid_sn\":\""
					+ certInfo.getSN() + "\",\"eid_issuer_sn\":\"" + certInfo.getIssuerSN()
					+ "\"}";

			return eid_cert_id;
		} catch (Throwable ex) {
			if (ex instanceof EidCardException) {
				throw (EidCardException) ex;
			} else {
				throw new EidCardException(ErrorCodes.ERR_UNKNOW, ex.getMessage());
			}
		}
	}

	@Override
	public byte[] mac(byte[] data, int algorithm) throws EidCardException {
		//判断算法类型是否有效
		if (10 != algorithm) {
			throw new EidCardException(ErrorCodes.ERR_ALG_UNSUPPORTED, "");
		}
		//判断Hash所用的数据来源
		ret = deviceReader.hashInit(HashAlg.TEID_ALG_AUTO, HashDataFrom.EXTERNAL_AND_CARD);
		if(0 != ret){
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		ret = deviceReader.hashUpdate(data);
		if(0 != ret){
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		HashResult hashResult = new HashResult();
		ret = deviceReader.hashFinal(hashResult);
		if(0 != ret){
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		return hashResult.data;
	}

	@Override
	public byte[] sign(String pin, byte[] data, int algorithm) throws EidCardException {
		//判断算法类型是否有效
		if ((20!=algorithm) && (21!=algorithm)) {
			throw new EidCardException(ErrorCodes.ERR_ALG_UNSUPPORTED, "");
		}
		//验证pin
		PinResult pinResult = new PinResult();
		// This local PinResult shadows the field, so getPinNum is unaffected by signing.
		ret = deviceReader.login(pin,pinResult);
		boolean pinLocked = pinResult.isLock;
		if(0 != ret){
			//获取是否锁死：1已锁死，0未锁死
			if(pinLocked){
				//密码锁死
				throw new EidCardException(ErrorCodes.ERR_PIN_ISLOCK, "");
			}else{//密码错误
				throw new EidCardException(ErrorCodes.ERR_PIN, "");
			}
		} 

		SignAlg alg = SignAlg.TEID_ALG_AUTO;
		// Code 20 selects SHA1 with RSA and 21 selects SM3 with SM2.
		if (20==algorithm) {
			alg = SignAlg.TEID_ALG_SHA1_WITH_RSA;
		} else if (21==algorithm) {
			alg = SignAlg.TEID_ALG_SM3_WITH_SM2;
		}
	
		// The steps run in order init, update, final, then logout; each must return 0 or
		// ERR_CARD_CALL is thrown.
		ret = deviceReader.signInit(alg, HashDataFrom.DEFAULT);
		if(0 != ret){
			deviceReader.logout();
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		ret = deviceReader.signUpdate(data);
		if(0 != ret){
			deviceReader.logout();
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		SignResult signResult = new SignResult();
		ret = deviceReader.signFinal(signResult);
		if(0 != ret){
			deviceReader.logout();
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		// A failed step above logs out before it throws, so the PIN does not stay verified.
		ret = deviceReader.logout();
		if(0 != ret){
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		return signResult.data;
	
	}

	/**
	 * 获取证书信息
	 */
	
	public CertInfo getCertInfo() {
		CertInfo certInfo = new CertInfo();
		// Any nonzero status yields null, which isActivated and getEidCertId depend on.
		ret = deviceReader.getCert(certInfo);
		if(0 != ret){
			certInfo = null;
		}
		return certInfo;
	}

	/**
	 * SHA1加密方法，算法不可用时返回null
	 */
	public static byte[] SHA1(byte[] input){
		// Gives null only when the platform lacks SHA-1, because that exception is swallowed.
		byte[] result = null;
		try{
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			md.update(input);
			result = md.digest();
		}catch(NoSuchAlgorithmException ex){
			
		}
		return result;
	
	}

	/**
	 * 将byte转换为base64
	 */
	public String getBASE64(byte[] data) {
		// A null input gives null, and NO_WRAP keeps the Base64 on one line.
		if (data == null) {
			return null;
		} else {
			return Base64.encodeToString(data, Base64.NO_WRAP);
		}
	}

	@Override
	public String getCarrierIdTen() throws EidCardException {
		AbilityInfo info = new AbilityInfo();
		ret = deviceReader.getAbilityInfo(info);
		if(0 != ret){//读证失败
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		byte[] issuerOrg = info.issuerOrg;
		byte[] idCarrier = info.idCarrier;
		
		// The buffer is sized exactly to both arrays, so array() returns them joined with no spare
		// bytes; for example, 2 plus 8 bytes give 10 bytes and 16 Base64 characters.
		ByteBuffer buffer = ByteBuffer.allocate(issuerOrg.length + idCarrier.length);
		buffer.put(issuerOrg, 0, issuerOrg.length);
		buffer.put(idCarrier, 0, idCarrier.length);
		
		return getBASE64(buffer.array());
		
	}

	@Override
	public String getIssuerOrg() throws EidCardException {
		String strIssuerOrg = null;
		AbilityInfo info = new AbilityInfo();
		ret = deviceReader.getAbilityInfo(info);
		if(0 != ret){//读证失败
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		// The whole issuerOrg array, at its full length, is turned into hex text.
		strIssuerOrg = ConverterUtil.getHexString(info.issuerOrg, info.issuerOrg.length);
		return strIssuerOrg;
	}

	/**
	 * 获取pin密码尝试次数
	 */
	@Override
	public String getPinNum() {
		String pinNum;
		// Null until verifyPIN has run; after that, the retry count as decimal text.
		if (pinResult==null){
			pinNum =null;
		}else{
			pinNum = pinResult.retryNum + "";
		}
		return pinNum;
	}

	@Override
	public List<VelteFenSignAlg> getSignList() throws EidCardException {
		SignAlgList sl = new SignAlgList();
		ret = deviceReader.getSignAlgs(sl);
		if (0 !=ret){
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL,"");
		}
		List<VelteFenSignAlg> signList = new ArrayList<>();
		// Adds one entry per reported algorithm, with the enum name and the parsed value. A
		// non-numeric value throws NumberFormatException, which is not wrapped.
		for (int i = 0; i < sl.algList.size(); i++) {
			VelteFenSignAlg esa = new VelteFenSignAlg();
			esa.setSignAlgName(sl.algList.get(i).name());
			esa.setSignAlgValue(Integer.parseInt(sl.algList.get(i).getValue()));
			signList.add(esa);
		}
		return signList;
	}


}
