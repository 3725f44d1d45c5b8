/*
 * Identifies a defined name by its grouping and name entries within one formula engine, and
 * rewrites the formulas that refer to it. Formulas waiting on the name are held in pendingRefs.
 * resolve replaces each matching token with reference tokens for a region, or with an error
 * constant when the region is empty; setUnresolvedToRefError replaces them with a different error
 * constant. Both then flag every listed formula, recompute its flags and empty the list. The name
 * getters run the engine's shared checks first and prefer a parser-specific entry over the stored
 * name.
 */
package formula;

import app.sheet.CellRange2;
import app.sheet.CellRegion;
import app.sheet.CopyOptions;
import app.sheet.ReferenceResolver;
import app.sheet.TokenParser;
import app.sheet.UnparsableToken;
import app.sheet.Workbook;
import sheet.core.CellValue;
import sheet.core.CollationKey;
import sheet.core.CopyContext;
import sheet.core.LegacyIndexed;
import sheet.core.ObjectArray2;
import sheet.core.ResettableCopyable;
import sheet.core.ValueComparable;

public class NamedRef extends LegacyIndexed implements ReferenceResolver {

	public NamedObjectArray m_grouping;

	public NamedObjectArray m_name;

	public FormulaEngine m_calcEngine;

	public NamedRef(NamedObjectArray grouping, NamedObjectArray name,
			FormulaEngine calcEngine) {
		m_grouping = grouping;
		m_name = name;
		m_calcEngine = calcEngine;
	}

	/**
	 * A ref is remapped only when cells are copied between formula engines and it has no grouping.
	 * In that case the name entry is found or added in the target engine's name table, and when
	 * makeNew hands back the object passed in, the engine's shared virtual names are invalidated.
	 * The new ref is then interned in the target's namedRefs. In every other case, including a
	 * missing target book, the ref is returned unchanged.
	 */
	static NamedRef localizeForBook(NamedRef vref, CopyOptions options) {
		Workbook targetBook = options.getDstBook();
		if (targetBook != null) {
			{
				FormulaEngine calcEngine = (FormulaEngine) targetBook
						.getCalcEngine();
				boolean globalToSpreadsheet = options.isCopyBetweenCalcEngines()
						&& options.isCopyBetweenCells() && vref.m_grouping == null;
				if (globalToSpreadsheet) {
					NamedObjectArray groupName = null, name = null;
					if (vref.m_name != null) {
						NamedObjectArray ab = new NamedObjectArray(
								vref.m_name.m_stName);
						name = (NamedObjectArray) calcEngine.nameArraysC.makeNew(ab);
						if (ab == name)
							calcEngine.invalidateSharedVirtualNames();
					}
					vref = new NamedRef(groupName, name, calcEngine);
					vref = (NamedRef) calcEngine.namedRefs.makeNew(vref);
				}
			}
		}

		return vref;
	}

	public NamedRef cloneSharedVRef(CopyOptions options) {
		return localizeForBook(this, options);
	}

	@Override
	public ResettableCopyable newInstance(CopyContext cc) {
		return new NamedRef(m_grouping, m_name, m_calcEngine);
	}

	@Override
	public void copy(ValueComparable x, CopyContext cc) {
	}

	/**
	 * Reports equality only: 0 when the grouping and the name are the same objects, otherwise 1,
	 * so it gives no order.
	 */
	@Override
	public int compare(ValueComparable x) {
		NamedRef ref = (NamedRef) x;

		return (m_grouping != ref.m_grouping || m_name != ref.m_name) ? 1 : 0;
	}

	@Override
	public void setUsed() {
		// Marking this ref as used also marks its grouping and name entries.
		super.setUsed();

		if (m_grouping != null)
			m_grouping.setUsed();

		if (m_name != null)
			m_name.setUsed();
	}

	// formulas whose tokens still point at this name
	ObjectArray2 pendingRefs;

	public ReferenceResolver resolve(CellRegion x) {
		if (pendingRefs != null) {
			for (int i = pendingRefs.getSize(); --i >= 0;) {
				FormulaRef r = (FormulaRef) pendingRefs.getObject(i);

				for (Token t = r.m_firstToken; t != null; t = t.m_next) {
					// toReferenceType maps the token's operand class to the reference class, so
					// this check finds the name's tokens whatever class they carry.
					if (FormulaTokens.toReferenceType(t.m_eToken) == 2464) {
						if (((SharedNameRefToken) t).m_vref == this) {
							Token lastToken = null, nameToken = null;
							{
								// A null or empty region produces a single error constant with
								// code 1.
								if (x == null || x.getAreaCount() == 0) {
									CellValue v = new CellValue();
									v.setError((short) 1);
									lastToken = nameToken = new ConstantToken(
											v, 0);
								} else {
									lastToken = nameToken = buildAreaTokens(
											null, x.getArea(0), t.m_eToken & 0x60);
									int cb = x.getAreaCount();
									for (int ai = 1; ai < cb; ai++)
										lastToken = buildAreaTokens(lastToken,
												x.getArea(ai), t.m_eToken & 0x60);

									// With several areas, the final token gets one more level of
									// parentheses.
									if (cb > 1)
										lastToken
												.setParens(lastToken
														.getParens() + 1);
								}
							}
							// Replace the name token with the reference tokens

							r.m_firstToken = TokenList.replaceWithList(r.m_firstToken, t, nameToken,
									lastToken);
							// Walking resumes after the inserted tokens, so they are not checked
							// again.
							t = lastToken;

						}
					}
				}

				// Every listed formula gets this flag bit and has its flags recomputed, even when
				// none of its tokens referred to this name.
				r.m_iFlags |= 0x80000000;
				r.recomputeFlags();
			}

			pendingRefs.clear();
		}
		return this;
	}

	public void setUnresolvedToRefError() {
		if (pendingRefs != null) {
			for (int i = pendingRefs.getSize(); --i >= 0;) {
				FormulaRef r = (FormulaRef) pendingRefs.getObject(i);

				for (Token t = r.m_firstToken; t != null; t = t.m_next) {
					if (FormulaTokens.toReferenceType(t.m_eToken) == 2464) {
						if (((SharedNameRefToken) t).m_vref == this) {
							CellValue errorValue = new CellValue();
							errorValue.setError((short) 4);
							ConstantToken nextToken = new ConstantToken(errorValue, 0);

							// The error constant takes the old token's successor before the swap,
							// so the chain stays linked.
							nextToken.m_next = t.m_next;

							// Replace the name token with a #REF error

							r.m_firstToken = TokenList.replaceToken(r.m_firstToken, t, nextToken);

							t = nextToken;
						}
					}
				}

				r.m_iFlags |= 0x80000000;
				r.recomputeFlags();
			}

			pendingRefs.clear();
		}
	}

	/*
	 * Build list of tokens for a particular area. This is called by resolve
	 * for each area in the region.
	 */

	protected Token buildAreaTokens(Token prev, CellRange2 gv,
			int originalTokenType) {
		// A single cell becomes a cell reference token of type 4 and any other range becomes an
		// area reference token of type 5, each combined with the original class bits; all the
		// boolean flags are passed as false.
		int eTokenArea = gv.isSingleCell() ? 4 : 5;
		Token nextToken = gv.isSingleCell() ? (new CellRefToken(gv.getRow1(),
				gv.getCol1(), false, false, (short) (originalTokenType | eTokenArea),
				0)) : (Token) (new AreaReferenceToken(gv.getRow1(), gv.getCol1(),
				gv.getRow2(), gv.getCol2(), false, false, false, false,
				(short) (originalTokenType | eTokenArea), 0, true));

		// For the first area the new token is returned alone. Otherwise it is linked after prev
		// and followed by a token of type 16, which is returned: areas A, B and C give A, B, 16,
		// C, 16.
		if (prev == null)
			return nextToken;

		{
			prev.m_next = nextToken;

			prev = prev.m_next;
			prev.m_next = new Token((short) 16, 0);
		}

		return prev.m_next;
	}

	public CollationKey getGroupName(TokenParser parser) {
		m_calcEngine.checkSharedGroupings();

		if (m_grouping == null)
			return null;

		// An entry at the parser's legacy index wins when one exists; when it does not, or when
		// there is no parser, the stored name is used.
		UnparsableToken t = (parser != null) ? m_grouping.m_objs[parser
				.getLegacyNewIndex()] : null;

		return (t != null) ? t.getUnparsedToken() : m_grouping.m_stName;
	}

	public CollationKey getVirtualName(TokenParser parser) {
		m_calcEngine.checkSharedVirtualNames();

		if (m_name == null)
			return null;

		UnparsableToken t = (parser != null) ? m_name.m_objs[parser
				.getLegacyNewIndex()] : null;

		return (t != null) ? t.getUnparsedToken() : m_name.m_stName;
	}

	public UnparsableToken getParsedGrouping(TokenParser parser) {
		m_calcEngine.checkSharedGroupings();

		// Unlike getGroupName, this needs a non-null parser whenever a grouping exists.
		return (m_grouping != null) ? m_grouping.m_objs[parser
				.getLegacyNewIndex()] : null;
	}

	public UnparsableToken getParsedVirtualName(TokenParser parser) {
		m_calcEngine.checkSharedVirtualNames();

		return (m_name != null) ? m_name.m_objs[parser.getLegacyNewIndex()]
				: null;
	}

}
