/*
 * Empty abstract base class that declares no members or behavior.
 */
package com.evrizo.mobile.android;

public abstract class AbstractBase {
}
