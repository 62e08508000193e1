/*
 * Holds the outcome of loading one license file: the file name, a load status, the loaded license
 * if any, and a separate license error. The no-argument and file-name constructors start the
 * status at errNotLoad, while the other two take it from the caller. Only the license error has a
 * setter, so the other fields stay as construction left them.
 */
package com.galmevik.license.model;

import com.galmevik.license.util.Constants;

public class TLicenseHolder {

	/**
	 * statusString gives each value a message; errNotLoad falls to its default branch.
	 */
	public static enum TLoadLicErr {errOk, errNotLoad, errInvalid, errExpired, errAExists};

	private TLicense fLicense;
	private TLoadLicErr fStatus;
	/**
	 * Kept apart from fStatus; stays null until setfLicStatus is called.
	 */
	private Constants.TLicenseError fLicStatus;
	private String fFilename;


	public TLicenseHolder() {
		fStatus = TLoadLicErr.errNotLoad;
	}

	public TLicenseHolder(String filename) {
		this();
		fFilename = filename;
	}

	/**
	 * Does not chain to this(), so the given status replaces the errNotLoad default.
	 */
	public TLicenseHolder(String filename, TLoadLicErr status) {
		fFilename = filename;
		fStatus =  status;
	}

	public TLicenseHolder(String filename, TLoadLicErr status, TLicense license) {
		this(filename,status);
		fLicense =  license;
	}

	public TLoadLicErr getfStatus() {
		return fStatus;
	}

	public Constants.TLicenseError getfLicStatus() {
		return fLicStatus;
	}

	public void setfLicStatus(Constants.TLicenseError fLicStatus) {
		this.fLicStatus = fLicStatus;
	}

	public String getfFilename() {
		return fFilename;
	}

	public TLicense getfLicense() {
		return fLicense;
	}

	/**
	 * A null status throws NullPointerException from the switch on the enum.
	 */
	public static String statusString(TLoadLicErr aStatus) {
		switch (aStatus) {
			case errOk:
				return "License file was loaded successfully";
			case errInvalid:
				return "License file is invalid";
			case errExpired:
				return "License file has expired";
			case errAExists:
				return "Another license for the same product already exists";
			default:
				return "License file was not loaded";
		}
	}

	/**
	 * Returns false when no license is held, so it never dereferences a null license.
	 */
	public Boolean isServerBased() {
		return (fLicense != null) &&
				((fLicense.getFLicType() == TLicense.TLicType.LIC_FLOATING) ||
						(fLicense.getFLicType() == TLicense.TLicType.LIC_CAMPUS));
	}

}
