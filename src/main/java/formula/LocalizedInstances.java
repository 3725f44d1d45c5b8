package formula;

/**
 * The view an add-in function has of its call: the arguments it was given and the slot that
 * takes its result.
 */
public class LocalizedInstances
{
	/** A call of a function: its arguments and its result. */
	public interface FunctionContext
	{
		FunctionArgument getArgument(int index);

		int getArgumentCount();

		/**
		 * There is one overload for each kind of result. An error is given as a short code.
		 */
		void setReturnValue(boolean value);

		void setReturnValue(double value);

		void setReturnValue(short error);

		void setReturnValue(String value);

		void setReturnValue(StringBuffer value);
	}

	/** One argument of a call. */
	public interface FunctionArgument
	{
	}
}
