package sheet.core;

/**
 * Marker interface without methods.
 */
public interface Marker
{
}
