/*
 * Presents one Printable and one PageFormat as a Pageable, returning the same pair for every page
 * index.
 */
package com.selnotia;

import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;

class PrintablePageable implements Pageable
{
    private Printable printable;
    private PageFormat pageFormat;
    PrintablePageable(PageFormat pageFormat, Printable printable)
    {
        this.printable = printable;
        this.pageFormat = pageFormat;
    }

	public int getNumberOfPages()
    {
        // -1 is Pageable.UNKNOWN_NUMBER_OF_PAGES, so printing asks the Printable for page after
        // page until it reports no such page.
        return -1;
    }

	public PageFormat getPageFormat(int i)
    {
    	return pageFormat;
    }

	public Printable getPrintable(int i) throws IndexOutOfBoundsException
    {
        return printable;
    }
   
    
}
