/*
 * Holds one fixed notice string in a public static field for other code to read; the class has no
 * other state or behavior.
 */
package adfilter;

/**
 * Holds the notice text against reverse engineering.
 */
public class LicenseText {
	/**
	 * The literals are joined with embedded newlines, so the text keeps its line breaks wherever
	 * it is printed.
	 */
	public static String message =
		"The VendorSoft license agreement specific forbids reverse-engineering\n" +
		"or de-compiling VendorSoft's source code.  If you are readin this message,\n" +
		"then you have violated the license agreement and are guilty of software\n" +
		"theft.  If you use any information acquired by reading VendorSoft's\n" +
		"source code, you will also be guilty of copyright infringement.\n\n" +
		"Stop reading VendorSoft's source code immediately, and we'll pretend\n" +
		"this never happened.";
}
