/*
 * An immutable holder of the six values a booking call sends, built by
 * CredentialsManager.getGymCredentials from the gym info and the client. The location id, username
 * and password turn null into "", while the source name, source password and site id keep null as
 * given.
 */
package com.weldaza.fma.accounts;

/**
 * What every booking API call sends: the source credentials, site and location of the gym, and
 * the signed-in client's username and password ("" when nobody is signed in).
 */
public class GymCredentials {

	private final String sourcename;
	private final String sourcepass;
	private final String siteid;
	private final String locationid;
	private final String username;
	private final String userpass;

	public GymCredentials(String sourcename, String sourcepass, String siteid, String locationid,
			String username, String userpass) {
		this.sourcename = sourcename;
		this.sourcepass = sourcepass;
		this.siteid = siteid;
		// An anonymous user's username and password arrive here as null and leave as "".
		this.locationid = locationid == null ? "" : locationid;
		this.username = username == null ? "" : username;
		this.userpass = userpass == null ? "" : userpass;
	}

	public String getSourcename() {
		return sourcename;
	}

	public String getSourcepass() {
		return sourcepass;
	}

	public String getSiteid() {
		return siteid;
	}

	public String getLocationid() {
		return locationid;
	}

	public String getUsername() {
		return username;
	}

	public String getUserpass() {
		return userpass;
	}
}
