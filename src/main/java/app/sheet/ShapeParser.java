/*
 * Reads shape elements with v: and x: child nodes into comment shapes on a sheet. ParseShapeType
 * records a shape type id in the part writer's map. ParseShape adds a comment autoshape to the
 * sheet's drawing, then applies in turn the visibility from the node's style, the ClientData
 * anchor, row and column, and the text box style. parseStyle turns a "name:value;..." attribute
 * into the Hashtable those steps read, and parseAnchor turns the eight-part anchor into cell
 * indices plus offsets scaled by convertShapeOffsetsFromEmus.
 */
package app.sheet;

import ooxml.opc.DomUtil;
import app.drawing.CommentShape;
import app.richtext.IntRect;
import app.richtext.LongRect;
import sheet.core.EncryptionException;
import sheet.core.ModelException;

import java.util.Hashtable;

import org.w3c.dom.Element;

public class ShapeParser
{

    public void ParseShapeType( Element curSSShapeNode, Sheet sheet, SheetPartWriter partWriter ) throws EncryptionException
    {
        // Every id is stored with the same fixed value.
        String id = DomUtil.getAttribute( curSSShapeNode, "id" );

        sheet.getDrawingImpl();

        // add the shapetype to the map for this sheet
        partWriter.shapeTypeMap.put( id, "202" );
    }
    
    public void ParseShape( Element curSSShapeNode, Sheet sheet ) throws EncryptionException, ModelException
    {
        // Created with a new DrawingAnchor; parseAnchor later fetches the shape's client anchor,
        // fills it in and sets it back.
        CommentShape shape = (CommentShape) sheet.getDrawingImpl().addAutoShape( (short) 4, new DrawingAnchor() );

        addAutoShape( shape, curSSShapeNode );

        parseUnusedShapeData( shape, curSSShapeNode );
        
        parseClientData( shape, curSSShapeNode );

        parseTextBox( shape, curSSShapeNode );
    }

    /**
     * Parse the TextBox node in a shape node to get the parameters
     */
    private void parseTextBox( CommentShape shape, Element curSSShapeNode )
    {
        // A shape without a v:textbox child keeps its current text settings.
        Element textBox = DomUtil.getChildNodeByTagName( curSSShapeNode, "v:textbox" );
        if( textBox == null )
        {
            return;
        }
        Hashtable textBoxStyleTable = parseStyle( DomUtil.getAttribute( textBox, "style" ) );
    
        parseTextFlow( shape, textBoxStyleTable );
    }

    /**
     * Read the text flow from the text box style
     */
    private void parseTextFlow( CommentShape shape, Hashtable textBoxStyleTable )
    {
        String textFlow = (String) textBoxStyleTable.get( "mso-layout-flow-alt" );
        String layoutFlow = (String) textBoxStyleTable.get( "layout-flow" );

        if( textFlow == null && layoutFlow != null && layoutFlow.equalsIgnoreCase( "vertical" ) )
        {
        }
    }

    /**
     * Parse the ClientData node: anchor, row and column of the shape
     */
    private void parseClientData( CommentShape shape, Element curSSShapeNode )
    {
        Element clientDataNode = DomUtil.getChildNodeByTagName( curSSShapeNode, "x:ClientData" );
        // Without x:ClientData, the anchor, row and column stay as created.
        if( clientDataNode == null )
            return;

        // whether the shape moves/resizes with its cells is not applied
        DomUtil.getChildNodeByTagName( clientDataNode, "x:MoveWithCells" );
        DomUtil.getChildNodeByTagName( clientDataNode, "x:SizeWithCells" );
        
        {
            // anchor position of the shape
            Element shapeOffset = DomUtil.getChildNodeByTagName( clientDataNode, "x:Anchor" );
            // parseAnchor catches its own parse errors, so a bad anchor does not stop the row and
            // column below from being read.
            parseAnchor( shape, shapeOffset );
        }

        // Obtain row and column of containing cell. 
        Element f = DomUtil.getChildNodeByTagName( clientDataNode, "x:Row" );
        int r = 0;
        if( f != null )
        {
            // A non-numeric x:Row or x:Column throws NumberFormatException out of ParseShape;
            // parsed values are narrowed to short.
            r = Integer.parseInt( DomUtil.getValue( f ) );
            shape.setRow((short)r);
        }
        f = DomUtil.getChildNodeByTagName( clientDataNode, "x:Column" );
        int c = 0;
        if( f != null )
        {
            c = Integer.parseInt( DomUtil.getValue( f ) );
            shape.setCol((short)c);
        }

        double err1 = ( (double) c + 1.5);
        double err2 = ( (double) c + 4.0);
        double err3 = ( (double) r + 0.5);
        double err4 = ( (double) r + 5.0);

        DomUtil.getChildNodeByTagName( clientDataNode, "x:TextHAlign" );
        DomUtil.getChildNodeByTagName( clientDataNode, "x:TextVAlign" );
    }

    /**
     * Each offset becomes a fraction of its anchor cell: the cell size is scaled by 96/1440,
     * horizontal offsets by 1024 per cell width and vertical ones by 256 per cell height. For
     * example, cellRect.left = 1440 gives f = 96, so a left offset of 48 becomes 48 * 1024 / 96 =
     * 512; cellRect.top = 300 gives 20, so a top offset of 10 becomes 128. A size of zero yields
     * 0, which avoids dividing by zero.
     */
    public void convertShapeOffsetsFromEmus(DrawingAnchor anchor, LongRect cellRect, IntRect emuOffsets)
    {

        double cellWidth;
        double cellHeight;
        double f;
        
        f = cellRect.left / 1440.0 * 96;
        if(cellRect.left == 0)
            anchor.m_nC1 = (short) 0;
        else
            anchor.m_nC1 = (short)(emuOffsets.left * 1024.0 / (int)f);

        cellWidth = cellRect.right / 1440.0 * 96;
        if(cellRect.right == 0)
            anchor.m_nC2 = (short) 0;
        else
            anchor.m_nC2 = (short)(emuOffsets.right * 1024.0 / (int)cellWidth);

        f = cellRect.top / 1440.0 * 96;
        if( cellRect.top == 0)
            anchor.m_nR1 = (short) 0;
        else
            anchor.m_nR1 = (short)(emuOffsets.top * 256.0 / f);

        cellHeight = cellRect.bottom / 1440.0 * 96;
        if(cellRect.bottom == 0)
            anchor.m_nR2 = (short) 0;
        else
            anchor.m_nR2 = (short)((long)(emuOffsets.bottom * 256.0) / cellHeight);
        
    }
    
    /**
     * Parse the x:Anchor value into the shape's client anchor and offsets
     */
    private void parseAnchor( CommentShape shape, Element shapeOffset )
    {
        String[] strArray = null;
        try
        {
            String value = DomUtil.getValue( shapeOffset ).trim();
            // The value holds eight comma-separated numbers: column, column offset, row and row
            // offset of the top-left corner, then the same four for the bottom-right. For example,
            // "1, 15, 0, 2, 3, 15, 4, 16" spans row 0, column 1 to row 4, column 3.
            strArray = value.split(",");

            DrawingAnchor anchor = (DrawingAnchor) shape.getClientAnchor();

            int r1 = Integer.parseInt( strArray[2].trim() );
            int c1 = Integer.parseInt( strArray[0].trim() );
            int r2 = Integer.parseInt( strArray[6].trim() );
            int c2 = Integer.parseInt( strArray[4].trim() );

            anchor.setRow1(r1);
            anchor.setCol1(c1);
            anchor.setRow2(r2);
            anchor.setCol2(c2);
            
            IntRect emuOffsets = new IntRect();

            // top and left offsets
            short top = (short)Integer.parseInt( strArray[3].trim() );
            short left = (short)Integer.parseInt( strArray[1].trim() );
            // bottom and right offsets
            short bottom = (short)Integer.parseInt( strArray[7].trim() );
            short right = (short)Integer.parseInt( strArray[5].trim() );

            emuOffsets.set( left, top, right, bottom);

            // sizes of the anchor cells
            LongRect cellRect = new LongRect();
            ((ShapeDrawing)shape.m_dg).getRCSize( anchor, cellRect );
            convertShapeOffsetsFromEmus(anchor, cellRect, emuOffsets);
            shape.setClientAnchor( anchor );
        } catch ( Exception e )
        {
            // Fewer than eight parts, or a part that is not a number, prints the stack trace and
            // skips setClientAnchor.
            e.printStackTrace();
        }
        
    }

    /**
     * Shape data that is not used
     */
    private void parseUnusedShapeData( CommentShape shape, Element curSSShapeNode )
    {
    }

    /**
     * Apply the style of the shape node to the shape
     */
    private void addAutoShape( CommentShape shape, Element curSSShapeNode )
    {
        // A missing style yields an empty table, which leaves visibility unchanged.
        String style = DomUtil.getAttribute( curSSShapeNode, "style" );

        Hashtable table = parseStyle( style );

        parseVisibility( shape, table );
    }

    private void parseVisibility( CommentShape shape, Hashtable table )
    {
        // obtain the desired shape visibility
        String visibility = (String) table.get("visibility");
        if( visibility != null )
        {
            // Only "visible", in any letter case, sets the flag to true; any other value, such as
            // "hidden", sets it to false, and a missing entry leaves it unchanged.
            boolean bUnhideByUser = visibility.equalsIgnoreCase("visible");
            shape.visibility = bUnhideByUser;
        }
    }

    /**
     * Split a style string into name/value pairs.
     */
    private Hashtable parseStyle(String shapestyle)
    {
        // Each item is split at its first colon, so "a:b:c" maps a to "b:c". Items without a colon
        // are dropped, a repeated name keeps its last value, and null gives an empty table. For
        // example, "visibility:hidden; width:108pt" maps visibility to hidden and width to 108pt.
        Hashtable table = new Hashtable();
        String[] strArray = null;
        String item;
        int x;
        int y;
        if(shapestyle != null)
        {
            strArray = shapestyle.split( ";" );
            
            for(int i = 0; i < strArray.length; i++)
            {
                item = strArray[i];
                x = item.indexOf(':');
                if(x >= 0)
                {
                    y = x + 1;
                    table.put(item.substring(0, x).trim(), item.substring(y).trim());
                }
            }
        }
        return table;
    }
}
