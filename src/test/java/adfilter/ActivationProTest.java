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
		r = TestHost.get("/config/show/LICENSE");
		System.out.println("LIC[" + r + "]" + TestHost.get("/config/show/LICENSE") + TestHost.get("/bugs/make"));
		assertTrue(r, r.startsWith("HTTP/1.0 200") && r.contains("Licensee: A Tester") && r.contains("Expires: "));
		assertEquals(AppConfig.LICENSE_EVALUATION, AppConfig.refreshLicenseStatus());

		r = TestHost.post("/config/activate", "name=A+Tester&code=EVAL-CM5G-RZR6-TR30&command=Activate");
		assertTrue(r, r.contains("This code does not continue the trial."));
		r = TestHost.post("/config/activate", "name=A+Tester&code=EVAL-CU5G-4WAE-T15X&command=Activate");
		assertTrue(r, r.startsWith("HTTP/1.0 302"));
		r = TestHost.post("/config/activate", "name=A+Tester&code=EVAL-CU5G-4WAE-T15X&command=Activate");
		assertTrue(r, r.contains("This code does not continue the trial."));
	}
}
