package adfilter;

/**
 * Exception for configuration errors.
 */

final class ConfigException extends Exception {

/**
 * Carries only a message, with no cause and no error code.
 */
public ConfigException(String errmsg)
{
super(errmsg);

}
}
