package cn.telvotec.defines;

/**
 * Hash algorithm reference sent to the card. AUTO leaves the choice to the card (its default digest).
 */
public enum HashAlg {
	TEID_ALG_AUTO(0);

	private final int code;

	HashAlg(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
