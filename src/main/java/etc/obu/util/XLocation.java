/*
 * Declares a class with no members or behavior.
 */
package etc.obu.util;

public class XLocation
{
}
