package app.richtext;

/**
 * Character format of text: the font properties of FontProperties, with its property ids and underline
 * values, under the name that text and chart formats use.
 */
public interface CharFormat extends FontProperties
{
}
