/*
 * Formula token for a shared named reference: it evaluates to #N/A, unparses as '@' with an
 * optional grouping prefix and the name, and writes the reference's legacy index. Equality
 * compares the referenced NamedRef by identity, hashing adds its hash code, and cloning takes a
 * new reference from cloneSharedVRef.
 */
package formula;

import app.sheet.CopyOptions;

import sheet.core.CellValue;
import sheet.core.CollationKey;
import sheet.core.CollationWeightTable;
import sheet.core.MutableText;

/** Token for a shared defined name reference. */
public class SharedNameRefToken extends Token {

public NamedRef m_vref;

public SharedNameRefToken(NamedRef vref, short a, int b) {
	super(a,b);
	m_vref = vref;
}

@Override
public Token clone(CopyOptions opts) {
	return new SharedNameRefToken(m_vref.cloneSharedVRef(opts), m_eToken, getAttributes());
}

@Override
public boolean needsCopyWithinGroup(CopyOptions opts) {
	// Copies within a group only when options are given and the base class does not already call
	// for a copy.
	return opts != null && !super.needsCopyWithinGroup(opts);
}

@Override
public boolean equals(Token t) {
	if (!super.equals(t))
		return false;
	SharedNameRefToken xroot = (SharedNameRefToken)t;
	return (m_vref == xroot.m_vref);
}

/** Invoked when this token is executed.
	*	@param eval the FormulaEvaluator context. */
@Override
public void evaluate(FormulaEvaluator eval) {
	eval.m_calcToken = m_next;
	// Each evaluation pushes #N/A, since the name yields no value here.
	eval.getPreIncVal().setError(CellValue.ERROR_NA);
}

@Override
public void hashCode(FormulaRef fref) {
	super.hashCode(fref);
	fref.addHash(m_vref.hashCode());
}

@Override
public int getFormulaFlags() {
	return 65536; }

@Override
public int getWriteFlags() {
	return 6192;
}

@Override
public int getWriteDeleteFlags() {
	return 6192;
}

@Override
public void setUsed() {
	m_vref.setUsed(); }

/** Unparse the name reference into the next buffer of the unparser.
	*	@param unparser general utilities for the unparser	*/
@Override
public void unparse(FormulaUnparser unparser) {
	MutableText sb = unparser.m_bufs[++unparser.m_iBuf];
	boolean bValue = (unparser.m_flags & 0x80000) != 0;
	// A missing reference, or value mode (flag 0x80000) with no name, prints an error token
	// instead of the name.
	if (m_vref == null || (bValue && m_vref.m_name==null)) {
		sb.append(Operand.getValueErrorToken((short) 4, unparser.m_calcEngine.m_group, unparser.m_bli.m_lcidUI));
		return;
	}

	sb.append('@');
	unparser.m_calcEngine.checkSharedVirtualNames();
	if (m_vref.m_grouping != null) {
		unparser.m_calcEngine.checkSharedGroupings();
		CollationKey stName = m_vref.m_grouping.m_stName;
		CollationWeightTable cwt = CollationWeightTable.getWeightTable(unparser.m_calcEngine.m_group
			, unparser.m_bli.m_lcidFormat);
		// Quotes the grouping name if its first weight is not a valid start character or any later
		// weight is not a valid name character; the loop stops at the first invalid one.
		boolean quoted = !unparser.m_calcEngine.isValidNameFirstChar(cwt, stName.m_weights[0]);
		for (int i=1; i<stName.m_weights.length && !quoted; ++i)
			quoted = !unparser.m_calcEngine.isValidNameChar(cwt, stName.m_weights[i]);
		if (quoted)
			sb.append('\'');
		sb.append(stName);
		if (quoted)
			sb.append('\'');
		sb.append('!');
	}
	if (m_vref.m_name == null)
		sb.append(Operand.getValueErrorToken((short) 4, unparser.m_calcEngine.m_group, unparser.m_bli.m_lcidUI));
	else
		sb.append(m_vref.m_name.m_stName);
}

@Override
public void write(RecordBuffer rb) {
	// Without a reference, -1 is written as the index.
	if (m_vref == null) {
		rb.putIndexToken(m_eToken);
		rb.putShort(-1);
		return;
	}

	rb.putIndexToken(m_eToken);
	rb.putShort(m_vref.getLegacyNewIndex());
}

}
