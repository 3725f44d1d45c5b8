/*
 * Holds one entry per formula operator with its symbol, token type, precedence and kind flags,
 * linked into a static list filled when the class loads. getOp searches that list by token type
 * and returns null for an unknown type. unparse rewrites the unparser's buffer stack with the
 * symbol.
 */
package formula;

import sheet.core.MutableText;

public class OperatorToken extends FormulaTokens{

    public short m_eOpToken;

    private OperatorToken(String txt, short tokenType, int prec){
        symbol = txt.toCharArray();
        m_eOpToken = tokenType;
        this.precedence = (byte)prec;
        nextOp = operatorList;
        OperatorToken.operatorList = this;
    }

    public static OperatorToken getOp(short token_type){
        OperatorToken op = operatorList;
        while(op.m_eOpToken != token_type && (op = op.nextOp) != null);
        return op;
    }

    public int getOperandCount(){
        return !unary && !postfix ? 2 : 1;
    }

    public static void unparse(short opToken, FormulaUnparser fu){
        OperatorToken op = getOp(opToken);
        // Type 16, the comma entry, prints the unparser's list separator instead.
        char[] str = opToken != 16 ? op.symbol : fu.m_listSepAsArray;
        int slen = str.length;
        MutableText txt = fu.m_bufs[fu.m_iBuf];
        // A postfix symbol is appended to its operand. Prefix forms insert the symbol in front,
        // and binary ones then merge into the buffer below: B1 on top of A1 with - gives A1-B1 and
        // pops one slot.
        if (op.postfix)
            txt.append(str, 0, slen);
        else{
            txt.insert(str, 0, 0, slen);
            if (!op.unary)
                fu.m_bufs[--fu.m_iBuf].append(txt);
        }
    }

    char[] symbol;
    OperatorToken nextOp;
    byte precedence;
    boolean unary;
    boolean postfix;
    boolean refOperator;
    static OperatorToken operatorList;

    static{
        (new OperatorToken(":", (short)17, 0)).refOperator = true;
        (new OperatorToken(" ", (short)15, 1)).refOperator = true;
        (new OperatorToken(",", (short)16, 2)).refOperator = true;
        (new OperatorToken("%", (short)20, 4)).postfix = true;
        (new OperatorToken("-", (short)19, 3)).unary = true;
        (new OperatorToken("+", (short)18, 3)).unary = true;
        new OperatorToken(">", (short)0xd, 9);
        new OperatorToken("<", (short)0x9, 9);
        new OperatorToken("<>", (short)0xe, 9);
        new OperatorToken(">=", (short)0xc, 9);
        new OperatorToken("=", (short)0xb, 9);
        new OperatorToken("<=", (short)0xa, 9);
        new OperatorToken("&", (short)0x8, 8);
        new OperatorToken("^", (short)0x7, 5);
        new OperatorToken("/", (short)0x6, 6);
        new OperatorToken("*", (short)0x5, 6);
        new OperatorToken("-", (short)0x4, 7);
        new OperatorToken("+", (short)0x3, 7);
    }
}
