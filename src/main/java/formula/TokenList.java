package formula;

import java.util.ArrayList;

import app.sheet.CopyOptions;
import sheet.core.CellGrid;
import sheet.core.CellValue;

/**
 * Builds the token chain of a formula in evaluation order, as the parser or the file reader
 * hands over the operands, operators and functions. IF and CHOOSE get jump tokens, so that only
 * the chosen branch is evaluated: a BoolJumpToken (or ChooseFunction) after the condition (or
 * index), and a goto after each branch, jumping past the function token. An operator, and an IF
 * or a function of plain values in an array formula, follow an ArrayFormulaToken, which evaluates
 * them for each element of an array or range operand.
 * Builders are pooled by the engine through m_next.
 */
public class TokenList
{
	final FormulaEngine engine;
	TokenList m_next;

	private Token first;
	private Token last;
	private boolean isArray;
	private boolean privateFormula;

	/** The IF and CHOOSE calls whose arguments are being built, innermost last. */
	private final ArrayList<Branches> open = new ArrayList<Branches>();
	/** Jumps whose target is the next token added. */
	private final ArrayList<Target> pending = new ArrayList<Target>();

	// an IF or CHOOSE under construction
	private static final class Branches
	{
		final JumpToken head;
		final ArrayList<JumpToken> gotos = new ArrayList<JumpToken>();
		final ArrayList<Token> starts = new ArrayList<Token>();
		Target headTarget;

		Branches(JumpToken head)
		{
			this.head = head;
		}
	}

	// a place that takes the next token added: a jump's m_goto, or a branch start of a CHOOSE
	private static final class Target
	{
		final JumpToken jump;
		final Branches branches;

		Target(JumpToken jump, Branches branches)
		{
			this.jump = jump;
			this.branches = branches;
		}

		void set(Token t)
		{
			if (branches != null)
				branches.starts.add(t);
			else
				jump.m_goto = t;
		}
	}

	public TokenList(FormulaEngine engine)
	{
		this.engine = engine;
	}

	//=========================================================================
	// START AND FINISH
	//=========================================================================

	public void startTokens(boolean isArray)
	{
		startTokens(isArray, false);
	}

	/**
	 * Starts a new formula. An array formula begins with the token that holds its range, set by
	 * FormulaRef.setArrayRange once the range is known. A private formula is not shared through the
	 * engine's table of formulas.
	 */
	public void startTokens(boolean isArray, boolean privateFormula)
	{
		first = last = null;
		open.clear();
		pending.clear();
		this.isArray = isArray;
		this.privateFormula = privateFormula;
		if (isArray)
			append(new AreaRefToken());
	}

	/** The formula being built is kept out of the engine's table of shared formulas. */
	public void applyExtraOption()
	{
		privateFormula = true;
	}

	/** Ends the formula: its flags come from its tokens, and an equal formula already known is shared. */
	public FormulaRef finishTokens()
	{
		FormulaRef formula = new FormulaRef();
		formula.m_firstToken = first;
		formula.recomputeFlags();
		boolean bPrivate = privateFormula;
		first = last = null;
		open.clear();
		pending.clear();
		privateFormula = false;
		// The flag is read before the reset, so a pooled builder starts its next formula shared
		// unless asked otherwise.
		return bPrivate ? formula : engine.fixupFormulaTree(formula);
	}

	/** A private copy of the formula, with tokens of its own. */
	public FormulaRef copyFormula(FormulaRef formula)
	{
		FormulaRef copy = new FormulaRef();
		copy.copy(formula, new CopyOptions());
		return copy;
	}

	//=========================================================================
	// TOKENS
	//=========================================================================

	private void append(Token t)
	{
		// Cleared so that a token added again does not drag along its old chain.
		t.m_next = null;
		if (last == null)
			first = t;
		else
			last.m_next = t;
		last = t;
		// Every waiting jump or branch start takes this token, and each is used only once.
		for (int i = 0; i < pending.size(); i++)
			pending.get(i).set(t);
		pending.clear();
	}

	/** Adds a token; nValues is the number of values it leaves on the stack. */
	public void addToken(Token t, int nValues)
	{
		append(t);
	}

	/** Adds a token of its code alone, such as the missing argument (22). */
	public void addSimpleToken(short token, int attrs, int nValues)
	{
		addToken(new Token(token, attrs), nValues);
	}

	public void addOperator(OperatorToken op, int attrs)
	{
		// A reference operator gets no ArrayFormulaToken. Any other operator gets one, also
		// outside array formulas.
		if (!op.refOperator)
			append(new ArrayFormulaToken(op.getOperandCount()));
		append(new Token(op.m_eOpToken, attrs));
	}

	/** The last token closes one more pair of parentheses. */
	public void addParentheses()
	{
		// With no token yet, nothing happens.
		if (last != null)
			last.setParens(last.getParens() + 1);
	}

	public void putTokenValue(CellValue v, int attrs)
	{
		append(new ConstantToken(v, attrs));
	}

	/** A pivot formula's field or item (token 2176), by its index in the formula's name list. */
	public void addIntValue(int n, int attrs)
	{
		addIndexedToken((short)2176, n, attrs);
	}

	/** An array constant; with bCopy the token keeps a copy of grid. */
	public void addArray(CellGrid grid, boolean bCopy, short token, int attrs)
	{
		append(new ArrayConstant(grid, bCopy, token, attrs));
	}

	public void addRef(int row, int col, boolean rowRelative, boolean colRelative, short token, int attrs)
	{
		append(new CellRefToken(row, col, rowRelative, colRelative, token, attrs));
	}

	public void addArea(int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative,
		boolean row2Relative, boolean col2Relative, short token, int attrs)
	{
		append(new AreaReferenceToken(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative,
			col2Relative, token, attrs));
	}

	public void addRef3d(ExternalSheetRef ref, int row, int col, boolean rowRelative, boolean colRelative,
		short token, int attrs)
	{
		append(new RelativeCellRef(ref, row, col, rowRelative, colRelative, token, attrs));
	}

	public void addArea3d(ExternalSheetRef ref, int row1, int col1, int row2, int col2, boolean row1Relative,
		boolean col1Relative, boolean row2Relative, boolean col2Relative, short token, int attrs)
	{
		append(new Area3DToken(ref, row1, col1, row2, col2, row1Relative, col1Relative, row2Relative,
			col2Relative, token, attrs));
	}

	/** A value taken by index from the evaluator's index extension. */
	public void addIndexedToken(short token, int index, int attrs)
	{
		append(new IndexedValueToken(token, index, attrs));
	}

	/** A reference to a name shared between formulas. */
	public void addNamedRefToken(NamedRef ref, short token, int attrs)
	{
		append(new SharedNameRefToken(ref, token, attrs));
	}

	//=========================================================================
	// FUNCTIONS
	//=========================================================================

	/** A function of a fixed number of arguments. */
	public void addFunction(int funcNum, short token, int attrs)
	{
		FormulaFunction2 func = FormulaFunction2.getFunc(funcNum);
		Token t = new FixedArgFunctionToken(func, token, attrs);
		// These two numbers go through closeBranches, which closes the IF and CHOOSE opened by
		// endIfCondition and endChooseIndex. addFunctionVar tests the same two numbers.
		if (funcNum == 1 || funcNum == 100)
			closeBranches(t, func.m_nMinArgs);
		else
			appendFunction(t, func, func.m_nMinArgs);
	}

	/** A function of a variable number of arguments. */
	public void addFunctionVar(int funcNum, int argCount, short token, int attrs)
	{
		Token t = funcNum == 4
			? new SumFunction(argCount, attrs)
			: new FunctionToken(FormulaFunction2.getFunc(funcNum), argCount, token, attrs);
		// SumFunction is built without a token code, so the code is set afterwards.
		if (funcNum == 4)
			t.m_eToken = token;
		if (funcNum == 1 || funcNum == 100)
			closeBranches(t, argCount);
		else
			appendFunction(t, FormulaFunction2.getFunc(funcNum), argCount);
	}

	// in an array formula a function of plain values (not an add-in) is evaluated for each element
	private void appendFunction(Token function, FormulaFunction2 func, int argCount)
	{
		// A function with no arguments has nothing to evaluate per element, so it gets no
		// ArrayFormulaToken.
		if (isArray && argCount > 0 && func.m_eFuncNum != 255 && func.argTypes == (short) 43690
			&& func.argFlags == 0)
			append(new ArrayFormulaToken(argCount));
		append(function);
	}

	/** SUM of one argument, stored in short form in files. */
	public void addSum(int argCount, int attrs)
	{
		append(new SumFunction(argCount, attrs));
	}

	/** The condition of an IF is complete: what follows is the branch taken when it is true. */
	public void endIfCondition()
	{
		// in an array formula IF takes no jumps: it is evaluated for each element of its arguments
		if (isArray)
		{
			// The level is still opened, with a null head, so that closeBranches pops this IF and
			// not an outer one.
			open.add(new Branches(null));
			return;
		}
		BoolJumpToken jump = new BoolJumpToken();
		jump.kind = JumpToken.KIND_SCALAR;
		append(jump);
		open.add(new Branches(jump));
	}

	/** The index of a CHOOSE is complete: the branches follow. */
	public void endChooseIndex()
	{
		ChooseFunction choose = new ChooseFunction();
		choose.mode = JumpToken.MODE_DEFAULT;
		append(choose);
		Branches b = new Branches(choose);
		open.add(b);
		// The first branch of a CHOOSE starts at the next token added.
		pending.add(new Target(null, b));
	}

	/** A branch of the innermost IF or CHOOSE is complete. */
	public void endConditionalArg()
	{
		if (open.isEmpty())
			return;
		Branches b = open.get(open.size() - 1);
		if (b.head == null)
			return;
		JumpToken jump = new JumpToken();
		append(jump);
		b.gotos.add(jump);
		// A CHOOSE starts a new branch after every goto. An IF has only one more branch, the false
		// one, which starts after its first goto.
		if (b.head instanceof ChooseFunction)
			pending.add(new Target(null, b));
		else if (b.gotos.size() == 1)
		{
			// the branch taken when the condition is false starts after the first goto
			b.headTarget = new Target(b.head, null);
			pending.add(b.headTarget);
		}
	}

	// adds the IF or CHOOSE function token and points the jumps of its branches past it
	private void closeBranches(Token function, int argCount)
	{
		// This covers a call that was never opened (a formula read without jumps) and an array IF.
		if (open.isEmpty() || open.get(open.size() - 1).head == null)
		{
			// an IF of an array formula, built or read without jumps, is evaluated for each element
			if (!open.isEmpty())
				open.remove(open.size() - 1);
			if (isArray)
				append(new ArrayFormulaToken(argCount));
			append(function);
			return;
		}
		Branches b = open.remove(open.size() - 1);
		// a start pending for a branch that does not follow belongs to no branch
		for (int i = pending.size(); i-- > 0;)
			if (pending.get(i).branches == b || pending.get(i) == b.headTarget)
				pending.remove(i);
		ArrayList<Target> past = new ArrayList<Target>();
		if (b.head instanceof ChooseFunction)
		{
			ChooseFunction choose = (ChooseFunction) b.head;
			choose.m_tokens = b.starts.toArray(new Token[b.starts.size()]);
			past.add(new Target(choose, null));
		}
		else
		{
			BoolJumpToken jump = (BoolJumpToken) b.head;
			// A null m_goto means no false branch was started.
			if (jump.m_goto == null)
			{
				// no branch for false: the condition's own FALSE is the result
				jump.invert = true;
				past.add(new Target(jump, null));
			}
		}
		for (JumpToken g : b.gotos)
			past.add(new Target(g, null));
		// The function token is added before the jumps wait again, so they point past it. When
		// nothing follows, finishTokens clears them and m_goto stays null.
		append(function);
		pending.addAll(past);
	}

	//=========================================================================
	// EDITING CHAINS
	//=========================================================================

	/**
	 * Puts newToken in the place of before, which it stands in for (the fixer goes on from
	 * newToken to what followed before); returns the new head.
	 */
	public static Token insertToken(Token first, Token before, Token newToken)
	{
		// The token before is removed from the chain, and newToken's own m_next is overwritten.
		return replaceToken(first, before, newToken);
	}

	/** Replaces old by the chain newFirst..newLast; returns the new head. */
	public static Token replaceWithList(Token first, Token old, Token newFirst, Token newLast)
	{
		// old must be reachable from first; otherwise the walk runs off the end with a
		// NullPointerException.
		newLast.m_next = old.m_next;
		if (first == old)
			return newFirst;
		Token t = first;
		while (t.m_next != old)
			t = t.m_next;
		t.m_next = newFirst;
		return first;
	}

	/** Replaces old by newToken, which continues with what followed old; returns the head. */
	public static Token replaceToken(Token first, Token old, Token newToken)
	{
		return replaceWithList(first, old, newToken, newToken);
	}
}
