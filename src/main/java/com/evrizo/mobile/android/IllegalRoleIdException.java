package com.evrizo.mobile.android;

/**
 * Thrown by UserConfigManager.getRole when no role has the given id.
 */
public class IllegalRoleIdException extends Exception {
}
