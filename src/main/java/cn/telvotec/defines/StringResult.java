package cn.telvotec.defines;

/**
 * Text output of a reader call, e.g. the bank card number.
 */
public class StringResult {
	public String data = null;
}
