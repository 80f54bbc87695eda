package cn.telvotec.defines;

/**
 * The financial (PBOC/EMV) application found on the card; aid stays null when there is none.
 */
public class FinancialCardInfo {
	public byte[] aid = null;

	public boolean isOK() {
		return aid != null;
	}
}
