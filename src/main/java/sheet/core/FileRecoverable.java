/*
 * Interface exposing an object used for file recovery. It also nests a holder class with one
 * static flag and a private constructor.
 */
package sheet.core;

public interface FileRecoverable
{
	public Object getFileRecoveryCookie();
final class Auditor
{
	static final boolean assertionsDisabled = false;

	private Auditor()
	{}
}
}
