/*
 * Generates one RSA key pair per class run, signs license texts with it, writes them into per-test
 * temporary folders or streams, and asserts what TLicenseValidator answers. keys and host are
 * shared static state set in makeKeys, and both license and keyFile depend on keys. Two tests
 * change state outside the folder, the run-time file in the system temp directory and the static
 * fields of Constants, and restore them in finally blocks.
 */
package com.galmevik.license;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import aws.InstanceMetadata;
import com.galmevik.license.model.TLicenseHolder;
import com.galmevik.license.model.TLicenseHolder.TLoadLicErr;
import com.galmevik.license.model.TProductError;
import com.galmevik.license.util.Constants;
import com.galmevik.license.util.Constants.TLicenseError;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Drives TLicenseValidator as a caller does, on license files signed with a key pair made here.
 */
public class TLicenseValidatorTest
{

	private static final UUID P1 = UUID.fromString("0f8fad5b-d9cb-469f-a165-70867728950e");
	private static final UUID P2 = UUID.fromString("7c9e6679-7425-40de-944b-e07fc1f90ae7");
	/**
	 * Expected errorString texts, compared exactly.
	 */
	private static final String INVALID = "The license is invalid";
	private static final String NOT_VERIFIED = "The license cannot be verified";
	/**
	 * One day in milliseconds; as a long it keeps days * DAY from overflowing int: 365 * 86400000
	 * is 31,536,000,000.
	 */
	private static final long DAY = 86400000L;

	private static KeyPair keys;
	private static String host;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void makeKeys() throws Exception
	{
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(2048);
		keys = gen.generateKeyPair();
		// The name the default host id comes from, so Host lines can be written to match this
		// machine.
		host = InetAddress.getLocalHost().getHostName();
	}

	private static String inDays(int days)
	{
		return new SimpleDateFormat("yyyy-MM-dd").format(new Date(System.currentTimeMillis() + days * DAY));
	}

	/**
	 * A signed license for the product; the extra lines follow the usual ones and win over them.
	 */
	private static String license(UUID product, String... extra) throws Exception
	{
		// Extra lines come after the usual ones, and Properties keeps the last value of a repeated
		// key, so an extra "Expires=" line overrides the one-year default. Update ends in 30 days.
		String body = "Id=L-0001\nProduct=" + product + "\nName=Example Product\nIssued=2026-01-15\n"
				+ "Expires=" + inDays(365) + "\nUpdate=" + inDays(30) + "\nParameters=edition=pro\n"
				+ String.join("\n", extra) + "\n";
		Signature sign = Signature.getInstance("SHA256withRSA");
		sign.initSign(keys.getPrivate());
		sign.update(body.getBytes(UTF_8));
		// The Signature line follows the signed body, which is where TLicense.load cuts the text.
		return body + "Signature=" + Base64.getEncoder().encodeToString(sign.sign()) + "\n";
	}

	/**
	 * The public key in the layout readPublicKey reads: size, then length and bytes of the
	 * exponent and of the modulus.
	 */
	private String keyFile() throws Exception
	{
		RSAPublicKey pub = (RSAPublicKey) keys.getPublic();
		byte[] e = pub.getPublicExponent().toByteArray();
		byte[] n = pub.getModulus().toByteArray();
		// Three ints of 4 bytes each plus the two arrays; with the default exponent 65537 (3
		// bytes) and a 2048-bit modulus, whose toByteArray adds a sign byte (257 bytes), that is
		// 272.
		ByteBuffer bb = ByteBuffer.allocate(12 + e.length + n.length);
		bb.putInt(bb.capacity()).putInt(e.length).put(e).putInt(n.length).put(n);
		File file = tmp.newFile();
		Files.write(file.toPath(), bb.array());
		return file.getPath();
	}

	/**
	 * Arguments alternate file name and content; no arguments give an empty folder.
	 */
	private String folder(String... namesAndTexts) throws Exception
	{
		File dir = tmp.newFolder();
		for (int i = 0; i < namesAndTexts.length; i += 2)
			Files.write(new File(dir, namesAndTexts[i]).toPath(), namesAndTexts[i + 1].getBytes(UTF_8));
		return dir.getPath();
	}

	private static InputStream stream(String text)
	{
		return new ByteArrayInputStream(text.getBytes(UTF_8));
	}

	/**
	 * Maps file name to load status, one entry per distinct file name.
	 */
	private static Map<String, TLoadLicErr> statuses(TLicenseValidator validator)
	{
		Map<String, TLoadLicErr> map = new HashMap<String, TLoadLicErr>();
		for (TLicenseHolder holder : validator.getLicenses())
			map.put(holder.getfFilename(), holder.getfStatus());
		return map;
	}

	private static boolean validate(TLicenseValidator validator, UUID product, Date prodDate, boolean saveError)
	{
		return validator.validateProduct(product, "1.0", "Example", prodDate, saveError);
	}

	@Test
	public void singleLicenseForThisHostPassesAndAnswersItsValues() throws Exception
	{
		// The host is upper-cased to show that host matching ignores case; junk.lic has no
		// signature and fails to load without affecting a.lic.
		TLicenseValidator v = new TLicenseValidator(folder("a.lic", license(P1, "Type=SINGLE", "Count=5", "Host=" + host.toUpperCase()),
				"junk.lic", "no license here"), keyFile());

		assertTrue(validate(v, P1, new Date(), true));
		// An empty string means no error.
		assertEquals("", v.errorString(P1));
		assertEquals("Example Product", v.getProductName(P1));
		assertEquals(Integer.valueOf(5), v.countUsers(P1));
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
		assertEquals(format.parse("2026-01-15"), v.getIssueDate(P1));
		assertEquals(format.parse(inDays(365)), v.getExpireDate(P1));
		assertTrue(v.hasLicenseExpirationDate(P1));
		assertEquals(365, v.getLicenseDaysLeft(P1));
		assertTrue(v.hasParameters(P1));
		assertEquals("edition=pro", v.getParameters(P1));
		assertEquals(TLoadLicErr.errNotLoad, statuses(v).get("junk.lic"));
		assertTrue(v.getfErrorsList().isEmpty());
	}

	@Test
	public void streamsAddProductsButNoDuplicateOrUnparseableLicense() throws Exception
	{
		// The stream constructor takes a file name and null as its last argument here; this test
		// checks only names and load statuses, not validation.
		TLicenseValidator v = new TLicenseValidator(stream(license(P1, "Type=SINGLE", "Name=First")), "a.lic", null);
		v.addLicense(stream(license(P2, "Type=FLOATING", "Name=Second")), "b.lic");
		// A second license for P1 gets errAExists, and the first one's name stays.
		v.addLicense(stream(license(P1, "Type=SINGLE", "Name=Duplicate")), "c.lic");
		// The extra Issued line overrides the valid date and fails to parse, so the load fails.
		v.addLicense(stream(license(P1, "Type=SINGLE", "Issued=someday")), "d.lic");
		// An unknown Type loads as LIC_INVALID, shown as errInvalid.
		v.addLicense(stream(license(P1, "Type=GOLD")), "e.lic");

		assertEquals("First", v.getProductName(P1));
		assertEquals("Second", v.getProductName(P2));
		assertEquals(Integer.valueOf(Constants.cDefCount), v.countUsers(P2));
		Map<String, TLoadLicErr> statuses = statuses(v);
		assertEquals(TLoadLicErr.errOk, statuses.get("b.lic"));
		assertEquals(TLoadLicErr.errAExists, statuses.get("c.lic"));
		assertEquals(TLoadLicErr.errNotLoad, statuses.get("d.lic"));
		assertEquals(TLoadLicErr.errInvalid, statuses.get("e.lic"));
	}

	@Test
	public void anotherHostOrALaterReleaseFailsAndTheLatestErrorIsSaved() throws Exception
	{
		TLicenseValidator v = new TLicenseValidator(folder("a.lic", license(P1, "Type=SINGLE", "Host=other-host")), keyFile());

		// Without saving, the failure still sets errorString but adds nothing to the list.
		assertFalse(validate(v, P1, new Date(), false));
		assertTrue(v.getfErrorsList().isEmpty());
		assertEquals(INVALID, v.errorString(P1));

		assertFalse(validate(v, P1, new Date(), true));
		assertEquals(TLicenseError.E_LIC_INVALID_HOST, v.getfErrorsList().get(0).getfError());

		// A release 60 days out lies after the Update end 30 days out, so the version check fails;
		// the list still holds one entry, the newest error with its version.
		assertFalse(v.validateProduct(P1, "2.0", "Example", new Date(System.currentTimeMillis() + 60 * DAY), true));
		assertTrue(v.errorString(P1).startsWith("You are not entitled to run this version because your Update&Support has expired"));
		List<TProductError> errors = v.getfErrorsList();
		assertEquals(1, errors.size());
		assertEquals(TLicenseError.E_LIC_INVALID_VERSION, errors.get(0).getfError());
		assertEquals("2.0", errors.get(0).getfProdVer());
	}

	@Test
	public void changedLicenseOrTheBuiltInKeyCannotVerify() throws Exception
	{
		String text = license(P1, "Type=SINGLE", "Host=" + host);
		// Changing the text after signing breaks the signature.
		TLicenseValidator changed = new TLicenseValidator(folder("a.lic", text.replace("Name=Example", "Name=Changed")), keyFile());
		assertFalse(validate(changed, P1, new Date(), false));
		assertEquals(NOT_VERIFIED, changed.errorString(P1));

		// The one-argument constructor uses the built-in key, which cannot match the pair made
		// here.
		TLicenseValidator builtIn = new TLicenseValidator(folder("a.lic", text));
		assertFalse(validate(builtIn, P1, new Date(), false));
		assertEquals(NOT_VERIFIED, builtIn.errorString(P1));
	}

	@Test
	public void expiredLicenseFailsWithNoDaysLeft() throws Exception
	{
		TLicenseValidator v = new TLicenseValidator(folder("a.lic", license(P1, "Type=SINGLE", "Host=" + host, "Expires=" + inDays(-1))), keyFile());

		// The release date two days ago lies before the expiry, yet the check fails because today
		// is always compared too.
		assertFalse(validate(v, P1, new Date(System.currentTimeMillis() - 2 * DAY), false));
		assertEquals("The license period has expired", v.errorString(P1));
		// Days left stop at 0 instead of going negative.
		assertEquals(0, v.getLicenseDaysLeft(P1));
		assertEquals(TLoadLicErr.errExpired, statuses(v).get("a.lic"));
	}

	@Test
	public void floatingLicenseNeedsNoHostAndLimitsUsers() throws Exception
	{
		// No Host line, and NO_UPDATE lifts the release-date limit, so even a null release date
		// passes.
		TLicenseValidator v = new TLicenseValidator(folder("a.lic", license(P1, "Type=FLOATING", "Count=5", "Update=" + Constants.NO_UPDATE)), keyFile());

		assertTrue(validate(v, P1, null, false));
		assertEquals("", v.errorString(P1));
		// A count equal to Count passes; one more fails and sets the user-limit error.
		assertTrue(v.validateProductUserCount(P1, 5));
		assertFalse(v.validateProductUserCount(P1, 6));
		assertEquals("Reached the user limit", v.errorString(P1));
	}

	@Test
	public void debugLicenseSkipsTheHostCheck() throws Exception
	{
		TLicenseValidator v = new TLicenseValidator(folder("a.lic", license(P1, "Type=DEBUG", "Host=other-host")), keyFile());

		// Passes though Host names another machine.
		assertTrue(validate(v, P1, new Date(), false));
	}

	@Test
	public void clockSetBackFails() throws Exception
	{
		// The file lives outside the per-test folder, so its contents are saved here and put back
		// in finally.
		File cache = new File(System.getProperty("java.io.tmpdir"), Constants.cTempFile);
		byte[] saved = cache.exists() ? Files.readAllBytes(cache.toPath()) : null;
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Two comma-separated timestamps, the second three days ahead of now, stored
		// Base64-encoded; the test expects the validator to report a changed clock.
		String runs = format.format(new Date()) + "," + format.format(new Date(System.currentTimeMillis() + 3 * DAY));
		Files.write(cache.toPath(), Base64.getEncoder().encode(runs.getBytes(UTF_8)));
		try
		{
			TLicenseValidator v = new TLicenseValidator(folder("a.lic", license(P1, "Type=SINGLE", "Host=" + host)), keyFile());
			assertFalse(validate(v, P1, new Date(), false));
			assertTrue(v.errorString(P1).startsWith("It was detected that the system time has been changed"));
		}
		finally
		{
			if (saved == null)
				cache.delete();
			else
				Files.write(cache.toPath(), saved);
		}
	}

	@Test
	public void unreadableKeyFileGivesNoKey() throws Exception
	{
		File key = tmp.newFile();
		Files.write(key.toPath(), new byte[] {0, 0, 1});
		// A three-byte file in place of the layout keyFile writes.
		TLicenseValidator v = new TLicenseValidator(folder("a.lic", license(P1, "Type=SINGLE", "Host=" + host)), key.getPath());

		assertFalse(validate(v, P1, new Date(), false));
		assertEquals("Unable to load a valid key", v.errorString(P1));
	}

	@Test
	public void unknownProductAndEmptyFolderFail() throws Exception
	{
		TLicenseValidator v = new TLicenseValidator(folder("a.lic", license(P1, "Type=SINGLE", "Host=" + host)), keyFile());
		assertFalse(validate(v, P2, new Date(), false));
		assertEquals("A valid license file was not found for this product", v.errorString(P2));

		// An empty folder gives a fatal-error text, not the product-not-found text.
		TLicenseValidator empty = new TLicenseValidator(folder(), keyFile());
		assertFalse(validate(empty, P1, new Date(), false));
		assertTrue(empty.errorString(P1).startsWith("License checking fatal error"));
	}

	@Test
	public void awsHostTypeBindsToTheInstanceId() throws Exception
	{
		// Port 0 picks a free port; the id is served with a trailing newline, and the test expects
		// the id without it.
		HttpServer server = InstanceMetadata.start(0, "i-0123456789abcdef0\n");
		String url = Constants.cAwsHostIdUrl;
		// Points the static URL at the local server; the old value is restored in finally.
		Constants.cAwsHostIdUrl = "http://127.0.0.1:" + server.getAddress().getPort() + InstanceMetadata.cInstanceIdPath;
		try
		{
			// A HostType=1 line in license.properties in the folder selects the instance id as
			// host id, so a.lic bound to that id validates and b.lic bound to the host name does
			// not.
			String dir = folder("license.properties", "HostType=1\n",
					"a.lic", license(P1, "Type=SINGLE", "Host=i-0123456789abcdef0"),
					"b.lic", license(P2, "Type=SINGLE", "Host=" + host));

			assertEquals("i-0123456789abcdef0", TLicenseValidator.getHostId(dir));
			TLicenseValidator v = new TLicenseValidator(dir, keyFile());
			assertTrue(validate(v, P1, new Date(), false));
			assertFalse(validate(v, P2, new Date(), false));
		}
		finally
		{
			// gHostIdType is shared static state, so it is put back to Default for later tests.
			Constants.gHostIdType = Constants.THostIdType.Default;
			Constants.cAwsHostIdUrl = url;
			server.stop(0);
		}
	}

}
