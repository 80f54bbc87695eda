package cn.telvotec.defines;

/**
 * Boolean output of a reader call, e.g. true once the card answered the e.ID application select.
 */
public class BoolResult {
	public boolean data = false;
}
