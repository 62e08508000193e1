/*
 * Records one product's id, version, name and license error, all fixed at construction since there
 * are no setters. The no-argument form leaves every field but the error null, which isValid
 * reports as invalid.
 */
package com.galmevik.license.model;

import com.galmevik.license.util.Constants;

import java.util.UUID;

public class TProductError {

	private UUID fProdId;
	private String fProdVer;
	private String fProdName;
	private Constants.TLicenseError fError;


	/**
	 * Default instance: product id null, so isValid is false, with error E_LIC_OK.
	 */
	public TProductError() {
		fError = Constants.TLicenseError.E_LIC_OK;
	}

	public TProductError(UUID aProdId, String aProdVer, String aProdName, Constants.TLicenseError aError) {
		fProdId = aProdId;
		fProdVer = aProdVer;
		fProdName = aProdName;
		fError = aError;
	}

	public UUID getfProdId() {
		return fProdId;
	}

	public String getfProdVer() {
		return fProdVer;
	}

	public String getfProdName() {
		return fProdName;
	}

	public Constants.TLicenseError getfError() {
		return fError;
	}

	/**
	 * Depends only on the product id; the error value is not consulted.
	 */
	public Boolean isValid() {
		return fProdId != null;
	}
}
