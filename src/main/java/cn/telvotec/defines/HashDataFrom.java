package cn.telvotec.defines;

/**
 * What the card hashes: the given data only (DEFAULT), or its own data followed by the given data.
 */
public enum HashDataFrom {
	DEFAULT(0), EXTERNAL_AND_CARD(1);

	private final int code;

	HashDataFrom(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}
}
