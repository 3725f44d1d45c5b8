/*
 * Wraps one mutable double, read and written through m_value.
 */
package sheet.core;

public class ValueHolder {
	public double m_value;
}
