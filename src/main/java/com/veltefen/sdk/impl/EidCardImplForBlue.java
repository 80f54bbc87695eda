/*
 * Drives an eID card through a DeviceReader on the Bluetooth path: card checks, PIN login,
 * certificate and carrier data, card-side hashing and signing. newInstance binds the one shared
 * instance to the given reader and reopens it, and every other method then uses that static
 * reader. mac and sign close the reader after their hash or sign steps, whether those steps
 * succeed or fail. After that, the reader is reopened only through newInstance. The public ret
 * field keeps the status of most reader calls, and pinResult keeps the last verifyPIN outcome for
 * getPinNum.
 */
package com.veltefen.sdk.impl;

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

import com.veltefen.sdk.EidCard;
import com.veltefen.sdk.EidCardException;
import com.veltefen.sdk.ErrorCodes;
import com.veltefen.sdk.entity.VelteFenSignAlg;
import com.veltefen.sdk.utils.ConverterUtil;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * 此类实现EidCard接口
 */
public class EidCardImplForBlue implements EidCard {

	/**
	 * 唯一实例
	 */
	private static EidCardImplForBlue instance = new EidCardImplForBlue();
	/**
	 * Static, so it is shared through the single instance and replaced on each newInstance call.
	 */
	private static DeviceReader deviceReader = null;
	/**
	 * Only verifyPIN sets this; sign uses its own local result, so getPinNum reflects the last
	 * verifyPIN call.
	 */
	private PinResult pinResult = null;

	/**
	 * 实例化
	 *
	 * @throw EidCardException
	 */
	public static EidCard newInstance(DeviceReader devReader) throws EidCardException {
		// Always hands back the same shared instance, now bound to devReader, once the reader opens.
		if (!instance.openDevice(devReader)) {
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		return instance;
	}

	public EidCardImplForBlue() {
		super();
	}

	/**
	 * 以下以蓝牙接口为例
	 */

	protected boolean openDevice(DeviceReader devReader) {
		boolean bl = true;
		deviceReader = devReader;
		// Any session the reader already holds is closed before the open below, and the status of
		// that close is not checked.
		deviceReader.closeDevice();
		long ret = deviceReader.openDevice();
		// Only a status of 0 counts as opened; any other value makes newInstance throw
		// ERR_CARD_CALL.
		if(0 != ret){
			bl = false;
		}
		return bl;
	}
	
	@Deprecated
	protected boolean closeDevice() {
		boolean bl = true;
		long ret = deviceReader.closeDevice();
		if (0 != ret) {
			bl = false;
		}
		return bl;
	}

	/**
	 * Holds the status of the last reader call made by most methods; isFinancialICCard uses a
	 * local variable, so it leaves this unchanged.
	 */
	public long ret = -1;

	@Override
	public boolean isEidCard() throws EidCardException {
		BoolResult code = new BoolResult();
		boolean bl = false;
		ret = deviceReader.iseIDCard(code);
		// A nonzero status gives false, not an exception, and the code stays readable in ret.
		if (0 == ret && code.data) {
			bl = true;
		}
		return bl;
	}

	/**
	 * 读证前/读证后,业务交互
	 * @return true 有金融卡 , false 无金融卡
	 * @throws EidCardException
	 */
	@Override
	public boolean isFinancialICCard() throws EidCardException {
		FinancialCardInfo cardType = new FinancialCardInfo();
		long ret = deviceReader.getFinancialCardInfo(cardType);
		if (0 != ret) {
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}

		// Only a failed reader call throws; otherwise the answer comes from the filled info
		// object's isOK.
		return cardType.isOK();
	}

	@Override
	public boolean isActivated() throws EidCardException {
		// Activation is judged by whether the certificate can be read, because getCertInfo returns
		// null on any nonzero status.
		return getCertInfo()!= null;
	}

	@Override
	public void verifyPIN(String pin) throws EidCardException {
		pinResult = new PinResult();
		ret = deviceReader.login(pin,pinResult);
		// The lock flag comes from the result the login filled, and it only matters when login
		// returned a nonzero status.
		boolean pinLocked = pinResult.isLock;
		if (0 != ret) {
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
	public  String getCarrierNumber() throws EidCardException{
		StringResult strRes = new StringResult();
		ret = deviceReader.getCardBankNO(strRes);
		if (0 != ret) {
			// On success, the string the reader filled is returned as is, which may include null.
			throw new EidCardException(ErrorCodes.ERR_CARD_NOT_NUB, "获取卡号失败");
		}
		String strCardNum = strRes.data;
		return strCardNum;
	}

	@Override
	public String getCarrierId() throws EidCardException{
		try {
			// The eID check runs first, so a non-eID card fails with ERR_CARD_NOT_EID before the
			// ability info is read.
			boolean bl = isEidCard();
			String strCarrierId = null;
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
			throw ex;
		} catch (Throwable e) {
			throw new EidCardException(ErrorCodes.ERR_UNKNOW, e.getMessage());
		}
	}

	@Override
	public String getEidCertId() throws EidCardException {
		try {
			CertInfo certInfo = getCertInfo();
			// Builds JSON by string concatenation, so issuer A, SN 01 and issuer SN B give
			// {"eid_issuer":"A","eid_sn":"01","eid_issuer_sn":"B"}. If getCertInfo returned null,
			// the dereference throws and is reported as ERR_UNKNOW.
			String eid_cert_id = "{\"eid_issuer\":\"" + certInfo.getIssuer() + "\",\"eid_sn\":\""
					+ certInfo.getSN() + "\",\"eid_issuer_sn\":\"" + certInfo.getIssuerSN() + "\"}";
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
		// Only algorithm code 10 is accepted; the hash runs with the AUTO algorithm over external
		// plus card data.
		if (10!=algorithm) {
			throw new EidCardException(ErrorCodes.ERR_ALG_UNSUPPORTED, "");
		}
		//判断Hash所用的数据来源

		ret = deviceReader.hashInit(HashAlg.TEID_ALG_AUTO, HashDataFrom.EXTERNAL_AND_CARD);
		// init, update and final must each return 0; any failure closes the reader and throws
		// ERR_CARD_CALL.
		if (0 != ret) {
			deviceReader.closeDevice();
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		ret = deviceReader.hashUpdate(data);
		if (0 != ret) {
			deviceReader.closeDevice();
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		HashResult hashResult = new HashResult();
		ret = deviceReader.hashFinal(hashResult);
		if (0 != ret) {
			deviceReader.closeDevice();
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		// The reader is closed on success too, so later card calls need newInstance to reopen it.
		deviceReader.closeDevice();
		return hashResult.data;
	}

	@Override
	public byte[] sign(String pin, byte[] data, int algorithm) throws EidCardException {
		//判断算法类型是否有效
		if ((20 != algorithm) && (21 != algorithm)) {
			throw new EidCardException(ErrorCodes.ERR_ALG_UNSUPPORTED, "");
		}
		//验证pin
		PinResult pinResult = new PinResult();
		ret = deviceReader.login(pin,pinResult);
		boolean pinLocked = pinResult.isLock;
		if (0 != ret) {
			//获取是否锁死：1已锁死，0未锁死
			if(pinLocked){
				//密码锁死
				throw new EidCardException(ErrorCodes.ERR_PIN_ISLOCK, "");
			}else{//密码错误
				throw new EidCardException(ErrorCodes.ERR_PIN, "");
			}
		}
		SignAlg alg = SignAlg.TEID_ALG_AUTO;
		if (20 == algorithm) {
			alg = SignAlg.TEID_ALG_SHA1_WITH_RSA;
		} else if (21 == algorithm) {
			alg = SignAlg.TEID_ALG_SM3_WITH_SM2;
		}

		// The steps run in order init, update, final, then logout; any failing step closes the
		// reader and throws ERR_CARD_CALL, and the reader is also closed after success.
		ret = deviceReader.signInit(alg, HashDataFrom.DEFAULT);
		if (0 != ret) {
			deviceReader.closeDevice();
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		ret = deviceReader.signUpdate(data);
		if (0 != ret) {
			deviceReader.closeDevice();
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		SignResult signResult = new SignResult();
		ret = deviceReader.signFinal(signResult);
		if (0 != ret) {
			deviceReader.closeDevice();
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		ret = deviceReader.logout();
		if (0 != ret) {
			deviceReader.closeDevice();
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		deviceReader.closeDevice();
		return signResult.data;

	}

	@Override
	public String getIssuerOrg() throws EidCardException {
		//SDK调用的 IssuerOrg 即RegionCode，格式为（HEX）4位数字字符串。
		String strIssuerOrg = null;
		AbilityInfo info = new AbilityInfo();
		ret = deviceReader.getAbilityInfo(info);
		if(0 != ret){//读证失败
			throw new EidCardException(ErrorCodes.ERR_CARD_CALL, "");
		}
		byte[] issuerOrg = info.issuerOrg;
		// The full issuerOrg byte array is passed to the hex converter with its own length.
		strIssuerOrg = ConverterUtil.getHexString(issuerOrg,issuerOrg.length);
		return strIssuerOrg;

	}
	/**
	 * 获取证书信息
	 */

	public CertInfo getCertInfo() {
		CertInfo certInfo = new CertInfo();
		// The reader fills a fresh CertInfo, and any nonzero status yields null, which isActivated
		// relies on.
		ret = deviceReader.getCert(certInfo);
		if(0 != ret){//读证失败
			certInfo = null;
		}
		return certInfo;
	}

	/**
	 * SHA1加密方法
	 *
	 * @param input
	 * @return byte[]，算法不可用时为null
	 */
	public static byte[] SHA1(byte[] input) {
		// Gives null only when the platform lacks SHA-1, because that exception is swallowed.
		byte[] result = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("SHA-1");
			digest.update(input);
			result = digest.digest();
		} catch (NoSuchAlgorithmException ex) {

		}
		return result;
	}

	/**
	 * 将byte转换为base64
	 *
	 * @return java.lang.String
	 */
	public String getBASE64(byte[] data) {
		// A null input gives null, and NO_WRAP keeps the Base64 text on one line.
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
		// issuerOrg bytes come first, then idCarrier; for example, 2 and 8 bytes give a 10-byte
		// array and 16 Base64 characters.
		byte[] data = new byte[issuerOrg.length + idCarrier.length];

		System.arraycopy(issuerOrg, 0, data, 0, issuerOrg.length);
		System.arraycopy(idCarrier, 0, data, issuerOrg.length, idCarrier.length);
		return getBASE64(data);
	}

	/**
	 * 获取pin密码尝试次数
	 */
	@Override
	public String getPinNum() {
		String pinNum;
		// Null until verifyPIN has run; after that, the retry count from that login as decimal
		// text, so 3 gives "3".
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
		// Adds one entry per reported algorithm, taking the name from the enum constant and
		// parsing the value from getValue. A non-numeric value throws NumberFormatException, which
		// is not wrapped.
		for (int i = 0; i < sl.algList.size(); i++) {
			VelteFenSignAlg esa = new VelteFenSignAlg();
			esa.setSignAlgName(sl.algList.get(i).name());
			esa.setSignAlgValue(Integer.parseInt(sl.algList.get(i).getValue()));
			signList.add(esa);
		}
		return signList;
	}

}
