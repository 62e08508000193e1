/*
 * Parses the command-line arguments, builds a TLicenseValidator over the license folder and key
 * file, checks one product and prints the validator's answers about it, then the load status of
 * each license file and each saved error. The validity check runs first, with saving on, so the
 * error text and saved errors printed after it describe that check.
 */
import com.galmevik.license.TLicenseValidator;
import com.galmevik.license.model.TLicenseHolder;
import com.galmevik.license.model.TProductError;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

/**
 * Checks one product's license in a folder and prints what the validator answers.
 * Usage: CheckLicense LICENSE_DIR KEY_FILE PRODUCT_UUID VERSION RELEASE_DATE USERS
 * (KEY_FILE "-" for the built-in key, RELEASE_DATE as yyyy-MM-dd).
 */
public class CheckLicense
{

	public static void main(String[] args) throws Exception
	{
		// Malformed arguments throw out of main; UUID.fromString rejects a bad id with
		// IllegalArgumentException.
		UUID product = UUID.fromString(args[2]);
		// SimpleDateFormat is lenient by default, so an out-of-range date rolls over instead of
		// failing: 2025-13-01 parses as 2026-01-01.
		Date releaseDate = new SimpleDateFormat("yyyy-MM-dd").parse(args[4]);
		int users = Integer.parseInt(args[5]);
		// A key file argument of "-" passes null, which selects the built-in key.
		TLicenseValidator validator = new TLicenseValidator(args[0], "-".equals(args[1]) ? null : args[1]);

		System.out.println("Host id:            " + validator.getHostId());
		System.out.println("Valid:              " + validator.validateProduct(product, args[3], "Example", releaseDate, true));
		System.out.println("Error:              " + validator.errorString(product));
		System.out.println("Users " + users + " allowed:    " + validator.validateProductUserCount(product, users));
		System.out.println("Product name:       " + validator.getProductName(product));
		System.out.println("Licensed users:     " + validator.countUsers(product));
		System.out.println("Issued:             " + validator.getIssueDate(product));
		System.out.println("Expires:            " + validator.getExpireDate(product));
		System.out.println("Has expiry date:    " + validator.hasLicenseExpirationDate(product));
		System.out.println("Days left:          " + validator.getLicenseDaysLeft(product));
		System.out.println("Has parameters:     " + validator.hasParameters(product));
		System.out.println("Parameters:         " + validator.getParameters(product));
		for (TLicenseHolder holder : validator.getLicenses())
			System.out.println("License file " + holder.getfFilename() + ": " + TLicenseHolder.statusString(holder.getfStatus()));
		for (TProductError error : validator.getfErrorsList())
			System.out.println("Saved error: " + error.getfProdId() + " " + error.getfProdVer() + " " + error.getfProdName()
					+ ": " + TLicenseValidator.errorString(error.getfError()));
	}

}
