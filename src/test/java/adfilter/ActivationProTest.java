package adfilter;

import static org.junit.Assert.*;

import java.io.File;
import org.junit.BeforeClass;
import org.junit.Test;

/** J15 in the PRO edition, whose built-in trial codes start and continue a trial. */
public class ActivationProTest
{
	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.start("4");
	}

	@Test
	public void trialCodes() throws Exception {
		String r = TestHost.post("/config/activate", "name=A+Tester&code=eval-d25g-692p-tr15&command=Activate");
		assertTrue(r, r.startsWith("HTTP/1.0 302"));
		assertTrue(TestHost.read(new File(AppConfig.configFilePath)).contains("set regcode = xeval-d25g-692p-tr15"));
		assertTrue(TestHost.read(new File(AppConfig.licenseFile)).contains("Licensee: A Tester"));
		assertEquals(AppConfig.LICENSE_REGISTERED, AppConfig.refreshLicenseStatus());
		r = TestHost.get("/config/activate");
		assertTrue(r, r.matches("(?s).*You have 1[56] days left.*"));

		r = TestHost.post("/config/activate", "name=A+Tester&code=EVAL-CM5G-RZR6-TR30&command=Activate");
		assertTrue(r, r.contains("This code does not continue the trial."));
		r = TestHost.post("/config/activate", "name=A+Tester&code=EVAL-CU5G-4WAE-T15X&command=Activate");
		assertTrue(r, r.startsWith("HTTP/1.0 302"));
		r = TestHost.post("/config/activate", "name=A+Tester&code=EVAL-CU5G-4WAE-T15X&command=Activate");
		assertTrue(r, r.contains("This code does not continue the trial."));
	}
}
