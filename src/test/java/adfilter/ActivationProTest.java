package adfilter;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import org.junit.BeforeClass;
import org.junit.Test;

/** J15 in the PRO edition, whose built-in trial codes start and continue a trial, and J18's register command. */
public class ActivationProTest
{
	@BeforeClass
	public static void setUp() throws Exception {
		TestHost.start("4");
	}

	@Test
	public void trialCodes() throws Exception {
		// the first run's licence has expired: filtering stays paused until a code is accepted
		assertFalse(TestHost.getAd("news.example").contains("GIF89a"));
		String r = TestHost.post("/config/activate", "name=A+Tester&code=eval-d25g-692p-tr15&command=Activate");
		assertTrue(r, r.startsWith("HTTP/1.0 302"));
		assertTrue(TestHost.getAd("news.example").contains("GIF89a"));
		assertTrue(TestHost.get("/config/show/LICENSE").contains("Licensee: A Tester"));
		assertTrue(TestHost.read(new File(AppConfig.configFilePath)).contains("set regcode = xeval-d25g-692p-tr15"));
		assertTrue(TestHost.read(new File(AppConfig.licenseFile)).contains("Licensee: A Tester"));
		assertEquals(AppConfig.LICENSE_REGISTERED, AppConfig.refreshLicenseStatus());
		r = TestHost.get("/config/activate");
		assertTrue(r, r.matches("(?s).*You have 1[56] days left.*"));

		r = TestHost.post("/config/activate", "name=A+Tester&code=EVAL-CM5G-RZR6-TR30&command=Activate");
		assertTrue(r, r.contains("This code does not continue the trial."));

		// the continuation code, written to the registry by the native control panel, is
		// registered by icon command 1021, which resumes filtering too
		TestHost.get("/config/stopfilter?url=/");
		RegKey k = new RegKey(RegKey.HKEY_CURRENT_USER, Cop.registryKey + "\\interMute\\Current Config", RegKey.KEY_ALL_ACCESS);
		k.setString("regname", "A Tester");
		k.setString("regcode", "EVAL-CU5G-4WAE-T15X");
		k.close();
		TestHost.command("SetState " + (0x80000000 | 1008), 1021);
		assertTrue(TestHost.getAd("news.example").contains("GIF89a"));
		r = TestHost.post("/config/activate", "name=A+Tester&code=EVAL-CU5G-4WAE-T15X&command=Activate");
		assertTrue(r, r.contains("This code does not continue the trial."));
	}
}
