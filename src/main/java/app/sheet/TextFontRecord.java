/*
 * Collects the text-box format of a shape in font, alignment, placement and protection parts, with
 * the fonts registered in the owning sheet's book. get fills the parts from a shape. put and add
 * write them back into a shape, and put can restrict the font change to a character range. Each of
 * these methods handles the text-box parts only when the shape has a client text box, and ends by
 * calling the superclass.
 */
package app.sheet;

import app.drawing.ShapeFormat;
import app.drawing.DrawingGroup;
import app.drawing.ShapeImpl;
import app.richtext.CellFont;
import app.richtext.ExcelPalette;
import app.richtext.Font;
import app.richtext.FontRuns;

import sheet.core.CopyContext;
import sheet.core.ResettableCopyable;
import sheet.core.SharedContext;
import sheet.core.SheetException;
import sheet.core.ValueComparable;

public class TextFontRecord extends ShapeFormat implements TextObjectFormat
	{
	Sheet sheet;

	protected TextFontRecord(Sheet s, DrawingGroup group)
		{
		super(group);
		this.sheet = s;
		}

	/**
	 * These initializers run before the constructor body assigns sheet. getGroup and getPalette
	 * would therefore fail with a null pointer if called while these parts are built.
	 */
	DrawingObjectPlacement placement = new DrawingObjectPlacement(this);
	CellProtection2 protectionInfo = new CellProtection2(this, true);
	CellFont fontInfo = new CellFont(this);
    CellAlignment alignInfo = new CellAlignment(this);

	public SharedContext getGroup()
		{
		return this.sheet.m_book.getGroup();
		}

	public ExcelPalette getPalette()
		{
		return this.sheet.m_book.getPalette();
		}

	@Override
    protected void sharedCopy(ValueComparable source_, CopyContext cc) 
		{
		// This record does not support shared copying. Both copy hooks throw.
		throw new UnsupportedOperationException();
		}

	@Override
    protected ResettableCopyable sharedNewInstance(CopyContext cc)
		{
		throw new UnsupportedOperationException();
		}

    public CellAlignmentProps align()
		{
		return this.alignInfo;
		}

	public CellFont font()
		{
		return this.fontInfo;
		}

	public PlacementProperties properties()
		{
		return this.placement;
		}

	public CellProtection protection()
		{
		return this.protectionInfo;
		}

	@Override
    public void get(ShapeImpl shape)
		{
		if (shape.hasClientTextbox())
			{
			TextObject ct = shape.m_ct;

			// Only when the font part is used and defined is each run's font copied, changed by
			// the font settings and replaced by the book's registered font. The runs are then
			// tidied with cleanup.
			if (fontInfo.isUsed() && fontInfo.isDefined())
				{
                FontRuns runs = ct.text.getRuns();
				int nFonts = runs.getNumFonts();
				for (int i = 0; i < nFonts; i++)
					{
					Font f = new Font(getGroup());
                    f.copy(runs.getFont(i));
                    fontInfo.get(f);
					runs.setFont(i, sheet.m_book.newFont(f));
					}
				runs.cleanup();
				}

            this.alignInfo.get(ct.text.getStyle());
            ct.getReadingOrder(shape);
			}

		this.placement.get(shape);
		this.protectionInfo.get(shape);

		super.get(shape);
		}

	@Override
    public void put(ShapeImpl shape) throws SheetException
		{
		// Passes -1 for both values so that the font settings apply to the whole text.
		put(shape, -1, -1);
		}

	@Override
    public void add(ShapeImpl shape) throws SheetException
		{
		if (shape.hasClientTextbox())
			{
			TextObject ct = shape.m_ct;
            this.fontInfo.add(null, ct.text.getRuns());
            ct.setReadingOrder(shape);
            this.alignInfo.add(ct.text.getStyle());
			}

		this.placement.add(shape);
        this.protectionInfo.add(shape);

		super.add(shape);
		}

	public void put(ShapeImpl shape, int index, int len) 
		throws SheetException
		{
		if (shape.hasClientTextbox())
			{
			TextObject ct = shape.m_ct;

            setFontRange(ct.text.getRuns(), index, len);
            ct.setReadingOrder(shape);
            this.alignInfo.set(ct.text.getStyle());
            }

		this.placement.put(shape);
        this.protectionInfo.put(shape);
        super.put(shape);
		}

    private void setFontRange(FontRuns runs, int index, int len)
	    {
	    // Any negative index, or len below index, applies the font to all runs. For example, index
	    // 2 with len 1 takes the whole-text path.
	    if (index <= -1 || len < index)
		    fontInfo.set(null, runs);
	    else
		    fontInfo.set(null, runs, index, len);	
	    }

	}
