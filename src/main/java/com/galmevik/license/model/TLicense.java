/*
 * Parses a signed, properties-form license text into fields and keeps the exact signed bytes apart
 * from the decoded signature. load must succeed before verify or the check methods are used, since
 * they read the fields it sets. verify checks the signature with a public key, while
 * checkExpiredDate, checkProductVersion and checkHost compare the stored dates and host with
 * today, a release date and the id from getHostId. Failures are logged and returned as false
 * rather than thrown.
 */
package com.galmevik.license.model;

import com.galmevik.license.util.Constants;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.PublicKey;
import java.security.Signature;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Properties;
import java.util.UUID;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One product's license, read from a signed license file: plain UTF-8 text in properties form,
 * whose last line, Signature, holds the Base64 SHA256withRSA signature of the bytes before it.
 */
public class TLicense
{

	public static enum TLicType {LIC_INVALID, LIC_SINGLE, LIC_DEMO, LIC_FLOATING, LIC_CAMPUS, LIC_DEBUG};

	private static final Logger logger = LoggerFactory.getLogger(TLicense.class);
	private static final String cDateFormat = "yyyy-MM-dd";
	private static final String cSignatureKey = "Signature";

	private String fLicId;
	private UUID fUuid;
	private String fName;
	/**
	 * Stays LIC_INVALID when the Type line is missing or unknown, and load still succeeds then.
	 */
	private TLicType fLicType = TLicType.LIC_INVALID;
	private int fCount;
	private Date fIssueDate;
	/**
	 * Null when the license never expires.
	 */
	private Date fExpireDate;
	/**
	 * Null when Update&Support has no end.
	 */
	private Date fUpdateDate;
	private String fHost;
	private String fParameters;
	private byte[] fSignedData;
	private byte[] fSignature;

	public boolean load(String fileName)
	{
		try (InputStream input = new FileInputStream(fileName))
		{
			return load(input);
		}
		catch (Exception ex)
		{
			logger.error("License file not read: " + ex.getLocalizedMessage());
			return false;
		}
	}

	public boolean load(InputStream input)
	{
		try
		{
			// The whole text is kept because the signed bytes must be cut from it exactly, and
			// Properties does not keep the layout.
			String text = readText(input);
			Properties prop = new Properties();
			prop.load(new StringReader(text));
			// The signed part runs up to and including the newline before the last line starting
			// with Signature: for "Id=L\nSignature=x\n" signLine is 4, so the signed bytes are
			// "Id=L\n". A Signature on the very first line has no newline before it and is not
			// found.
			int signLine = text.lastIndexOf("\n" + cSignatureKey);
			if (signLine < 0 || prop.getProperty(cSignatureKey) == null)
			{
				logger.error(Constants.LICENSE_FILE_INVALID + ": no signature");
				return false;
			}
			fSignedData = text.substring(0, signLine + 1).getBytes(StandardCharsets.UTF_8);
			fSignature = Base64.decodeBase64(prop.getProperty(cSignatureKey));

			// A missing or blank required value throws ParseException; an unparseable date or
			// Count fails the same way, and all of these are caught below as false.
			fLicId = required(prop, "Id");
			fUuid = UUID.fromString(required(prop, "Product"));
			fName = prop.getProperty("Name");
			fCount = prop.getProperty("Count") == null ? Constants.cDefCount : Integer.parseInt(prop.getProperty("Count").trim());
			fIssueDate = parseDate(required(prop, "Issued"));
			String expires = required(prop, "Expires");
			// The NO_EXPIRES marker stores null, meaning no expiry; the NO_UPDATE marker below
			// does the same for Update.
			fExpireDate = expires.equals(Constants.NO_EXPIRES) ? null : parseDate(expires);
			String update = required(prop, "Update");
			fUpdateDate = update.equals(Constants.NO_UPDATE) ? null : parseDate(update);
			fHost = prop.getProperty("Host");
			fParameters = prop.getProperty("Parameters");
			try
			{
				// Type SINGLE gives LIC_SINGLE; a missing Type tries "LIC_", and that, like an
				// unknown or lower-case name, makes valueOf throw.
				fLicType = TLicType.valueOf("LIC_" + prop.getProperty("Type", "").trim());
			}
			catch (IllegalArgumentException ex)
			{
				fLicType = TLicType.LIC_INVALID;
			}
			return true;
		}
		catch (Exception ex)
		{
			logger.error(Constants.LICENSE_FILE_INVALID + ": " + ex.getLocalizedMessage());
			return false;
		}
	}

	/**
	 * Reads to the end of the stream in 4 KB chunks and decodes as UTF-8; it leaves the stream
	 * open, so callers close it.
	 */
	private static String readText(InputStream input) throws IOException
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] chunk = new byte[4096];
		int len;
		while ((len = input.read(chunk)) != -1)
			bos.write(chunk, 0, len);
		return new String(bos.toByteArray(), StandardCharsets.UTF_8);
	}

	private static String required(Properties prop, String key) throws ParseException
	{
		String value = prop.getProperty(key);
		if (value == null || value.trim().isEmpty())
			throw new ParseException("missing " + key, 0);
		return value.trim();
	}

	private static Date parseDate(String value) throws ParseException
	{
		SimpleDateFormat format = new SimpleDateFormat(cDateFormat);
		// Non-lenient, so 2026-02-30 throws instead of becoming March 2.
		format.setLenient(false);
		return format.parse(value);
	}

	public boolean verify(PublicKey publicKey)
	{
		try
		{
			Signature sign = Signature.getInstance("SHA256withRSA");
			sign.initVerify(publicKey);
			sign.update(fSignedData);
			return sign.verify(fSignature);
		}
		catch (Exception ex)
		{
			logger.error("License not verified: " + ex.getLocalizedMessage());
			return false;
		}
	}

	public boolean checkExpiredDate()
	{
		// Expires parses to midnight at the start of that day, so from then on the license counts
		// as expired: with Expires=2026-03-01, a check at 09:00 that day returns false.
		return fExpireDate == null || !new Date().after(fExpireDate);
	}

	/**
	 * The product date, when given, must not lie after the expiry date either; it never replaces
	 * today's date.
	 */
	public boolean checkExpiredDate(Date prodDate)
	{
		return checkExpiredDate() && (fExpireDate == null || prodDate == null || !prodDate.after(fExpireDate));
	}

	/**
	 * A product released after the end of Update&Support is not covered.
	 */
	public boolean checkProductVersion(String prodVer, Date prodDate)
	{
		// With an end date set, a null release date fails; with none, any release date passes.
		return fUpdateDate == null || (prodDate != null && !prodDate.after(fUpdateDate));
	}

	public boolean checkHost()
	{
		// Matching ignores case; a missing Host line or a null host id gives false.
		return fHost != null && fHost.equalsIgnoreCase(getHostId());
	}

	/**
	 * The id that SINGLE and DEMO licenses are bound to: the instance id for the AWS host type,
	 * otherwise this machine's host name. Null when it cannot be had.
	 */
	public static String getHostId()
	{
		try
		{
			if (Constants.gHostIdType == Constants.THostIdType.AWS)
			{
				try (InputStream input = new URL(Constants.cAwsHostIdUrl).openStream())
				{
					// Trimmed so a trailing newline from the service does not spoil the match in
					// checkHost.
					return readText(input).trim();
				}
			}
			return InetAddress.getLocalHost().getHostName();
		}
		catch (Exception ex)
		{
			logger.error("Host id not found: " + ex.getLocalizedMessage());
			return null;
		}
	}

	public String getFLicId()
	{
		return fLicId;
	}

	public UUID getFUuid()
	{
		return fUuid;
	}

	public String getFName()
	{
		return fName;
	}

	public TLicType getFLicType()
	{
		return fLicType;
	}

	public int getFCount()
	{
		return fCount;
	}

	public Date getFIssueDate()
	{
		return fIssueDate;
	}

	public Date getFExpireDate()
	{
		return fExpireDate;
	}

	public String getFParameters()
	{
		return fParameters;
	}

	public boolean hasFParameters()
	{
		// An empty Parameters value counts as none.
		return fParameters != null && !fParameters.isEmpty();
	}

}
