package sheet.core;

/**
 * A value whose copies are made through newInstance and copy; the return type of the shared
 * new-instance hooks of copyable objects.
 */
public interface Copyable extends ResettableCopyable
{
}
