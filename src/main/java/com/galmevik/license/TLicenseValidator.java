/*
 * Loads license files from a folder or a stream, wraps each in a holder with its load status, and
 * answers per-product queries keyed by product UUID. Each constructor runs a system clock check,
 * loads the licenses, builds an RSA public key from a key file or from built-in constants, and
 * reads the host-id type from a properties file unless the static getHostId(String) has already
 * done so. validateProduct repeats the clock check and then checks signature, version, expiry and
 * host binding, storing the result on the holder and, if asked, in a per-product error list. The
 * clock check keeps first-run and last-run times in a Base64 file in the system temp folder.
 * errorString turns the stored statuses into user messages.
 */
package com.galmevik.license;

import com.galmevik.license.exception.LicenseException;
import com.galmevik.license.model.TLicense;
import com.galmevik.license.model.TLicenseHolder;
import com.galmevik.license.model.TLicenseHolder.TLoadLicErr;
import com.galmevik.license.model.TProductError;
import com.galmevik.license.util.Constants;
import com.galmevik.license.util.Constants.TLicenseError;
import com.galmevik.license.util.Util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.RSAPublicKeySpec;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Validate the license for one or more software products
 */

public class TLicenseValidator
{

	/**
	 * List of license holders, each one with its license
	 * and the status of that license
	 */
	private List<TLicenseHolder> licenses = new ArrayList<TLicenseHolder>();

	/**
	 *  Public key to validate the license
	 */
	private PublicKey publicKey;

	/**
	 * Date format for system clock validation
	 */
	private SimpleDateFormat timeFormat = (SimpleDateFormat) DateFormat.getDateTimeInstance();

	/**
	 * Directory for the license files and the host type properties file
	 */
	private String licensePath;

	/**
	 * Path of the public RSA key file
	 */
	private String publicKeyPath;

	/**
	 * Date of the last time the software was run
	 */
	private Date fLastRun;
	
	/**
	 * Date of the first time the software was run
	 */
	private Date f1stRun;

	/**
	 *  Last error occurred while checking the licenses
	 */
	private TLicenseError fLastErr;

	/**
	 *  Errors occurred in each product while checking its license
	 */
	private List<TProductError> fErrorsList = new ArrayList<TProductError>();

	/**
	 *  Temporal file for Date of the last time the software was run
	 *  and Date of the first time the software was run
	 */
	private String fTempFile = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + "runtimeLic.cache";

	/**
	 * Logging object
	 */
	private static final Logger logger = LoggerFactory.getLogger(TLicenseValidator.class);

	/**
	 * Whether the host type has already been loaded
	 */
	private static boolean hostLoaded = false;


	/**
	 * Constructor that receives the license path and the public key path
	 * @param licensePath	the license path
	 * @param publicKeyPath	the public key path
	 */
	public TLicenseValidator(String licensePath, String publicKeyPath)
	{
		this.licensePath = licensePath;
		this.publicKeyPath = publicKeyPath;
		// The pattern must be set before validateSystemClock, because both reading and writing the
		// run-time cache go through timeFormat.
		timeFormat.applyPattern("yyyy-MM-dd HH:mm:ss");

		// The clock result is kept in fLastErr rather than returned; validateProduct and
		// errorString(UUID) read it from there.
		validateSystemClock();
		loadLicenses();
		loadPersistData();
		loadPublicKey();

		// hostLoaded is set only by the static getHostId(String), so otherwise each new instance
		// reloads the host type into the shared static Constants.gHostIdType.
		if (!hostLoaded)
			loadHostType(this.licensePath);
	}

	/**
	 * Constructor that receives the license path
	 * @param licensePath	the license path
	 */
	public TLicenseValidator(String licensePath)
	{
		// A null key path makes loadPublicKey use the built-in modulus and exponent.
		this(licensePath, null);
	}

	/**
	 * Constructor that receives a license file stream to load it
	 * and an InputStream to load the Host Type
	 */
	public TLicenseValidator(InputStream license, String licenseName, InputStream hostType)
	{
		// licensePath and publicKeyPath stay null here, so the built-in public key is always used
		// with this constructor.
		timeFormat.applyPattern("yyyy-MM-dd HH:mm:ss");

		validateSystemClock();
		loadLicense(license, licenseName);
		loadPersistData();
		loadPublicKey();

		if (!hostLoaded)
			loadHostType(hostType);
	}

	/**
	 * Adds one more license after construction; the public key and host type are not reloaded, and
	 * a second license for an already loaded product UUID is stored as errAExists.
	 */
	public void addLicense(InputStream license, String licenseName) {
		validateSystemClock();
		loadLicense(license, licenseName);
		loadPersistData();
	}

	private void loadLicenses()
	{
		FilenameFilter filter = null;
		File dir = null;
		File listing[] = null;

		if (licensePath == null || licensePath.isEmpty())
		{
			logger.error("License folder not provided");
			return;
		}
		// Override accept method
		filter = new FilenameFilter()
		{
			@Override
			public boolean accept(File dir, String name) {
				// Matches any name ending in "lic", so both "a.lic" and "alic" are accepted.
				return name.endsWith("lic");
			}
		};

		dir = new File(licensePath);
		if (!dir.exists())
		{
			logger.error("License folder does not exist: " + licensePath);
			return;
		}

		//Folder based search
		listing = dir.listFiles(filter);
	
		// Folder not found
		if (listing == null)
		{
			// listFiles returns null when the path is not a directory or cannot be read; an empty
			// folder gives an empty array and no message.
			logger.error("No license files found in path: " + licensePath);
			return;
		}

		// Every matching file gets exactly one holder, whatever its outcome; when two files carry
		// the same product, the one listed first is kept and the other becomes errAExists.
		for (File file : listing)
		{
			TLicense license = new TLicense();
			if (license.load(file.getAbsolutePath()))
			{
				TLoadLicErr ret = loadLicense(license);
				// Expired licenses keep their TLicense object, so product lookups still find them
				// and validation later reports E_LIC_EXPIRED; invalid and duplicate ones are
				// stored without a license.
				if (ret == TLoadLicErr.errOk || ret == TLoadLicErr.errExpired)
					licenses.add(new TLicenseHolder(file.getName(), ret,
							license));
				else
					licenses.add(new TLicenseHolder(file.getName(), ret));

				logger.info("License file found in "
						+ file.getName()
						+ " ["
						+ (ret != TLoadLicErr.errOk
								&& ret != TLoadLicErr.errExpired ? "NOT "
								: "") + "LOADED]");
			} else {
				// A file that TLicense cannot parse is recorded by name only, with no license
				// object.
				licenses.add(new TLicenseHolder(file.getName()));
			}
		}
	}

	private void loadLicense(InputStream licenseStream, String licenseName)
	{
		if (licenseStream == null || licenseName == null || licenseName.isEmpty()) {
			logger.error("License file not provided");
			return;
		}

		TLicense license = new TLicense();
		if (license.load(licenseStream)) {
			TLoadLicErr ret = loadLicense(license);
			if (ret == TLoadLicErr.errOk || ret == TLoadLicErr.errExpired)
				licenses.add(new TLicenseHolder(licenseName, ret,
						license));
			else
				licenses.add(new TLicenseHolder(licenseName, ret));

			logger.info("License found in "
					+ licenseName
					+ " ["
					+ (ret != TLoadLicErr.errOk
					&& ret != TLoadLicErr.errExpired ? "NOT "
					: "") + "LOADED]");
		} else {
			licenses.add(new TLicenseHolder(licenseName));
		}
	}

	/**
	 * Decides the load status in a fixed order: invalid type, then expiry, then duplicate product.
	 * Because expiry is checked first, two expired licenses for the same product both return
	 * errExpired and are both stored.
	 */
	private TLoadLicErr loadLicense(TLicense aLic)
	{
		// License not valid
		if (aLic.getFLicType() ==  TLicense.TLicType.LIC_INVALID)
			return TLoadLicErr.errInvalid;

		// License expired
		if (!aLic.checkExpiredDate())
		{
			logger.error("License expired");
			return TLoadLicErr.errExpired;
		}

		// Product license already exists
		if (licenseByProductId(aLic.getFUuid()) != null)
		{
			logger.error("License " + aLic.getFLicId() + " not loaded: " +
					"Already exists a product " + aLic.getFUuid() + " license");
			return TLoadLicErr.errAExists;
		}
		return TLoadLicErr.errOk;
	}

	/**
	 * Only holders whose load status is errOk or errExpired count here, and the first match wins.
	 */
	private TLicense licenseByProductId(UUID fUuid)
	{
		for(TLicenseHolder lic : licenses)
		{
			if ((lic.getfStatus() == TLoadLicErr.errOk ||
					lic.getfStatus() == TLoadLicErr.errExpired) &&
					lic.getfLicense().getFUuid().equals(fUuid))
				return lic.getfLicense();
		}
		return null;
	}

	/**
	 * Unlike licenseByProductId, any holder that carries a license object matches, whatever its
	 * load status.
	 */
	private TLicenseHolder licenseHolderByProductId(UUID fUuid)
	{
		for(TLicenseHolder lic : licenses)
		{
			if (lic.getfLicense() != null &&
					lic.getfLicense().getFUuid().equals(fUuid))
				return lic;
		}
		return null;
	}

	private void loadPublicKey()
	{
		KeyFactory keyFactory = null;
		try
		{
			RSAPublicKeySpec keySpec = null;
			if (publicKeyPath != null)
			{
				keySpec = readPublicKey();
			}
			else
				//Hardcoded public key
			{
				// Both constants are parsed as decimal strings.
				BigInteger e = new BigInteger(Constants.PK_EXPONENT, 10);
				BigInteger n = new BigInteger(Constants.PK_MODULUS, 10);
				keySpec = new RSAPublicKeySpec(n,e);
			}
			// If this or readPublicKey fails, publicKey stays null, which validateProduct and
			// errorString(UUID) report as E_LIC_KEYNOTFOUND.
			keyFactory = KeyFactory.getInstance("RSA");
		    publicKey = keyFactory.generatePublic(keySpec);
			logger.info("Loaded public key");
		}
		catch (Exception ex)
		{
			logger.error(ex.getLocalizedMessage());
			publicKey = null;
		}
	}

	/**
	 * Key file layout, all big-endian: a total size int that is skipped, an int exponent length,
	 * the exponent bytes, an int modulus length, the modulus bytes. For a 3-byte exponent and a
	 * 256-byte modulus the file is 4+4+3+4+256 = 271 bytes.
	 */
	private RSAPublicKeySpec readPublicKey() throws LicenseException
	{
		try
		{
			ByteBuffer bb = null;
			int bLen = 0;
			RSAPublicKeySpec keySpec = null;
			BigInteger e, n;
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			File file =new File(publicKeyPath);
			InputStream keyFile = new FileInputStream(file);

			// Reads one byte at a time until available() reports nothing left.
			while(keyFile.available() != 0)
				bos.write(keyFile.read());

			bb = ByteBuffer.wrap(bos.toByteArray());
			bb.order(ByteOrder.BIG_ENDIAN);

			bb.getInt(); // file size
			bLen = bb.getInt();
			byte[] tmp = new byte[bLen];
			bb.get(tmp);
			// The signum 1 makes the bytes an unsigned positive value even when the first byte has
			// its high bit set.
			e = new BigInteger(1,tmp);

			bLen = bb.getInt();
			tmp = new byte[bLen];
			bb.get(tmp);
			n = new BigInteger(1,tmp);

			bos.close();
			keyFile.close();
			keySpec = new RSAPublicKeySpec(n,e);
			return keySpec;
		}
		catch (Exception ex)
		{
			logger.error("Public key not loaded: " + ex.getLocalizedMessage());
			// Any failure, including a file too short for the stated lengths, becomes a
			// LicenseException, which loadPublicKey catches.
			throw new LicenseException("Invalid license file");
		}
	}

	public Boolean validateProduct(UUID prodUuid, String prodVer, String prodName, Date prodDate, boolean saveError)
	{
		TLicenseError licErr = TLicenseError.E_LIC_FATAL;
		
		// With no licenses loaded the call fails at once, records no error and does not touch the
		// clock file.
		if (licenses.size() == 0)
			return false;

		validateSystemClock();
		// On a clock failure the error appended is licErr's starting value E_LIC_FATAL, while
		// errorString(UUID) reports fLastErr itself.
		if (fLastErr != null && fLastErr != TLicenseError.E_LIC_OK)
		{
			if (saveError)
				appendProductError(new TProductError(prodUuid, prodVer, prodName, licErr));
			return false;
		}
		if (publicKey == null)
		{
			licErr = TLicenseError.E_LIC_KEYNOTFOUND;
		}
		else
		{
			licErr = validateProduct(prodUuid, prodVer, prodDate, publicKey, saveError);

			// Unknown and not-found results are not added to the error list, and neither is a
			// missing key, since that branch never reaches here.
			if (licErr != TLicenseError.E_LIC_OK
				&& licErr != TLicenseError.E_LIC_UNKNOWN
				&& licErr != TLicenseError.E_LIC_NOTFOUND)
			{
				if (saveError)
					appendProductError(new TProductError(prodUuid, prodVer, prodName, licErr));
			}
		}
		savePersistData();
		return (licErr == TLicenseError.E_LIC_OK);
	}

	/**
	 * Runs the checks in order and returns at the first failure, storing that result on the
	 * holder. A debug license passes once its signature verifies, skipping version, expiry and
	 * host checks.
	 */
	private TLicenseError validateProduct(UUID prodUuid, String prodVer, Date prodDate, PublicKey pubKey, boolean saveError)
	{
		TLicense lic=null;
		TLicenseHolder holder = licenseHolderByProductId(prodUuid);
		// Holders with an expired license are found here too, so they are rechecked and end with
		// E_LIC_EXPIRED.
		if (holder == null)
			return TLicenseError.E_LIC_NOTFOUND;

		lic = holder.getfLicense();
		if (lic == null)
		{
			holder.setfLicStatus(TLicenseError.E_LIC_NOTFOUND);
			return TLicenseError.E_LIC_NOTFOUND;
		}
		if (lic.getFLicType() == TLicense.TLicType.LIC_INVALID)
		{
			holder.setfLicStatus(TLicenseError.E_LIC_INVALID);
			return TLicenseError.E_LIC_INVALID;
		}
		if (!lic.verify(pubKey))
		{
			holder.setfLicStatus(TLicenseError.E_LIC_INVALID_SIGN);
			return TLicenseError.E_LIC_INVALID_SIGN;
		}
		if (lic.getFLicType() == TLicense.TLicType.LIC_DEBUG)
		{
			holder.setfLicStatus(TLicenseError.E_LIC_OK);
			return TLicenseError.E_LIC_OK;
		}
		if (! lic.checkProductVersion(prodVer, prodDate))
		{
			holder.setfLicStatus(TLicenseError.E_LIC_INVALID_VERSION);
			return TLicenseError.E_LIC_INVALID_VERSION;
		}
		if (! lic.checkExpiredDate(prodDate))
		{
			holder.setfLicStatus(TLicenseError.E_LIC_EXPIRED);
			return TLicenseError.E_LIC_EXPIRED;
		}
		// Single and demo licenses are bound to this host. Any other type passes only if the
		// holder is server based.
		if (lic.getFLicType() == TLicense.TLicType.LIC_SINGLE || lic.getFLicType() == TLicense.TLicType.LIC_DEMO)
		{
			if (!lic.checkHost())
			{
				holder.setfLicStatus(TLicenseError.E_LIC_INVALID_HOST);
				return TLicenseError.E_LIC_INVALID_HOST;
			}
			else
			{
				holder.setfLicStatus(TLicenseError.E_LIC_OK);
				return TLicenseError.E_LIC_OK;
			}
		}
		if (!holder.isServerBased())
		{
			//Invalid license type
			holder.setfLicStatus(TLicenseError.E_LIC_FATAL);
			return TLicenseError.E_LIC_FATAL;
		}
		holder.setfLicStatus(TLicenseError.E_LIC_OK);
		return TLicenseError.E_LIC_OK;
	}

	/**
	 * Returns the internal list itself, so changes made by a caller affect later lookups.
	 */
	public List<TLicenseHolder> getLicenses()
	{
		return licenses;
	}

	public List<TProductError> getfErrorsList()
	{
		return fErrorsList;
	}

	/**
	 * Compares only the licensed count, with no signature, version or expiry check. With a count
	 * of 10, 10 users pass and 11 set E_LIC_NOTAVAIL on the holder.
	 */
	public Boolean validateProductUserCount(UUID prodUuid, int userCount)
	{
		TLicenseError licErr = TLicenseError.E_LIC_OK;
		TLicense lic;

		if (licenses.size() == 0)
			return false;

		TLicenseHolder holder = licenseHolderByProductId(prodUuid);

		if (holder == null)
		{
			licErr = TLicenseError.E_LIC_NOTFOUND;
			return false;
		}

		lic = holder.getfLicense();

		if (lic == null)
		{
			holder.setfLicStatus(TLicenseError.E_LIC_NOTFOUND);
			licErr = TLicenseError.E_LIC_NOTFOUND;
			return false;
		}
		if (lic.getFCount()< userCount)
		{
			holder.setfLicStatus(TLicenseError.E_LIC_NOTAVAIL);
			licErr = TLicenseError.E_LIC_NOTAVAIL;
		}

		return licErr == TLicenseError.E_LIC_OK;
	}

	/**
	 * A license with no expire date never runs out, so this returns false for it.
	 */
	public boolean hasLicenseExpirationDate(UUID prodUuid)
	{
		if (licenses.size() == 0)
			return false;

		TLicenseHolder holder = licenseHolderByProductId(prodUuid);

		if (holder == null)
			return false;

		TLicense lic = holder.getfLicense();

		if (lic == null)
		{
			holder.setfLicStatus(TLicenseError.E_LIC_NOTFOUND);
			return false;
		}
		return lic.getFExpireDate() !=null;
	}

	/**
	 * Returns -1 when the product has no license, 0 when it has expired, Integer.MAX_VALUE when it
	 * has no expire date, and otherwise the days left rounded up.
	 */
	public int getLicenseDaysLeft(UUID prodUuid)
	{
		if (licenses.size() == 0)
			return -1;

		TLicenseHolder holder = licenseHolderByProductId(prodUuid);

		if (holder == null)
			return -1;

		TLicense lic = holder.getfLicense();

		if (lic == null)
		{
			holder.setfLicStatus(TLicenseError.E_LIC_NOTFOUND);
			return -1;
		}
		if (! lic.checkExpiredDate())
		{
			holder.setfLicStatus(TLicenseError.E_LIC_EXPIRED);
			return 0;
		}
		if (lic.getFExpireDate() != null)
		{
			// 8.64E07 is the number of milliseconds in a day. With 36 hours left, 129,600,000 /
			// 86,400,000 = 1.5, and ceil gives 2.
			Long timeDiff = (lic.getFExpireDate().getTime() - System.currentTimeMillis());
			// milliseconds per day
			return (int) Math.ceil(timeDiff / 8.64E07F);
		}
		else
			return Integer.MAX_VALUE;
	}

	private TLicenseError validateSystemClock()
	{
		// With no readable cache file both dates become now, so the check passes and the file is
		// created. The E_LIC_TEMP_RIGHTS set by a failed read is overwritten below.
		loadSystemRunInfo();
		Date now = new Date();
		
		logger.info("Validate clock. First run: " + f1stRun + " Last run: " + fLastRun + " Now: " + now);

		long elapsedHours = Util.elapsedHours(f1stRun, fLastRun);
		long elapsedHoursNow = Util.elapsedHours(fLastRun, now);

		logger.info("Elapsed hours [" + elapsedHours + ", " + elapsedHoursNow + "]");

		// Time has not been manipulated
		if ((elapsedHours >= -24) && (elapsedHoursNow >= -24))
		{
			fLastRun = now;
			fLastErr = TLicenseError.E_LIC_OK;
			// A failed write sets fLastErr to E_LIC_TEMP_RIGHTS, and that is what this method then
			// returns.
			saveSystemRunInfo();
			return fLastErr;
		}

		// Time manipulated!
		logger.error("System clock modified");
		// The cache is not rewritten on failure, so the stored last run is kept for the next
		// check.
		fLastErr = TLicenseError.E_LIC_TIMEFAKED;
		return fLastErr;
	}

	private void loadPersistData()
	{
	}

	private void savePersistData()
	{
	}

	private void loadSystemRunInfo()
	{
		if (!loadSystemRunInfo(fTempFile))
		{
			f1stRun = new Date();
			fLastRun = new Date();
		}
	}

	/**
	 * The file holds Base64 of "first,last", each in the yyyy-MM-dd HH:mm:ss pattern. Fewer than
	 * two fields or a bad date throws, the dates are left unchanged, and false is returned.
	 */
	private boolean loadSystemRunInfo(String tempFileName)
	{
		File tempFile = null;
		FileInputStream fis = null;
		byte[] chunk = null;
		String data = null;
		String[] dataArray = null;

		try
		{
			tempFile = new File(tempFileName);
			fis = new FileInputStream(tempFile);

			// The buffer is sized to the file length, so the loop fills it from the start.
			chunk = new byte[(int)tempFile.length()];
			while(fis.available() != 0)
				fis.read(chunk, 0, chunk.length);
			fis.close();

			data = new String(Base64.decodeBase64(chunk));
			logger.info("Load system info: " + data);
			dataArray = data.split(",");
			f1stRun = timeFormat.parse(dataArray[0]);
			fLastRun = timeFormat.parse(dataArray[1]);
			return true;
		}
		catch(Exception ex)
		{
			logger.error(ex.getLocalizedMessage());
			fLastErr = TLicenseError.E_LIC_TEMP_RIGHTS;
			return false;
		}
	}

	private void saveSystemRunInfo()
	{
		FileOutputStream fos = null;
		String data = null;
		File tempFile = null;

		try
		{
			// The first run is kept as stored, and the second field is the current time at the
			// moment of writing.
			data = timeFormat.format(f1stRun)
					+ "," + timeFormat.format(new Date());

			logger.info("Save system info: " + data);
			tempFile = new File(fTempFile);
			fos = new FileOutputStream(tempFile);
			fos.write(Base64.encodeBase64(data.getBytes()));
			fos.close();
		}
		catch(Exception ex)
		{
			logger.error(ex.getLocalizedMessage());
			fLastErr = TLicenseError.E_LIC_TEMP_RIGHTS;
		}
	}

	/**
	 * Keeps at most one entry per product id. An entry that fails isValid is ignored.
	 */
	private void appendProductError(TProductError aError)
	{
		if (!aError.isValid())
			return;

		for(TProductError e : fErrorsList)
		{
			if (e.getfProdId().equals(aError.getfProdId()))
			{
				// Inserting at the old index pushes the old entry right by one, and remove drops
				// it. For [A,B,C] and a new B2: [A,B2,B,C], then [A,B2,C]. Returning at once stops
				// the loop after the list has changed.
				fErrorsList.add(fErrorsList.indexOf(e), aError);
				fErrorsList.remove(e);
				return;
			}
		}
		fErrorsList.add(aError);
	}

	/**
	 * E_LIC_OK maps to an empty string and is not logged. Every other code, including codes not
	 * listed, gives a message that is logged at error level on each call.
	 */
	public static String errorString(TLicenseError errorCode)
	{
		String errorTxt = "";

		switch(errorCode)
		{
			case E_LIC_OK:
				break;

		case E_LIC_FATAL:
			errorTxt = "License checking fatal error. Please, contact support@vendor.example";
			break;

		case E_LIC_EXPIRED:
			errorTxt = "The license period has expired";
			break;

		case E_LIC_ALPHA_EXPIRED:
			errorTxt = "The alpha version has expired";
			break;

			case E_LIC_TIMEFAKED:
			case E_LIC_SRV_BADDATE:
				errorTxt = "It was detected that the system time has been changed unexpectedly or is invalid. Please, contact support@vendor.example";
				break;

			case E_LIC_SRV_BADSIGN:
			case E_LIC_INVALID_SIGN:
				errorTxt = "The license cannot be verified";
				break;

			case E_LIC_INVALID_VERSION:
				errorTxt = "You are not entitled to run this version because your Update&Support has expired. Please, contact sales@vendor.example to renew your U&S or downgrade to an older version";
				break;

			case E_LIC_INVALID_HOST:
			case E_LIC_INVALID:
				errorTxt = "The license is invalid";
				break;

			case E_LIC_KEYNOTFOUND:
				errorTxt = "Unable to load a valid key";
				break;

			case E_LIC_NOTFOUND:
				errorTxt = "A valid license file was not found for this product";
				break;

			case E_LIC_SRV_CONNECT:
				errorTxt = "Failed to connect to license server. Contact your system "
						+ "administrator or support@vendor.example";
				break;

			case E_LIC_SRV_PROTO:
			case E_LIC_SRV_BADREQUEST:
			case E_LIC_SRV_BADRESPONSE:
				errorTxt = "License server protocol error. Please, try again";
				break;

			case E_LIC_NOTAVAIL:
				errorTxt = "Reached the user limit";
				break;

			case E_LIC_TEMP_RIGHTS:
				errorTxt = "You don't have the needed rights. Please, contact support@vendor.example";
				break;

			case E_LIC_SRV_SESSIONNOTFOUND:
				errorTxt = "License session not found. Please try again to validate your products";
				break;

			case E_LIC_SRV_DENY:
				errorTxt = "License server forbids you to get a license. Contact your system administrator";
				break;

			default:
				errorTxt = "An error happened while checking licenses. Please, contact support@vendor.example";
				break;
		}

		if (errorTxt.length() > 0)
			logger.error(errorTxt);

		return errorTxt;
	}

	public String errorString(UUID aProdUuid)
	{
		// Checked in order of priority: no licenses, no key, clock or temp-file error, no errOk or
		// expired license for the product, and only then the status stored on the holder.
		if (licenses.size() == 0)
			return errorString(TLicenseError.E_LIC_FATAL);

		if (publicKey == null)
			return errorString(TLicenseError.E_LIC_KEYNOTFOUND);

		if (fLastErr != null && fLastErr != TLicenseError.E_LIC_OK)
			return errorString(fLastErr);

		TLicense lic = licenseByProductId(aProdUuid);

		if (lic == null)
			return errorString(TLicenseError.E_LIC_NOTFOUND);

		TLicenseHolder licInfo = licenseHolderByProductId(aProdUuid);

		if (licInfo == null)
			return errorString(TLicenseError.E_LIC_NOTFOUND);

		// This is the status last written by validateProduct or by one of the query methods.
		return errorString(licInfo.getfLicStatus());
	}

	public String getHostId()
	{
		return TLicense.getHostId();
	}

	/**
	 * Setting hostLoaded here makes later constructors skip reading the properties file.
	 */
	public static String getHostId(String licensePath)
	{
		loadHostType(licensePath);
		hostLoaded = true;
		return TLicense.getHostId();
	}

	/**
	 * A HostType of "1" selects AWS, and "0" keeps the current value silently. A missing key or
	 * any other value keeps it too, but logs the "incorrect value" message. This method never
	 * resets the type, so once AWS is set it stays.
	 */
	private static void loadHostType(String licensePath)
	{
		Properties prop = new Properties();

		try
		{
			InputStream input = new FileInputStream(licensePath + System.getProperty("file.separator") + "license.properties");
			// load properties file
			prop.load(input);
			String hostType = prop.getProperty("HostType");
			if ("1".equals(hostType))
				Constants.gHostIdType = Constants.THostIdType.AWS;
			else if (!"0".equals(hostType)) // otherwise the default host type is kept
				logger.info("Host Type incorrect value. Assumed default host type");
			input.close();
		}
		catch (IOException ex)
		{
			logger.error(ex.getLocalizedMessage());
			logger.info("Host Type not loaded. Assumed default host type");
		}

		logger.info("Host Type value: " + Constants.gHostIdType.getValue());
	}

	private static void loadHostType(InputStream hostTypeStream)
	{
		// A null stream keeps whatever host type is already set.
		if (hostTypeStream == null) {
			logger.info("Host Type not loaded. Assumed default host type");
			return;
		}

		Properties prop = new Properties();

		try
		{
			// load properties file
			prop.load(hostTypeStream);
			String hostType = prop.getProperty("HostType");
			if ("1".equals(hostType))
				Constants.gHostIdType = Constants.THostIdType.AWS;
			else if (!"0".equals(hostType)) // otherwise the default host type is kept
				logger.info("Host Type incorrect value. Assumed default host type");
			hostTypeStream.close();
		}
		catch (IOException ex)
		{
			logger.error(ex.getLocalizedMessage());
			logger.info("Host Type not loaded. Assumed default host type");
		}

		logger.info("Host Type value: " + Constants.gHostIdType.getValue());
	}
	/**
	 * Returns the licensed user count without checking signature or expiry, and 0 when the product
	 * has no license.
	 */
	public Integer countUsers(UUID prodUuid)
	{
		if (licenses.size() == 0)
			return 0;

		TLicenseHolder holder = licenseHolderByProductId(prodUuid);

		if (holder == null)
			return 0;

		TLicense lic = holder.getfLicense();

		if (lic == null)
			return 0;

		return lic.getFCount();
	}

	/**
	 * Like the getters below, it reads from the first holder that has a license object for the
	 * product, even one that failed validation.
	 */
	public boolean hasParameters(UUID prodUuid)
	{
		if (licenses.size() == 0)
			return false;

		TLicenseHolder holder = licenseHolderByProductId(prodUuid);

		if (holder == null)
			return false;

		TLicense lic = holder.getfLicense();

		if (lic == null)
			return false;

		return lic.hasFParameters();
	}

	/**
	 * Returns null when there are no licenses, no holder or no license object for the product.
	 */
	public String getParameters(UUID prodUuid)
	{
		if (licenses.size() == 0)
			return null;

		TLicenseHolder holder = licenseHolderByProductId(prodUuid);

		if (holder == null)
			return null;

		TLicense lic = holder.getfLicense();

		if (lic == null)
			return null;

		return lic.getFParameters();
	}

	/**
	 * Returns null in the same cases as getParameters.
	 */
	public Date getIssueDate(UUID prodUuid)
	{
		if (licenses.size() == 0)
			return null;

		TLicenseHolder holder = licenseHolderByProductId(prodUuid);

		if (holder == null)
			return null;

		TLicense lic = holder.getfLicense();

		if (lic == null)
			return null;

		return lic.getFIssueDate();
	}

	/**
	 * A null result can mean either no license or a license with no expiry;
	 * hasLicenseExpirationDate tells the two apart.
	 */
	public Date getExpireDate(UUID prodUuid)
	{
		if (licenses.size() == 0)
			return null;

		TLicenseHolder holder = licenseHolderByProductId(prodUuid);

		if (holder == null)
			return null;

		TLicense lic = holder.getfLicense();

		if (lic == null)
			return null;

		return lic.getFExpireDate();
	}

	/**
	 * Returns null in the same cases as getParameters.
	 */
	public String getProductName(UUID prodUuid)
	{
		if (licenses.size() == 0)
			return null;

		TLicenseHolder holder = licenseHolderByProductId(prodUuid);

		if (holder == null)
			return null;

		TLicense lic = holder.getfLicense();

		if (lic == null)
			return null;

		return lic.getFName();
	}
}
