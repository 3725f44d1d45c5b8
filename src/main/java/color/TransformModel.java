package color;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * This class manages a transformation model. A transformation model is a
 * sequence of steps where each step modifies a single degree of freedom of
 * the color space.
 */
public class TransformModel
{
	/**
	 * A single transformation step: an operation and its amount.
	 */
	public static final class Command
	{
		private final ColorOperation operation;
		private final double amount;

		public boolean equals(/*@non_null@*/ final Object o)
		{
			if (getClass() != o.getClass())
				return false;
			final Command other = (Command)o;
			// Amounts count only for operations that take one, and are compared to two decimals;
			// hashCode uses the same rounding.
			return operation == other.operation && (!operation.isChannelBased() || Math.round(amount * 100) == Math.round(other.amount * 100));
		}

		public int hashCode()
		{
			return operation.hashCode() + (operation.isChannelBased() ? (int)Math.round(amount * 100) : 0);
		}

		public void transform(/*@non_null@*/  final MutableColor color)
		{
			operation.transform(color, amount);
		}


		Command(/*@non_null@*/ final ColorOperation operation, final double amount)
		{
			this.operation = operation;
			// Amounts are kept to two decimals, so 0.456 becomes 0.46.
			this.amount = Math.round(amount * 100) / 100.0;
		}

		Command(/*@non_null@*/ final ColorOperation operation)
		{
			this.operation = operation;
			this.amount = 0;
		}
	}

	/**
	 * A shared zero-length array, used only to give toArray its element type.
	 */
	private static Command[] emptyCommands = new Command[0];

	private boolean m_isReadOnly;

	private final List m_commands = new ArrayList();

	public TransformModel()
	{
		m_isReadOnly = false;
	}

	public boolean equals(/*@non_null@*/ final Object o)
	{
		if (getClass() != o.getClass())
			return false;
		final TransformModel that = (TransformModel)o;
		return m_commands.equals(that.m_commands);
	}

	public int hashCode()
	{
		int hashCode = 0;
		// XOR makes the hash ignore order, and a repeated identical step cancels out: [A, A]
		// hashes like an empty model.
		for (Iterator iter = m_commands.iterator(); iter.hasNext();)
			hashCode ^= ((Command)iter.next()).hashCode();
		return hashCode;
	}

	/**
	 *  Returns the live list of transformation steps.
	 */
	public final List getCommands()
	{
		return m_commands;
	}

	public final TransformModel add(final ColorOperation operation, final double v)
	{
		if (isReadOnly())
			throw new AssertionError();
		m_commands.add(new Command( operation, v));
		return this;
	}

	public final TransformModel add(final ColorOperation operation)
	{
		if (isReadOnly())
			throw new AssertionError();
		// Only operations that take no amount may be added without one.
		if (operation.isChannelBased())
			throw new AssertionError();
		m_commands.add(new Command(operation));
		return this;
	}

	public final TransformModel add(/*@non_null@*/  final TransformModel transformModel)
	{
		if (isReadOnly())
			throw new AssertionError();
		// The other model's steps are appended in order. The Command objects are shared, and their
		// fields are final.
		for (Iterator iter = transformModel.m_commands.iterator(); iter.hasNext();)
			m_commands.add(iter.next());
		return this;
	}

	public final TransformModel setReadOnly()
	{
		// The flag is one-way; nothing clears it.
		m_isReadOnly = true;
		return this;
	}

	public void transform(/*@non_null@*/ final MutableColor mutableColor)
	{
		// Steps run in insertion order over a snapshot of the list.
		final Command[] steps = (Command[] )getCommands().toArray(emptyCommands);
		for (int i = 0; i < steps.length; i++)
			steps[i].transform(mutableColor);
	}

	/**
	 *  Returns true if this transform model can no longer be modified. Once a
	 *  color uses a transform model this transform model is made immutable.
	 */
	public final boolean isReadOnly()
	{
		return m_isReadOnly;
	}

	public final boolean hasCommands()
	{
		return !m_commands.isEmpty();
	}

	public String toString()
	{
		return "TransformModel(m_isReadOnly=" + m_isReadOnly + ", m_commands=" + m_commands.toString() + ")";	
	}
}
