/*
 * Reads a DrawingML shape element and applies its name, fill, line and text body to a ShapeImpl.
 * ParseTextBox is the entry point: it sets the sheet and book fields from the shape's drawing
 * client, then looks up the children xdr:nvSpPr, xdr:spPr and xdr:txBody and passes each one found
 * to its parser. Colors are read by readSolidFill through a DrawingColorReader tied to the part
 * writer given at construction. The sheet and book fields are rewritten on each call, so they
 * always reflect the shape parsed last.
 */
package app.sheet;

import app.drawing.ShapeImpl;

import app.richtext.RichText2;

import ooxml.opc.DomUtil;

import color.DrawingColorReader;

import org.w3c.dom.Element;

public
class	ThemeColorReader
	{
	SheetPartWriter director;
	Sheet sheet;
	Workbook book;
	
	public
	ThemeColorReader
		(SheetPartWriter partWriter)
		{
		director	=
			partWriter;	
		}

	public
	void ParseTextBox
		(
		ShapeImpl shape, Element super_excel_nonVisualShapePropertiesArray
		)
		{
			
			// Must run before parseTextBody, which hands the book field to TextBodyParser.
			sheet	=	Sheet.fromDrawingClient(shape.m_dg.getClient());
			book		=	(Workbook) sheet.getBook ();

			// Each child is looked up on the element passed in, and a missing child is skipped
			// rather than treated as an error.
			Element super_excel_nonVisualShapeProperties	= DomUtil.getChildNodeByTagName	(super_excel_nonVisualShapePropertiesArray,"xdr:nvSpPr");
			if (null != super_excel_nonVisualShapeProperties)
				{
					parseNonVisualProperties(shape, super_excel_nonVisualShapeProperties);
				}
			
			Element super_excel_spPrArray = DomUtil.getChildNodeByTagName(super_excel_nonVisualShapePropertiesArray,"xdr:spPr");//shape property
			if (null != super_excel_spPrArray)
				{
					parseFill(shape, super_excel_spPrArray);
				}
		
			//text body
			Element super_excel_pArray = DomUtil.getChildNodeByTagName(super_excel_nonVisualShapePropertiesArray,"xdr:txBody");//text body
			if (null != super_excel_pArray) 
			{
				parseTextBody	(shape,	super_excel_pArray);
			}
			Element super_excel_style = DomUtil.getChildNodeByTagName(super_excel_nonVisualShapePropertiesArray, "xdr:style");//style
			if (null == super_excel_style) 
			{
				return;
			}
		}

	private
	void
		parseFill
			(ShapeImpl shape, Element super_excel_spPrChild)
	{
		Element super_excel_ln;
		Element super_excel_fillArray = DomUtil.getChildNodeByTagName(super_excel_spPrChild, "a:gradFill");//渐变填充
		if (null != super_excel_fillArray) 
		{
			parseGradientFill(shape, super_excel_fillArray);
		}
		// Since solidFill is looked up last, a solid fill color is applied after the other fill
		// and line branches.
		super_excel_ln = DomUtil.getChildNodeByTagName(super_excel_spPrChild, "a:ln");
		if (null != super_excel_ln)
		{
			parseLine(shape, super_excel_ln);
		}
		super_excel_fillArray = DomUtil.getChildNodeByTagName(super_excel_spPrChild, "a:noFill");//无填充
		if (super_excel_fillArray != null) 
		{
		}
		super_excel_fillArray = DomUtil.getChildNodeByTagName(super_excel_spPrChild, "a:pattFill");//图案填充
		if (super_excel_fillArray != null)
		{
			parsePatternFill(shape, super_excel_fillArray);
		}
		super_excel_fillArray	=	DomUtil.getChildNodeByTagName	(super_excel_spPrChild, "a:solidFill" );
			//纯色填充
		if	(null	!=	super_excel_fillArray)
			{
			shape.setFillColor(readSolidFill (super_excel_fillArray));
			}
	}

	private	static
	void
		parseNonVisualProperties
			(ShapeImpl shape,Element super_excel_spPrChild)
		{
		//non-visual shape properties
			Element super_excel_spPrChild_childArray =
				DomUtil.getChildNodeByTagName (super_excel_spPrChild,"xdr:cNvPr");
			// A name is set only when cNvPr exists and has a name attribute; otherwise the shape
			// keeps its current name.
			if	(
					null != super_excel_spPrChild_childArray
						&&
					DomUtil.hasAttribute
						(	super_excel_spPrChild_childArray,
							"name"
							)
				)
				{
					shape.setName
					(	DomUtil.getAttribute
							(	super_excel_spPrChild_childArray,
								"name"
								)
							);
				}
		}

	public
	int
		readSolidFill(Element c)
			{
			// Builds a new DrawingColorReader on each call from the part writer's xlsx director
			// and returns the color as an int.
			return
				((new DrawingColorReader
						(director.getXlsxDirector ()))
							.readColor(c));
			}

	private
	void
		parseLine(ShapeImpl shape,Element super_excel_spPrChild)
			{
			if	(DomUtil.hasAttribute (super_excel_spPrChild,"w"))
				{
				// The w attribute is in EMUs, 12700 to a point, so w="25400" gives width 2 and
				// w="19050" gives 1.5, which rounds to 2.
				shape.setLineWidth
					(	(int)	Math.round
									(	DomUtil.getAttributeAsInt
										(	super_excel_spPrChild,
											"w"
											)
										/ 12700d
										)
								);
				}
			Element fillArray = DomUtil.getChildNodeByTagName(super_excel_spPrChild, "a:solidFill");
			if (fillArray != null) 
			{
				// The line color uses the same solid-fill reader as the shape fill.
				shape.setLineColor(readSolidFill(fillArray));
			}
			
			fillArray = DomUtil.getChildNodeByTagName(super_excel_spPrChild, "a:prstDash");
			if (fillArray != null) 
			{
			}
		}

	private
	void
		parsePatternFill(ShapeImpl shape,Element super_excel_pattFill)
			{
				//pattFill
			}

	private
	void
		parseGradientFill(ShapeImpl shape,Element super_excel_gradFill)
			{
			}

	private
	void
		parseTextBody(ShapeImpl shape,Element super_excel_textBodyPr)
			{
			// Rich text is parsed straight into the shape's existing multi-font text object, using
			// the book set by ParseTextBox and this reader.
			RichText2	fr	=
				shape.m_ct.getMFText();
			(new TextBodyParser(book, this))
					.ParseRichText(fr, super_excel_textBodyPr);
			}

	} // ThemeColorReader
