package com.selnotia.ss;

/**
 * The value a formula token is bound to (the object a name or field of the formula stands for),
 * as handed out by the token.
 */
public interface CalcFieldValue
{
}
