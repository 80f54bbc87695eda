package cn.telvotec.api;

import cn.telvotec.defines.AbilityInfo;
import cn.telvotec.defines.BoolResult;
import cn.telvotec.defines.ByteResult;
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
import cn.telvotec.internal.util.HexUtil;
import cn.telvotec.reader.CardReader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;

/**
 * Host side of the card protocol (ISO 7816-4 commands over a CardReader). Every call returns 0 on
 * success; a status word other than 9000 gives ERR_SW combined with it (e.g. 0xE0166983 for a
 * locked PIN), a reply that cannot be read gives ERR_BAD_REPLY, and reader errors pass through.
 *
 * Commands: SELECT by AID (e.ID application, PBOC debit application); VERIFY (P1 FF resets the
 * login); GET DATA DF10 ability record (C1 idCarrier, C2 issuerOrg), DF11 algorithm ids; READ
 * BINARY of EF 2 (the DER certificate); READ RECORD 1 of SFI 1 (EMV record with the PAN, tag 5A);
 * MANAGE SECURITY ENVIRONMENT (B6 signature, AA hash; 80 algorithm, C0 data source); PERFORM
 * SECURITY OPERATION (9E9A signature, 9080 hash), the data sent with command chaining.
 */
public class DeviceReader {
	private static final long ERR_SW = 0xE0160000L;
	private static final long ERR_BAD_REPLY = 0xE0170001L;
	private static final byte[] EID_AID = {(byte) 0xF0, 0x65, 0x49, 0x44, 0x00, 0x01};
	private static final byte[] PBOC_AID = {(byte) 0xA0, 0x00, 0x00, 0x03, 0x33, 0x01, 0x01, 0x01};
	private static final int SW_OK = 0x9000;
	private static final int CHUNK = 0xE0;

	private final CardReader reader;
	// Application selected last, null when unknown
	private byte[] selected = null;
	// Data and status word of the last reply
	private byte[] data = new byte[0];
	private int sw = 0;

	public DeviceReader(CardReader reader) {
		this.reader = reader;
	}

	public long openDevice() {
		selected = null;
		return reader.openDevice();
	}

	public long closeDevice() {
		selected = null;
		return reader.closeDevice();
	}

	/** Sends one command; 0 once the card answered, whatever its status word. le < 0 sends no Le. */
	private long send(int cla, int ins, int p1, int p2, byte[] body, int le) {
		ByteArrayOutputStream cmd = new ByteArrayOutputStream();
		cmd.write(cla);
		cmd.write(ins);
		cmd.write(p1);
		cmd.write(p2);
		if (body != null && body.length > 0) {
			cmd.write(body.length);
			cmd.write(body, 0, body.length);
		}
		if (le >= 0) {
			cmd.write(le);
		}
		ByteResult rapdu = new ByteResult();
		ByteResult status = new ByteResult();
		long ret = reader.sendApdu(cmd.toByteArray(), rapdu, status);
		data = rapdu.data == null ? new byte[0] : rapdu.data;
		sw = status.data == null ? 0 : ((status.data[0] & 0xFF) << 8) | (status.data[1] & 0xFF);
		return ret;
	}

	/** Sends one command; only 9000 is a success. */
	private long exchange(int cla, int ins, int p1, int p2, byte[] body, int le) {
		long ret = send(cla, ins, p1, p2, body, le);
		if (0 != ret) {
			return ret;
		}
		return SW_OK == sw ? 0 : ERR_SW | sw;
	}

	private long select(byte[] aid) {
		if (Arrays.equals(aid, selected)) {
			return 0;
		}
		selected = null;
		long ret = exchange(0x00, 0xA4, 0x04, 0x00, aid, 0);
		if (0 == ret) {
			selected = aid;
		}
		return ret;
	}

	/** Sends data in chained PERFORM SECURITY OPERATION commands. */
	private long chain(int p1, int p2, byte[] in) {
		long ret = 0;
		for (int off = 0; 0 == ret && off < in.length; off += CHUNK) {
			ret = exchange(0x10, 0x2A, p1, p2, Arrays.copyOfRange(in, off, Math.min(in.length, off + CHUNK)), -1);
		}
		return ret;
	}

	public long iseIDCard(BoolResult result) {
		selected = null;
		long ret = select(EID_AID);
		result.data = 0 == ret;
		return ret;
	}

	public long getFinancialCardInfo(FinancialCardInfo info) {
		selected = null;
		long ret = select(PBOC_AID);
		if ((ERR_SW | 0x6A82) == ret) {
			// No financial application: answered, so not an error
			return 0;
		}
		if (0 == ret) {
			info.aid = PBOC_AID.clone();
		}
		return ret;
	}

	public long getCardBankNO(StringResult result) {
		long ret = select(PBOC_AID);
		if (0 == ret) {
			ret = exchange(0x00, 0xB2, 0x01, (1 << 3) | 0x04, null, 0);
		}
		if (0 != ret) {
			return ret;
		}
		// PAN (5A) padded with F, or else Track 2 equivalent data (57) up to the separator D
		byte[] pan = tlv(data, 0x5A);
		char end = 'F';
		if (null == pan) {
			pan = tlv(data, 0x57);
			end = 'D';
		}
		if (null == pan) {
			return ERR_BAD_REPLY;
		}
		String s = HexUtil.bytesToHex(pan);
		result.data = s.indexOf(end) < 0 ? s : s.substring(0, s.indexOf(end));
		return 0;
	}

	public long login(String pin, PinResult result) {
		long ret = select(EID_AID);
		if (0 == ret) {
			ret = send(0x00, 0x20, 0x00, 0x01, pin.getBytes(StandardCharsets.US_ASCII), -1);
		}
		if (0 != ret) {
			return ret;
		}
		if (0x63C0 == (sw & 0xFFF0)) {
			result.retryNum = sw & 0x0F;
			result.isLock = 0 == result.retryNum;
		} else if (0x6983 == sw) {
			result.retryNum = 0;
			result.isLock = true;
		}
		return SW_OK == sw ? 0 : ERR_SW | sw;
	}

	public long logout() {
		return exchange(0x00, 0x20, 0xFF, 0x01, null, -1);
	}

	public long getAbilityInfo(AbilityInfo info) {
		long ret = select(EID_AID);
		if (0 == ret) {
			ret = exchange(0x00, 0xCA, 0xDF, 0x10, null, 0);
		}
		if (0 != ret) {
			return ret;
		}
		info.idCarrier = tlv(data, 0xC1);
		info.issuerOrg = tlv(data, 0xC2);
		return null == info.idCarrier || null == info.issuerOrg ? ERR_BAD_REPLY : 0;
	}

	public long getCert(CertInfo info) {
		long ret = select(EID_AID);
		// The DER header (30 82 length) of EF 2, chosen by SFI, gives the size to read
		if (0 == ret) {
			ret = exchange(0x00, 0xB0, 0x80 | 0x02, 0x00, null, 4);
		}
		if (0 != ret) {
			return ret;
		}
		if (4 != data.length || (byte) 0x82 != data[1]) {
			return ERR_BAD_REPLY;
		}
		int total = 4 + (((data[2] & 0xFF) << 8) | (data[3] & 0xFF));
		ByteArrayOutputStream der = new ByteArrayOutputStream();
		der.write(data, 0, 4);
		while (der.size() < total) {
			int off = der.size();
			ret = exchange(0x00, 0xB0, off >> 8, off & 0xFF, null, Math.min(CHUNK, total - off));
			if (0 != ret) {
				return ret;
			}
			if (0 == data.length) {
				return ERR_BAD_REPLY;
			}
			der.write(data, 0, data.length);
		}
		try {
			info.cert = (X509Certificate) CertificateFactory.getInstance("X.509")
					.generateCertificate(new ByteArrayInputStream(der.toByteArray()));
		} catch (CertificateException e) {
			return ERR_BAD_REPLY;
		}
		return 0;
	}

	public long hashInit(HashAlg alg, HashDataFrom from) {
		long ret = select(EID_AID);
		if (0 == ret) {
			ret = exchange(0x00, 0x22, 0x41, 0xAA, new byte[]{(byte) 0x80, 1, (byte) alg.getCode(), (byte) 0xC0, 1, (byte) from.getCode()}, -1);
		}
		return ret;
	}

	public long hashUpdate(byte[] in) {
		return chain(0x90, 0x80, in);
	}

	public long hashFinal(HashResult result) {
		long ret = exchange(0x00, 0x2A, 0x90, 0x80, null, 0);
		if (0 == ret) {
			result.data = data;
		}
		return ret;
	}

	public long signInit(SignAlg alg, HashDataFrom from) {
		long ret = select(EID_AID);
		if (0 == ret) {
			ret = exchange(0x00, 0x22, 0x41, 0xB6, new byte[]{(byte) 0x80, 1, (byte) Integer.parseInt(alg.getValue()), (byte) 0xC0, 1, (byte) from.getCode()}, -1);
		}
		return ret;
	}

	public long signUpdate(byte[] in) {
		return chain(0x9E, 0x9A, in);
	}

	public long signFinal(SignResult result) {
		long ret = exchange(0x00, 0x2A, 0x9E, 0x9A, null, 0);
		if (0 == ret) {
			result.data = data;
		}
		return ret;
	}

	public long getSignAlgs(SignAlgList list) {
		long ret = select(EID_AID);
		if (0 == ret) {
			ret = exchange(0x00, 0xCA, 0xDF, 0x11, null, 0);
		}
		if (0 != ret) {
			return ret;
		}
		for (byte b : data) {
			SignAlg alg = SignAlg.of(b & 0xFF);
			if (null != alg) {
				list.algList.add(alg);
			}
		}
		return 0;
	}

	/** Value of the first BER-TLV with the given tag (one or two bytes), looking into constructed ones. */
	static byte[] tlv(byte[] d, int tag) {
		try {
			return tlv(d, 0, d.length, tag);
		} catch (ArrayIndexOutOfBoundsException e) {
			return null;
		}
	}

	private static byte[] tlv(byte[] d, int i, int end, int tag) {
		while (i < end) {
			int t = d[i++] & 0xFF;
			boolean constructed = 0 != (t & 0x20);
			if (0x1F == (t & 0x1F)) {
				t = (t << 8) | (d[i++] & 0xFF);
			}
			int len = d[i++] & 0xFF;
			if (0x81 == len) {
				len = d[i++] & 0xFF;
			} else if (0x82 == len) {
				len = ((d[i] & 0xFF) << 8) | (d[i + 1] & 0xFF);
				i += 2;
			}
			if (i + len > end) {
				return null;
			}
			if (t == tag) {
				return Arrays.copyOfRange(d, i, i + len);
			}
			byte[] v = constructed ? tlv(d, i, i + len, tag) : null;
			if (null != v) {
				return v;
			}
			i += len;
		}
		return null;
	}
}
