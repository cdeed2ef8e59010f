/*
 * Holds a login's ticket, server address, password and username. It can be seeded from app
 * settings, but that path fills only the ticket and the server address. Equality and hashing use
 * the ticket, server address and password and ignore the username.
 */
package com.evrizo.mobile.android;

import android.text.TextUtils;

import java.util.Arrays;

public class LoginCredentials {

	private String ticket;
	private String serverAddress, password;
	/** The user the ticket is bound to. */
	private String username;
	
	public LoginCredentials() {

	}
	
	/**
	 * True only when the ticket, password and server address are all null or empty. A username
	 * alone does not make the credentials non-empty.
	 */
	public boolean isEmpty() {
		return (TextUtils.isEmpty(ticket) && TextUtils.isEmpty(password) && TextUtils.isEmpty(serverAddress));
	}
	
	/**
	 * TextUtils.equals treats two nulls as equal. A null field therefore matches only another null
	 * field, not an empty string.
	 */
	@Override
	public boolean equals(Object o) {
		if (o != null && o instanceof LoginCredentials) {
			LoginCredentials creds = (LoginCredentials)o;
			if (TextUtils.equals(ticket, creds.getTicket()) == false)
				return false;
			if (TextUtils.equals(serverAddress, creds.getServerAddress()) == false)
				return false;
			if (TextUtils.equals(password, creds.getPassword()) == false)
				return false;
		} else {
			return false;
		}
		return true;
	}
	
	@Override
	public int hashCode() {
		// Hashes the same three fields that equals compares, so equal objects get equal hashes.
		// Arrays.hashCode accepts null elements.
		return Arrays.hashCode(new Object[] { ticket, serverAddress, password });
	}
	
	/**
	 * With null settings every field stays null. Otherwise a missing ticket or server address
	 * becomes an empty string, while the password stays null until setPassword is called.
	 */
	public LoginCredentials(AppSettings settings) {
		if (settings != null) {
			ticket = settings.getString(AppSettings.SettingKey.Ticket, "");
			serverAddress = settings.getString(AppSettings.SettingKey.ServerAddress, "");
		}
	}
	
	public void setPassword(String password) {
		this.password = password;
	}
	
	public String getPassword() {
		return password;
	}
	
	public String getServerAddress() {
		return serverAddress;
	}
	
	public String getTicket() {
		return ticket;
	}
	
	public void setServerAddress(String v) {
		this.serverAddress = v;
	}
	
	public void setTicket(String v) {
		this.ticket = v;
	}

	public void setUsername(String v) {
		this.username = v;
	}
	
}
