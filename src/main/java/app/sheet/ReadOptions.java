/*
 * Settings used when reading a workbook: code page, open password and a recoverable-exception
 * holder. Each setter returns this so calls can be chained. applyPassword passes the stored open
 * password to a Password checker.
 */
package app.sheet;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import sheet.core.CookieHolder;

/**
 * specify how to read workbook e.g. encrypted book
 */
public class ReadOptions
{

	private int codePage = 0;
    private String submitPassword = null;
    private String password = null;
    private InputStream inputStream = null;
    private CookieHolder recoverableFileException = null;

    public int getCodePage() throws IOException
	{
		return codePage;
	}

	protected void applyPassword(String openPassword, Password p)
	{

		try
		{
			// If the check fails, the PasswordException is swallowed, so the checker's submitted
			// password stays unset.
			if (submitPassword != null)
				p.submitPassword(submitPassword);
		} catch (PasswordException e)
		{
			// just leave it unset so that the prompt for OPEN password will
			// be asked
		}
	}

	public final ReadOptions setCodePage(int codePage)
	{
		this.codePage = codePage;
		return this;
	}

	public final ReadOptions setOpenPassword(String openPassword)
	{
		submitPassword = openPassword;
		return this;
	}

	String getPassword()
	{

		return null;
	}

	protected Properties getProperties()
	{

		return null;
	}

	public CookieHolder getRecoverableFileException()
	{

		return recoverableFileException;
	}

	public final ReadOptions setRecoverableFileException(CookieHolder recoverableFileException)
	{

		this.recoverableFileException = recoverableFileException;
		return this;
	}

	public static abstract class Password
	{

		private String submittedPassword = null;

		final String getSubmittedPassword()
		{

			return submittedPassword;
		}

		abstract void checkPassword(String password) throws PasswordException;

		/**
		 * Checks the password before storing it, so a rejected password throws and is never
		 * recorded.
		 */
		public final void submitPassword(String password) throws PasswordException
		{

			checkPassword(password);
			submittedPassword = password;
		}

		/**
		 * The package-private constructor means only classes in this package can subclass
		 * Password.
		 */
		Password()
		{
		}
	}
}
