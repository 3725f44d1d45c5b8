/*
 * FileException that also carries an opaque cookie object, returned as is by getCookie.
 */
package sheet.core;

public class CookieHolder extends FileException
{
	public Object getCookie()
	{ return m_cookie; }
	private Object m_cookie;
}
