/*
 * Checks license keys and writes hash-signed license files. isValidKey accepts the trial keys
 * found by trialType, or any key whose second part equals the first five MD5 bytes of its first
 * part wrapped in secretSalt. validateLicense stores an accepted key, advances the trial state in
 * AppConfig.regCodeType and calls writeLicenseFile, returning null on success or a message.
 * writeLicenseFile stamps issue and expiry times and appends a Verifier: the MD5 hex digest of
 * salt, the text without line breaks, and salt again.
 */
package adfilter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import netscape.security.PrivilegeManager;

class LicenseManager {

	private static final long[] secretSalt = Cop.getKeyHashes();

	static final String badCodeMessage 
		= Cop.getLocalizedString ("MakeLicense.badcode");
	static final String writeFailedMessage 
		= Cop.getLocalizedString ("MakeLicense.writefailed");

	/**
	 *	Canonicalize a key by removing invalid characters and converting
	 *	certain easily confused characters.
	 */
	
	static String normalizeKey (String key) {
		StringBuffer buf = new StringBuffer (key);

		for (int i = 0; i < buf.length(); i++) {
			// Deleting a character shifts the rest left, so i is stepped back to examine the
			// character that moved into this slot.
			if (!Character.isLetterOrDigit (buf.charAt(i))) {
				String part1 = buf.toString();
				part1=part1.substring(0,i)+part1.substring(i+1);
				buf=new StringBuffer(part1);
				i--;
			} else {
				// Confusable characters are folded: 1, o, b and y become 0, w becomes 1, x becomes
				// B and z becomes O, before lowercasing. Replaced characters are not revisited, so
				// an x ends as b rather than 0. Example: "Ab-1x" becomes "a00b".
				switch (buf.charAt (i)) {
					case '1':
					case 'O':
					case 'o':
					case 'B':
					case 'b':
					case 'Y':
					case 'y':
						buf.setCharAt(i, '0');
						break;
					case 'W':
					case 'w':
						buf.setCharAt(i, '1');
						break;
					case 'X':
					case 'x':
						buf.setCharAt(i, 'B');
						break;
					case 'Z':
					case 'z':
						buf.setCharAt(i, 'O');
						break;
				}
			}
		}
		// From ASCII input this leaves only 0-9 and a-v, exactly the digits that radix 32 parsing
		// in isValidKey accepts.
		return buf.toString().toLowerCase();
	}

	/**
	 *	Check validity of license code.  Trial keys are always valid; other
	 *	keys must carry the MD5 check bytes of their first part.
	 */

	static boolean isValidKey (String key) {

		if (trialType (key) > 0) {
			return true;
		}

		long part1, part2;
		try {
			String formattedKey = LicenseManager.normalizeKey(key);
			// The first eight characters give part1, at most 40 bits in radix 32, and the rest
			// gives part2; a key under eight characters, an empty or overlong remainder, or a
			// character outside 0-9 and a-v returns false.
			part1 = Long.parseLong (formattedKey.substring (0, 8), 32);
			part2 = Long.parseLong (formattedKey.substring (8), 32);
		} catch (NumberFormatException e) {
			return false;
		} catch (StringIndexOutOfBoundsException e) {
			return false;
		}

		// Five bytes of part1 in this order: bits 8-15, 16-23, 24-31, 32-39, then 0-7.
		byte[] keyDigits = new byte[5];
		keyDigits[0] = (byte) ((part1 & 0x0000ff00L)>>> 8);
		keyDigits[1] = (byte) ((part1 & 0x00ff0000L)>>>16);
		keyDigits[2] = (byte) ((part1 & 0xff000000L)>>>24);
		keyDigits[3] = (byte) ((part1 & 0xff00000000L) >>> 32);
		keyDigits[4] = (byte) (part1 & 0xffL);
		
		byte[] salt = new byte[secretSalt.length * 4];
		MD5 f = new MD5();

		// The salt buffer holds four bytes per secretSalt entry; the digest covers salt, the five
		// key bytes, then salt again.
		f.encode(salt, LicenseManager.secretSalt, salt.length);
		f.init();
		f.update(salt, salt.length);
		f.update(keyDigits, 5);
		f.update(salt, salt.length);

		byte[] hash = f.digest(null);

		// part2 is split big-endian into its low five bytes, so bits above 40 are ignored, and
		// each must equal the matching digest byte.
		keyDigits[0] = (byte) ((part2 & 0xff00000000L) >>> 32); 	
		keyDigits[1] = (byte) ((part2 & 0x00ff000000L) >>> 24);
		keyDigits[2] = (byte) ((part2 & 0x0000ff0000L) >>> 16);
		keyDigits[3] = (byte) ((part2 & 0x000000ff00L) >>> 8);
		keyDigits[4] = (byte) ((part2 & 0x00000000ffL)); 			

		for (int i = 0; i < 5; i++) {
			if (keyDigits[i] != hash[i]) {
				return false;
			}
		}
		return true;
	}


	/**************************************************************************
	 *	Trial installation support.
	 *************************************************************************/

	
	/**
	 *	Determines whether a key is one of the built-in trial keys.
	 *
	 *	@param key	a license key.
	 *
	 *	@return	0 for non-trial keys, otherwise 1, 2 or 3 for the kind of
	 *		trial key
	 */
	static int trialType (String key) {
		// When Cop.unlimitedUse is off, no key counts as a trial key.
		if(!Cop.unlimitedUse) {
			return 0;
		}
		// Both sides are normalized, so case and separators in the typed key do not matter.
		if (LicenseManager.normalizeKey ("EVAL-D25G-692P-TR15")
			.equals(LicenseManager.normalizeKey (key))) {
			return 1;
		} else if (LicenseManager.normalizeKey ("EVAL-CM5G-RZR6-TR30")
			.equals(LicenseManager.normalizeKey (key))) {
			return 2;
		} else if (LicenseManager.normalizeKey ("EVAL-CU5G-4WAE-T15X")
			.equals(LicenseManager.normalizeKey (key))) {
			return 3;
		} else {
			return 0;
		}
	}


	static String validateLicense (String licensee, String regCode) {
		
	// stored keys get an "x" prefix
		if (regCode != null && isValidKey(regCode)) {
			// The key is stored with an x prefix and saved before the trial checks, so it is kept
			// even when a trial is then refused; the regCodeType changes below come after this
			// save.
			AppConfig.regCode = new StringBuffer("x").append(regCode).toString();
			try {
				AppConfig.saveConfig();
			} catch (Exception e) {
				// if we can't save it, we can still work this session;
			}
			
			String failureMessage = null;
			long duration = 0;

			int regCodeTypeOK = LicenseManager.trialType (regCode);
						
			if (regCodeTypeOK > 0) {
				// Trial state: at 0 a type 1 key gives 15 days and a type 2 key 30 days, both
				// moving to 1; at 1 only a type 3 key gives a further 15 days and moves to 2; at 2
				// every trial key is refused.
				if (AppConfig.regCodeType == 0) {
					if (regCodeTypeOK == 1) {
					// New 15 day trial.
						duration = 15;
						AppConfig.regCodeType = 1;
						failureMessage = writeLicenseFile (Cop.seatType, 
							licensee, duration, AppConfig.licenseSaveFile)
							? null : writeFailedMessage;
					} else if (regCodeTypeOK == 2) {
					// New 30 day trial.
						duration = 30;
						AppConfig.regCodeType = 1;
						failureMessage = writeLicenseFile (Cop.seatType, 
							licensee, duration, AppConfig.licenseSaveFile)
							? null : writeFailedMessage;
					} else {
						failureMessage = Cop.getLocalizedString ("MakeLicense.cont_wo_trial");
					}
				} else if (AppConfig.regCodeType == 1) {
					if (regCodeTypeOK == 1 || regCodeTypeOK == 2) {
						failureMessage = Cop.getLocalizedString ("MakeLicense.no_cont");
					} else {
					// Continuation of 15 day trial.
						duration = 15;
						AppConfig.regCodeType = 2;
						failureMessage = writeLicenseFile (Cop.seatType, 
							licensee, duration, AppConfig.licenseSaveFile)
							? null : writeFailedMessage;
					}
				} else if (AppConfig.regCodeType == 2) {
				// 15 and 30 day trials have ended.
					failureMessage = Cop.getLocalizedString ("MakeLicense.no_cont");
				}
			
			} else {
				// A non-trial key writes a file with duration 0, which has no Expires line.
				failureMessage = writeLicenseFile (Cop.seatType, 
					licensee, duration, AppConfig.licenseSaveFile) ? 
					null : writeFailedMessage;
			}
			return failureMessage;
		} else {
		// Not verified as a legal key
			return LicenseManager.badCodeMessage;		
		}
	}
		


	/**************************************************************************
	 *	Handle writing and deleting of license files.
	 *************************************************************************/

	static void deleteLicenseFile() {
		// Failures, including a missing file, are ignored; when AppConfig.isNetscape is set,
		// file-delete privilege is requested first.
		try {
			if (AppConfig.isNetscape) {
				PrivilegeManager.enablePrivilege("UniversalFileDelete");
			}

			new File (AppConfig.licenseSaveFile).delete();
		} catch (Exception e) {
		}
	}


	/**
	 *	Write an evaluation license.
	 */
	static boolean writeEvaluationLicense (String licensee, long duration, 
		String licenseSaveFile) {

		return writeLicenseFile ("EVALUATION", licensee, duration, licenseSaveFile);
	}


	/**
	 *	Write a license file.
	 *
	 *	@param	licensee	the name of the license holder.
	 *	@return	true if the file was written to disk; false if not.
	 */
	static boolean writeLicenseFile (String type, String licensee,
		long duration, String licenseSaveFile) {

		long now = (new Date ()).getTime() / 1000;
		long expires = now + duration * 24L * 60L * 60L;
		// Rounds up to the next whole day in seconds, and an exact multiple still gains a full
		// day. Example: now 100000 and 15 days give 1396000, remainder 13600, so expires becomes
		// 1468800.
		expires += 86400L - (expires % 86400L);

		String contents 
			= "AdSubtract license file, "
				+ Cop.version + Cop.buildNumber 
				+ "\n\n"
			+ "See the file LICENSE.txt for the terms of using this license.\n\n"
			+ "This file contains a license to use AdSubtract.\n"
			+ "DO NOT MODIFY IT, or it will no longer work.\n\n"
			+ "License Type: " + type + "\n\n"
			+ "Licensee: " + licensee + "\n\n"
			+ "Version: " + Cop.releaseVersion + "\n\n"
			+ "Issued: " + now + " (" + new Date (now * 1000L).toGMTString() + ")\n\n";

		if (duration != 0) {
			contents = contents
				+ "Expires: " + expires + " (" + new Date (expires * 1000L).toGMTString() + ")" + "\n\n";
		}

		StringReplacer sr = new StringReplacer (contents);
		// The verifier hashes the text with line breaks removed, while the written file keeps
		// them.
		sr.replaceAllOccurrences ("\n", "");
		String canonicalForm = sr.toString();
		
		MD5 context = new MD5();
		context.init();

		byte[] tmpbuf = new byte[LicenseManager.secretSalt.length * 4];
		
		context.encode (tmpbuf, LicenseManager.secretSalt, tmpbuf.length);
		context.update (tmpbuf, tmpbuf.length);
		context.updateString (canonicalForm);
		context.update (tmpbuf, tmpbuf.length);

		byte[] digest = new byte[32];
		String verifier = new StringBuffer()
			.append(contents)
			.append("Verifier: ")
			.append(context.hexDigest(digest))
			.append("\n")
			.toString();
		
		try {
			if (AppConfig.isNetscape) {
				PrivilegeManager.enablePrivilege("UniversalFileWrite");
			}
			CrlfOutputStream f = new CrlfOutputStream(
				new FileOutputStream(licenseSaveFile));

			// writeLine copies the text bytes as given, so the file keeps the bare \n line ends
			// from contents.
			f.setCrlfEnabled(false);

			f.writeLine(verifier);

			f.close();
		} catch (IOException e) {
			return false;
		}
		return true;
	}


}
