package cn.telvotec.defines;

/**
 * Signature algorithms; getValue is the decimal id the card and the SDK use (20, 21).
 */
public enum SignAlg {
	TEID_ALG_AUTO("0"), TEID_ALG_SHA1_WITH_RSA("20"), TEID_ALG_SM3_WITH_SM2("21");

	private final String value;

	SignAlg(String value) {
		this.value = value;
	}

	public String getValue() {
		return value;
	}

	/** The algorithm with the given id, or null when unknown. */
	public static SignAlg of(int id) {
		for (SignAlg a : values()) {
			if (Integer.parseInt(a.value) == id) {
				return a;
			}
		}
		return null;
	}
}
