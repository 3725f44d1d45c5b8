package app.crypto;

/**
 * A cipher that encrypts and decrypts byte ranges in place while it runs along a key stream.
 */
public interface StreamCipher
{
	/**
	 * Sets the key; only the first length bytes of key are used.
	 */
	void init(byte[] key, int length);

	/**
	 * Advances the key stream by count bytes without touching any data.
	 */
	void cycle(int count);

	/**
	 * Encrypts data from start up to end in place.
	 */
	void encrypt(byte[] data, int start, int end);

	/**
	 * Decrypts data from start up to end in place.
	 */
	void decrypt(byte[] data, int start, int end);

	/**
	 * Moves the key stream to the given position.
	 */
	void seek(int position);

	/**
	 * Restarts the key stream at its beginning.
	 */
	void reset();

	/**
	 * Declared here so that callers can clone through the interface, since Object.clone is
	 * protected.
	 */
	Object clone();
}
