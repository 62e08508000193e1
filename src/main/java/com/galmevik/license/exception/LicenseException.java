/*
 * Checked exception that carries only a text message.
 */
package com.galmevik.license.exception;

import java.io.Serializable;

public class LicenseException extends Exception implements Serializable{
	
	public LicenseException(String message) {
		super(message);
	}

}
