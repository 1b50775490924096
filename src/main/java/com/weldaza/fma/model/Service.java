/*
 * Describes a service sold online: its id, name, online price, tax rate, program and description.
 * Equality and hashing use the id alone.
 */
package com.weldaza.fma.model;

import java.io.Serializable;

/**
 * A service (e.g. a class pass) the gym sells online. Two services are equal when their ids are.
 */
public class Service implements Serializable {

	private static final long serialVersionUID = 6266343795486459401L;

	private String serviceID;
	private String name;
	/**
	 * Boxed and null when absent; for example, a price of 10.0 with a tax rate of 0.08 gives 10.8
	 * once tax is added.
	 */
	private Double onlinePrice;
	/**
	 * A fraction: 0.08 is 8%.
	 */
	private Double taxRate;
	/**
	 * Name of the service's program.
	 */
	private String typeGroup;
	/**
	 * Id of the service's program.
	 */
	private Integer typeGroupID;
	private String description;

	public String getServiceID() {
		return serviceID;
	}

	public void setServiceID(String serviceID) {
		this.serviceID = serviceID;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Double getOnlinePrice() {
		return onlinePrice;
	}

	public void setOnlinePrice(Double onlinePrice) {
		this.onlinePrice = onlinePrice;
	}

	public Double getTaxRate() {
		return taxRate;
	}

	public void setTaxRate(Double taxRate) {
		this.taxRate = taxRate;
	}

	public String getTypeGroup() {
		return typeGroup;
	}

	public void setTypeGroup(String typeGroup) {
		this.typeGroup = typeGroup;
	}

	public Integer getTypeGroupID() {
		return typeGroupID;
	}

	public void setTypeGroupID(Integer typeGroupID) {
		this.typeGroupID = typeGroupID;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof Service)) {
			return false;
		}
		Service other = (Service) o;
		// Compares ids only; two services with different names but id "42" are equal, and two with
		// null ids are equal too.
		return serviceID == null ? other.serviceID == null : serviceID.equals(other.serviceID);
	}

	@Override
	public int hashCode() {
		// Matches equals: the same id gives the same hash, and a null id hashes to 0, so services
		// work as HashSet or HashMap keys.
		return serviceID == null ? 0 : serviceID.hashCode();
	}
}
