package cn.telvotec.defines;

/**
 * The e.ID ability record: the carrier identifier and the issuing organisation (region code bytes).
 */
public class AbilityInfo {
	public byte[] idCarrier = null;
	public byte[] issuerOrg = null;
}
