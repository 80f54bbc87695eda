package cn.telvotec.defines;

import java.util.ArrayList;
import java.util.List;

/**
 * Signature algorithms the card offers, in the card's order.
 */
public class SignAlgList {
	public List<SignAlg> algList = new ArrayList<>();
}
