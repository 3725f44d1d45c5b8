package app.sheet;

/**
* This interface is implemented by a class capable of handling hyperlinks.
**/
public interface HyperlinkInfo
	{
	/**
	* Return the type of the link.
	* 
	* @return the type code
	**/
	int getType();

	/**
	* Return the target string of the link.
	*
	* @return the hyperlink text
	**/
	String getLinkString();

	/**
	* Return the tooltip string of the link.
	* 
	* @return the tooltip
	**/
	String getToolTipString();

	/**
	* Return the anchor range of the link.
	* 
	* @return the text representation of the range of cells anchored to
	**/
	String getRange();
	}
