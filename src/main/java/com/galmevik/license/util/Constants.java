/*
 * Gathers license-wide settings as static fields: fixed file names, messages and limits, values
 * read once at class load from the SaaSLicense.properties classpath resource, public key parts,
 * and the host-id and error enums. Static blocks and field initializers run in source order, so
 * the defaults at the top are set first and the logger exists before the second block uses it.
 * Every non-final field except parameters is public, so callers can reassign it after loading.
 */
package com.galmevik.license.util;

import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Constants {

	public static THostIdType gHostIdType;

	public static String cMnovaPluginCryptKey;

	//--------------------------------  LICENSE PROPERTIES -----------------------------------------------------------------//

	public static final String PUBLIC_KEY_FILE = "sign-pub.key";
	public static final String LICENSE_PATH = "license";
	public static final String LICENSE_FILE_INVALID = "Invalid license file";
	public static final String TEMP_FILE_INVALID = "Invalid temporal file";
	public static final String cLicenseExt = "lic";
	public static final String cTempFile = "runtimeLic.cache";
	/**
	 * Midnight on 1 January 2000 in the JVM's default time zone, computed once at class load.
	 */
	public static final Date cRefDate = new GregorianCalendar(2000, Calendar.JANUARY, 1).getTime();
	/**
	 * Largest int value, 2147483647.
	 */
	public static final int cUnlimited = Integer.MAX_VALUE;
	public static final int timeMargin = 24;
	static {
		gHostIdType = THostIdType.Default;
		cMnovaPluginCryptKey = "PLUGIN_CRYPT_KEY_PLACEHOLDER";
	}

	private static final Logger logger = LoggerFactory.getLogger(Constants.class);
	private static final String CONFIGURATION_FILE = "SaaSLicense.properties";
	/**
	 * Raw copy of the loaded properties; only the keys read below are used.
	 */
	private static Map parameters;
	public static String cCurVer;
	public static int cDefCount;
	public static String cDefVendor;
	public static String NO_EXPIRES;
	public static String NO_UPDATE;
	/**
	 * Where the instance id is read for the AWS host type; public so a caller can point it elsewhere.
	 */
	public static String cAwsHostIdUrl;

	public static String PK_EXPONENT;
	public static String PK_MODULUS;

	static {
		try {
			// Found through this class's own class loader; a missing resource gives null, which
			// makes load throw into the catch.
			InputStream inputStream = Constants.class.getClassLoader().getResourceAsStream(CONFIGURATION_FILE);
			Properties properties = new Properties();
			properties.load(inputStream);
			inputStream.close();
			parameters = new HashMap(properties);
		} catch (Exception e) {
			// A load failure is only logged; parameters then stays null and the reads below throw,
			// so class initialization fails.
			logger.error("Configuration file: ", e);
		}
		cCurVer = (String) parameters.get("cCurVer");
		// A missing or non-numeric value throws NumberFormatException here, also failing class
		// initialization.
		cDefCount = new Integer((String) parameters.get("cDefCount"));
		cDefVendor = (String) parameters.get("cDefVendor");
		NO_EXPIRES = (String) parameters.get("NO_EXPIRES");
		NO_UPDATE = (String) parameters.get("NO_UPDATE");
		cAwsHostIdUrl = (String) parameters.get("cAwsHostIdUrl");

		// Key parts are decimal strings set in code rather than read from the properties file.
		PK_EXPONENT = "65537";
		PK_MODULUS = "22173939226169987880722515043963416166566257785001782512665256743649924637957723220139019525971887270868908751585691958455289508744907759214579893378520707774938085423372960013462584215104061549267214423985678069935280579308009073097349990920499099520941992953819885350628819895706774096516415629113850260828212248459778976399282326902491629133431519747716327513853466721913071658865750327796406415320904606846415423221518311121551178720247587770127197510542441688312648636482559677376809512003819715027542043178037647049524241962323533729940282268887979320809411360381097108998041897673766752895716034566662189463001";

	}

	/**
	 * Host-id source, set to Default at class load; getValue returns the int given in each
	 * declaration.
	 */
	public static enum THostIdType {
		Default(0),
		AWS(1);

		private int value;

		THostIdType(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}

	};

	/**
	 * Error codes shared by TLicenseHolder and TProductError; TProductError defaults to E_LIC_OK.
	 */
	public static enum TLicenseError {
		E_LIC_OK,
		E_LIC_FATAL,
		E_LIC_TIMEFAKED,
		E_LIC_EXPIRED,
		E_LIC_ALPHA_EXPIRED,
		E_LIC_DLLNOTFOUND,
		E_LIC_INVALID,
		E_LIC_UNKNOWN,
		E_LIC_NOTAVAIL,
		E_LIC_KEYNOTFOUND,
		E_LIC_NOTFOUND,
		E_LIC_INVALID_SIGN,
		E_LIC_INVALID_HOST,
		E_LIC_INVALID_VERSION,
		E_LIC_TEMP_RIGHTS,
		E_LIC_SRV_CONNECT,
		E_LIC_SRV_PROTO,
		E_LIC_SRV_BADREQUEST,
		E_LIC_SRV_BADRESPONSE,
		E_LIC_SRV_BADSIGN,
		E_LIC_SRV_BADDATE,
		E_LIC_SRV_SESSIONNOTFOUND,
		E_LIC_SRV_DENY
	};

}
