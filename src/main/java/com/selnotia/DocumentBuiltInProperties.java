/*
 * Declares getter and setter pairs for a document's descriptive properties: free-text fields such
 * as author, title and subject, integer counts, and three dates.
 */
package com.selnotia;

import java.util.Date;

/**
 * Every member is a plain accessor pair, so an implementation is a property holder with no
 * required behaviour beyond storing and returning each value.
 */
public interface DocumentBuiltInProperties {

	public String getApplicationName();

	public void setApplicationName(String appName);

	public String getAuthor();

	public void setAuthor(String author);

	public String getTitle();

	public void setTitle(String title);

	public String getComments();

	public void setComments(String comments);

	public String getCompany();

	public void setCompany(String company);

	public String getCategory();

	public void setCategory(String category);

	public String getKeywords();

	public void setKeywords(String keywords);

	public String getLastAuthor();

	public void setLastAuthor(String lastAuthor);

	public String getManager();

	public void setManager(String manager);

	public String getSubject();

	public void setSubject(String subject);

	public String getTemplate();

	public void setTemplate(String template);

	/**
	 * The count properties are ints, so an implementation cannot hold a value above
	 * Integer.MAX_VALUE.
	 */
	public int getByteCount();

	public void setByteCount(int byteCount);

	public int getCharCount();

	public void setCharCount(int charCount);

	public int getHiddenCount();

	public void setHiddenCount(int hiddenCount);

	public int getLineCount();

	public void setLineCount(int lineCount);

	public int getWordCount();

	public void setWordCount(int wordCount);

	/**
	 * Dates are passed as java.util.Date objects.
	 */
	public Date getCreationDate();

	public void setCreationDate(Date date);

	public Date getLastPrinted();

	public void setLastPrinted(Date date);

	public Date getLastSaveDate();

	public void setLastSaveDate(Date date);
}
