package com.evrizo.mobile.android;

/**
 * Thrown by UserConfigManager.getActivity when no activity has the given id.
 */
public class IllegalActivityIdException extends Exception {
}
