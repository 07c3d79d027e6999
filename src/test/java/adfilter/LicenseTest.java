/*
 * Checks that a licence written to a temporary file parses back with its licensee and days left,
 * that changing one byte of it makes verification fail, and that activation codes are refused or
 * accepted depending on which trial steps came before. setUp points both the read path and the
 * save path at that one file, so each parse() sees whatever the last write or activation left
 * there.
 */
package adfilter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The licence file round trip and activation codes (PRO edition, where trial codes count). */
public class LicenseTest
{
	static File file;

	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.init("4");
		file = new File(Files.createTempDirectory("lic").toFile(), "LICENSE");
		AppConfig.licenseFile = AppConfig.licenseSaveFile = file.getPath();
	}

	/**
	 * Re-reads the licence file and returns the status that parsing set; the same call also sets
	 * licensee, daysLeft and licenseMessage.
	 */
	static int parse() {
		AppConfig.parseLicense();
		return AppConfig.licenseStatus;
	}

	@Test
	public void writtenLicenseVerifiesAndTamperingBreaksIt() throws Exception {
		file.delete();
		assertEquals(AppConfig.LICENSE_NONE, parse());

		assertTrue(LicenseManager.writeEvaluationLicense("Tester", 15, file.getPath()));
		assertEquals(AppConfig.LICENSE_EVALUATION, parse());
		assertEquals("Tester", AppConfig.licensee);
		// A 15-day licence is checked as 14 to 16 days, which allows a day either way.
		assertTrue(AppConfig.daysLeft >= 14 && AppConfig.daysLeft <= 16);

		byte[] b = Files.readAllBytes(file.toPath());
		String s = new String(b, "ISO-8859-1");
		// "Licensee: " is 10 characters long, so the offset lands on the first letter of the name
		// and turns "Tester" into "Xester".
		b[s.indexOf("Licensee: Tester") + 10] = 'X';
		Files.write(file.toPath(), b);
		assertEquals(AppConfig.LICENSE_INVALID, parse());
		assertTrue(AppConfig.licenseMessage, AppConfig.licenseMessage.contains("license verifier mismatch"));

		// A negative day count writes a licence whose end has already passed.
		LicenseManager.writeEvaluationLicense("Tester", -2, file.getPath());
		assertEquals(AppConfig.LICENSE_EXPIRED, parse());
	}

	@Test
	public void activationRefusesBadCodesAndRunsTheTrialSteps() throws Exception {
		assertEquals(LicenseManager.badCodeMessage, LicenseManager.validateLicense("Tester", "ABCD-EFGH-JKLM-NPQR"));
		assertEquals(LicenseManager.badCodeMessage, LicenseManager.validateLicense("Tester", "short"));

		// A regCodeType of 0 and no licence file together stand for an installation that has never
		// taken a trial.
		AppConfig.regCodeType = 0;
		file.delete();
		// The continuation code needs a trial first; a first trial code then gives a 15-day licence.
		assertEquals(Cop.getLocalizedString("MakeLicense.cont_wo_trial"),
			LicenseManager.validateLicense("Tester", "EVAL-CU5G-4WAE-T15X"));
		// The code is accepted in lower case with spaces, and it moves regCodeType from 0 to 1.
		assertNull(LicenseManager.validateLicense("Tester", "eval d25g 692p tr15"));
		assertEquals(1, AppConfig.regCodeType);
		assertEquals(AppConfig.LICENSE_REGISTERED, parse());
		assertTrue(AppConfig.daysLeft >= 14 && AppConfig.daysLeft <= 16);

		assertEquals(Cop.getLocalizedString("MakeLicense.no_cont"),
			LicenseManager.validateLicense("Tester", "EVAL-CM5G-RZR6-TR30"));
		// Once a first trial exists, the continuation code is accepted and moves regCodeType to 2;
		// a second use of the same code is refused.
		assertNull(LicenseManager.validateLicense("Tester", "EVAL-CU5G-4WAE-T15X"));
		assertEquals(2, AppConfig.regCodeType);
		assertEquals(Cop.getLocalizedString("MakeLicense.no_cont"),
			LicenseManager.validateLicense("Tester", "EVAL-CU5G-4WAE-T15X"));
	}
}
