/*
 * A Password whose check accepts any input, so submitPassword always stores it.
 */
package app.sheet;

class ReadOptionsClosure2 extends ReadOptions.Password
{
	ReadOptions owner;

	// accepts any password
	@Override
	void checkPassword(String password) 
	{
	}
}
