package netscape.security;

/**
 * Stand-in for the Netscape browser VM's privilege API, which the program calls only when it
 * runs inside that VM (AppConfig.isNetscape). Outside it there is nothing to enable.
 */
public final class PrivilegeManager
{
	public static void enablePrivilege(String target) {
	}
}
