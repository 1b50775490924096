/*
 * One purchase line: its sale, description and money amounts.
 */
package com.weldaza.fma.model;

/**
 * One line of a client's purchases.
 */
public class SaleItem {

	private Sale sale;
	private String description;
	/**
	 * Price, amount paid and tax are boxed and null when absent, so sums must skip or zero them
	 * before unboxing.
	 */
	private Double price;
	private Double amountPaid;
	private Double tax;
	/**
	 * A Double, so fractional quantities are possible.
	 */
	private Double quantity;

	public Sale getSale() {
		return sale;
	}

	public void setSale(Sale sale) {
		this.sale = sale;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getPrice() {
		return price;
	}

	public void setPrice(Double price) {
		this.price = price;
	}

	public Double getAmountPaid() {
		return amountPaid;
	}

	public void setAmountPaid(Double amountPaid) {
		this.amountPaid = amountPaid;
	}

	public Double getTax() {
		return tax;
	}

	public void setTax(Double tax) {
		this.tax = tax;
	}

	public Double getQuantity() {
		return quantity;
	}

	public void setQuantity(Double quantity) {
		this.quantity = quantity;
	}
}
