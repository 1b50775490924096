/*
 * Turns each child of Purchases in a GetClientPurchasesResult into a SaleItem. The item holds a
 * description, price, amount paid, tax and quantity, plus a Sale that carries only the sale date.
 * Unknown fields and other result children are skipped.
 */
package com.weldaza.fma.server.api.xml.parsers;

import com.weldaza.fma.model.GetPurchasesResponse;
import com.weldaza.fma.model.Sale;
import com.weldaza.fma.model.SaleItem;

import org.xmlpull.v1.XmlPullParser;

/**
 * Reads GetClientPurchasesResult/Purchases/SaleItem.
 */
public class GetPurchasesResponseParser extends BaseResponseParser<GetPurchasesResponse> {

	private GetPurchasesResponseParser() {
		super("GetClientPurchasesResult");
	}

	public static GetPurchasesResponseParser getParser() {
		return new GetPurchasesResponseParser();
	}

	@Override
	protected GetPurchasesResponse newResponse() {
		return new GetPurchasesResponse();
	}

	@Override
	protected void readResultChild(XmlPullParser parser, String name, GetPurchasesResponse response) throws Exception {
		if (!"Purchases".equals(name)) {
			skip(parser);
			return;
		}
		while (nextChild(parser)) {
			SaleItem item = new SaleItem();
			while (nextChild(parser)) {
				String child = parser.getName();
				if ("Sale".equals(child)) {
					// Sale is a nested element; readSale walks its children and keeps only
					// SaleDateTime.
					item.setSale(readSale(parser));
				} else if ("Description".equals(child)) {
					item.setDescription(readText(parser));
				} else if ("Price".equals(child)) {
					item.setPrice(readDouble(parser));
				} else if ("AmountPaid".equals(child)) {
					item.setAmountPaid(readDouble(parser));
				} else if ("Tax".equals(child)) {
					item.setTax(readDouble(parser));
				} else if ("Quantity".equals(child)) {
					// Quantity is read as a double, like the money fields above it.
					item.setQuantity(readDouble(parser));
				} else {
					skip(parser);
				}
			}
			// Added in document order, even when the row had no known field.
			response.getPurchases().add(item);
		}
	}

	/**
	 * Static, and it depends only on the parser's position, so it reads whichever Sale element the
	 * parser stands on.
	 */
	private static Sale readSale(XmlPullParser parser) throws Exception {
		Sale sale = new Sale();
		while (nextChild(parser)) {
			if ("SaleDateTime".equals(parser.getName())) {
				sale.setSaleDateTime(readDate(parser));
			} else {
				skip(parser);
			}
		}
		return sale;
	}
}
