/*
 * Gathers the links of a sheet that meet a range, built through two static factories that return
 * null when nothing matches. getSingleCellLinks also records, at the same index, the cell that
 * each one-cell link sits on. moveLinkWithCell relies on that pairing to move a link along with
 * its cell.
 */
package app.hyperlink;

import app.sheet.CellArea;
import app.sheet.CellRange2;
import app.sheet.SheetCell;
import app.sheet.Sheet;

import sheet.core.CopyableBase;
import sheet.core.ObjectArray2;

public class HyperlinkCollection extends CopyableBase
{	
	private ObjectArray2 hyperlinks = new ObjectArray2( Hyperlink.class ) ;
	
	/**
	 * Parallel to hyperlinks and filled only by getSingleCellLinks; it stays null in collections
	 * from getHyperlinks, so moveLinkWithCell needs a collection from getSingleCellLinks.
	 */
	private ObjectArray2 cells ;


	HyperlinkCollection()
	{
	}


	public Hyperlink getHyperlink( int n )
	{
		return (Hyperlink)hyperlinks.getObject( n ) ;
	}


	public int getHyperlinkCount()
	{
		return hyperlinks.getSize() ;
	}


	void addHyperlink( Hyperlink hyperlink )
	{
		hyperlinks.add( hyperlink ) ;
	}


	/**
	 * Keeps the link's size while moving its top-left corner. For example, bounds over rows 1 to 2
	 * and columns 1 to 2, moved to row 5, col 5, become rows 5 to 6 and columns 5 to 6.
	 */
	public void moveLinkWithCell( SheetCell cell, int toRow, int toCol)
	{
		
		if(cell != null)
		{ 
			int n = cells.find(cell);
			if(n != -1)
			{
				// have to move the hyperlink
				Hyperlink oldLink = getHyperlink(n);			
				CellRange2 bounds = new CellRange2(oldLink.getBounds());
				int rowRange = bounds.getNrRows();
				int colRange = bounds.getNrCols();
				bounds.setRow1(toRow);
				bounds.setCol1(toCol);
				bounds.setRow2(toRow + rowRange -1);
				bounds.setCol2(toCol + colRange -1);

				oldLink.relocate( bounds );
			}
		}
	}

	public static HyperlinkCollection getSingleCellLinks( Sheet sheet, CellRange2 range )
	{
		HyperlinkCollection hyperlinkCollection = null ;

		int n = sheet.getHyperlinkCount();
		for ( int i=0; i<n; i++)
		{
			Hyperlink hyperlink = sheet.getHyperlink(i) ;
			CellArea hyperlinkRange = hyperlink.getBounds() ;
			// Takes only one-cell links whose cell object exists.
			if (range.intersects(hyperlinkRange) && hyperlinkRange.getNrRows() == 1 && hyperlinkRange.getNrCols()==1)
			{
				SheetCell cell = sheet.getCell(hyperlinkRange.getRow1(),hyperlinkRange.getCol1());
				if(cell != null)
				{
					if ( hyperlinkCollection == null )
					{
						hyperlinkCollection = new HyperlinkCollection() ;
						hyperlinkCollection.cells = new ObjectArray2(SheetCell.class);
					}
					hyperlinkCollection.cells.add(cell);
					hyperlinkCollection.addHyperlink( hyperlink) ;
				}
			}
		}
		
		return hyperlinkCollection ;
	}


	public static HyperlinkCollection getHyperlinks( Sheet sheet, int row1, int col1, int row2, int col2 )
	{
		HyperlinkCollection hyperlinkCollection = null ;

		int n = sheet.getHyperlinkCount() ;
		for ( int i=0; i<n; i++ )
		{
			Hyperlink hyperlink = sheet.getHyperlink( i ) ;
			if ( hyperlink.intersects( row1, col1, row2, col2 ) )
			{
				if ( hyperlinkCollection == null )
					hyperlinkCollection = new HyperlinkCollection() ;

				hyperlinkCollection.addHyperlink( hyperlink ) ;
			}
		}
		
		return hyperlinkCollection ;
	}
}
