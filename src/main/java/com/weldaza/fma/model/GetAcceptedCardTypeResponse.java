/*
 * Carries the accepted card type names in a final list that starts empty and is filled in place.
 */
package com.weldaza.fma.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The card types the gym accepts (e.g. Visa).
 */
public class GetAcceptedCardTypeResponse extends BaseResponse {

	private final List<String> cards = new ArrayList<String>();

	public List<String> getCards() {
		return cards;
	}
}
