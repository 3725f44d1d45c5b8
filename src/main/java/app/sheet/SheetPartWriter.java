/*
 * Moves the drawing-related parts of a spreadsheet package between the package and the in-memory
 * sheet: cell comments, VML drawings, DrawingML drawings with pictures, charts and shapes, and
 * table parts. The Parse methods read parts from a Package and add shapes, comment text and tables
 * to the sheet of the BookEngine they are given. The Serialize methods build each part's XML by
 * string concatenation and write it into parts created in a Package. The public entry points set
 * the shared bookEngine and packageWriter fields that the private helpers use, and a
 * Generate...Name call must come before a serialize call, because the serializers look up the
 * current part name by the latest counter value. During drawing serialization, drawingRelations,
 * chartWriters, chartRels and shapeImages collect entries that are written out and then cleared at
 * the end of the call.
 */
package app.sheet;

import app.drawing.CommentShape;
import app.drawing.PictureImpl;
import app.drawing.ShapeImpl;
import app.filter.ComboBoxFilterHandler;
import app.image.ImageConverter;
import app.richtext.Font;
import app.richtext.FontRun;
import app.richtext.FontRuns;
import app.richtext.IntRect;
import app.richtext.IntSize;
import app.richtext.Point3;
import app.richtext.RichText2;

import ooxml.opc.DomUtil;
import ooxml.opc.Package;
import ooxml.opc.Relation;
import ooxml.opc.RelationSet;

import sheet.core.EncryptionException;
import sheet.core.MutableText;
import sheet.core.RangeParser;
import sheet.core.SharedContext;
import sheet.core.SheetException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Keeps counters, name maps and relation sets across calls, so one instance carries state from one
 * sheet's drawing to the next; the fields without a private modifier can be reached by other
 * classes in the package, such as the parsers and serializers that receive this writer.
 */
public class SheetPartWriter {
	 
	 /**
	  * Scratch cell offsets for the anchor being parsed, filled by readFromAnchor and readToAnchor
	  * and read by the code that creates shapes; each anchor parse resets it before use.
	  */
	 private IntRect anchorOffset = new IntRect();
	 /**
	  * Scratch anchor shared by parseAnchor, parseChartAnchor and loadPicture; parseAnchor must
	  * fill it before loadPicture reads it, so calling the helpers in another order would leave a
	  * picture with the previous anchor's cells.
	  */
	 private DrawingAnchor drawingAnchor = new DrawingAnchor(); 
	 /**
	  * Set by every public Parse method and by the drawing serializers; the private parse helpers
	  * call bookEngine.sheetImpl() and fail if no entry point has set it yet.
	  */
	 private BookEngine bookEngine;

	 RelationSet extraRelations;
	 /**
	  * Relations of the drawing part being written, keyed by relation id; writeChartParts and
	  * writeImageParts resolve their ids here, and writeDrawingRels writes and then clears them.
	  */
	 RelationSet drawingRelations;
	 /**
	  * Target package for the write methods; GeneratePicturesName registers content types on it,
	  * so a Serialize call must have set it first.
	  */
	 Package   packageWriter;
	 String drawingPartName;
	 int drawingIndex, shapeIndex;
	 /**
	  * Keys are String.valueOf(drawingIndex), so the entry for the current drawingIndex names the
	  * drawing part that SerializeDrawings and writeDrawingRels write.
	  */
	 Hashtable drawingPartNames = new Hashtable(); // drawingIndex, drawingPartName
	 String    drawingsPath;
	 int       vmlIndex;
	 /**
	  * Same key scheme as drawingPartNames: the string form of vmlIndex maps to the generated VML
	  * part name.
	  */
	 private   Hashtable vmlPartNames = new Hashtable();
	 int       imageIndex;
	 /**
	  * The string form of imageIndex maps to the generated media part name.
	  */
	 private   Hashtable imagePartNames = new Hashtable();
	 /**
	  * Image file names, such as "image3.png", that GeneratePicturesName treats as taken when it
	  * picks a new index.
	  */
	 ArrayList pictureFileNames = new ArrayList();
	 String    tablesPath;
	 int       tableIndex;
	 private   Hashtable tablePartNames = new Hashtable();
	 Hashtable shapeImages = new Hashtable(); // relation id, picture
	 Hashtable chartWriters = new Hashtable(); // relation id, chart StringWriter
	 /**
	  * Chart relation id mapped to a list: item 0 holds the chart's own rels XML as a
	  * StringWriter, item 1 (optional) a list of Relation objects, and item 2 the path of a
	  * further rels part, whose first character is dropped when written.
	  */
	 Hashtable chartRels = new Hashtable(); 
	 /**
	  * parseShapes looks each VML shape's type id up here, with the leading character of its type
	  * attribute removed, and skips shapes whose type has no entry.
	  */
	 Hashtable shapeTypeMap = new Hashtable(); // shapetype id, o:spt
	 
	 /**
	  * Maps an author name to its id as a string ("0", "1", ...); writeAuthors fills it and
	  * writeCommentList reads it, and SerializeCommentNotes clears it first so ids restart at 0
	  * for each comments part.
	  */
	 Hashtable authorIds = new Hashtable(); 
	 /**
	  * Only ever incremented, so comment part names keep growing across sheets written by the same
	  * instance.
	  */
	 int commentIndex;
	 int chartIndex;
	 
	 /**
	  * SerializeVmlDrawings and countVmlShapes cast this to StyleWriter, so the instance passed to
	  * the constructor must be one when those methods are used.
	  */
	 protected StyleReader styleReader; 
	 
	 // constructor
	 public SheetPartWriter(StyleReader styleReader) 
	 {
		   // Both relation sets start empty; drawingRelations is filled while a drawing is
		   // serialized.
		   this.styleReader = styleReader;
		   this.extraRelations = new RelationSet();
		   this.drawingRelations = new RelationSet();
	 }

	 /**
	  * Returns the StyleReader given to the constructor; the parsers that receive this writer can
	  * reach the font and style reader through it.
	  */
	 public StyleReader getXlsxDirector() 
	 {
		   return styleReader;
	 }
	 
	 // parse the comments of a worksheet
	 public void ParseComments(Package pack,
                                    BookEngine   bookEngine,
                                    String       sheetPartName,
                                    StyleReader  xlsxDirector)
	 {
	     // Stored so findCommentShape can reach the sheet's drawing.
	     this.bookEngine = bookEngine;
             String rootPath = "/xl/";
             String tmpPartName = "";
	     // The given name is resolved against "xl/worksheets/" and read with a leading "/" added.
	     String commentsPartName = StyleReader.CombinePath("xl/worksheets/", 
		                                                    sheetPartName);
	     try
		 {
		    // Any failure in reading or parsing is printed and the method returns normally, so a
		    // bad comments part leaves the sheet's comments partly or wholly unfilled without
		    // telling the caller.
		    Document xmlDocument = DomUtil.parseXML(pack.GetPart("/"+commentsPartName));
			Element root = xmlDocument.getDocumentElement();
			
			// read authors
			ArrayList authors = readAuthors(root);
			
			// read comments
			Element commentList = DomUtil.getChildNodeByTagName(root, "commentList");
			// Authors are read first because each comment refers to one by its position in the
			// author list.
			readComments(commentList, authors, xlsxDirector);
			 
		 }
         catch (Exception e)
         {
			// Swallowing the exception here means one broken comment stops the rest of that part
			// from being read.
			e.printStackTrace();
		 }
	 }
	 
	 // read the cell comments
	 private void readComments(Element commentList, ArrayList authors, StyleReader xlsxDirector)throws SheetException
	 {
		  // Each comment is matched to an existing comment shape by its top-left cell and then
		  // filled with its author and rich text.
		  NodeList comments= DomUtil.getChildNodesByTagName(commentList, "comment");
		  
		  for (int i= 0; i < comments.getLength(); i++)
	      {
			   Element comment = (Element)comments.item(i);
			   String ref = DomUtil.getAttribute(comment, "ref");
			   
			   RangeParser rg = new RangeParser();
			   // Only the first row and column of the parsed ref are used to find the shape; a ref
			   // such as "B2" gives row 1 and column 1 if the parser counts from zero.
			   CellRange2 range = rg.getArea(ref);
			   // The shape must already exist in the sheet's drawing; this method only fills text
			   // and author into it.
			   CommentShape shape = findCommentShape(range.getRow1(), range.getCol1());
			   // authorId is an index into the list from readAuthors: authorId="1" picks the
			   // second author element.
			   String author = (String)authors.get(Integer.parseInt(DomUtil.getAttribute(comment, "authorId")));
			   
			   shape.setAuthor(author);
			   // The comment's rich text is filled in place: characters go into its buffer and
			   // font runs are set at the end.
			   RichText2 rt2 = shape.m_ct.getMFText();		   
			   Element text = DomUtil.getChildNodeByTagName(comment, "text");
			   NodeList rs = DomUtil.getChildNodesByTagName(text, "r");
			   
			   int nrc = rs.getLength();
			   // The buffer is appended to, not replaced, so run positions are measured from its
			   // length before each append.
			   MutableText sb = rt2.getCharBuffer();
			   FontRun[] run = new FontRun[nrc];
			   for (int j= 0; j < rs.getLength(); j++)
			   {
				   run[j] = new FontRun();
				   Element r = (Element)rs.item(j);
				   Element rPr = DomUtil.getChildNodeByTagName(r, "rPr");
                                   // Each run gets its own Font read from rPr and registered in
                                   // the workbook, so two runs with equal formatting still add two
                                   // fonts.
                                   Font font = new Font((SharedContext) null);
				   xlsxDirector.readFont(rPr, font);
				   ((Workbook)bookEngine.getBook()).addFont(font);
				   run[j].m_font = font;
				   // The run starts where the buffer currently ends: runs "Ab" and "cde" get
				   // positions 0 and 2 and leave "Abcde" in the buffer.
				   run[j].m_iPos = sb.length();
				   
				   Element t = DomUtil.getChildNodeByTagName(r, "t");
				   String str = DomUtil.getValue(t);
				   sb.append(str);
			   }
			   // a comment without runs holds its text in one t element
			   Element plain = DomUtil.getChildNodeByTagName(text, "t");
			   // The plain text element is used only when there are no runs; with runs present, a
			   // direct t child is ignored.
			   if (nrc == 0 && plain != null)
				   sb.append(DomUtil.getValue(plain));
			   
			   // With no runs the array is empty, and writeCommentText later writes such text as
			   // one unformatted t element.
			   rt2.setRuns(new FontRuns(run));
	      }
	 }
	 
	 // find a shape
	 private CommentShape findCommentShape(int row, int col)
	 {
		  // Linear search over all shapes of the sheet's drawing; the first comment shape at the
		  // cell wins if several share it.
		  Sheet sheetImpl = bookEngine.sheetImpl();
		  ShapeDrawing drawing = sheetImpl.getDrawingImpl();
		  int count = drawing.getShapeCount();
		  for (int i = 0; i < count; i++)
		  {
			  ShapeImpl shape = drawing.getShapeImpl(i);
			  // Only CommentShape instances whose m_eShape is 4 are matched, the same test the
			  // comment writers use to pick notes.
			  if ((shape instanceof CommentShape) &&
                             (shape.m_eShape == 4)) 
                           {
                                int nrow = 0;
                                int ncol = 0;
                                nrow = ((CommentShape)shape).getRow();
				ncol = ((CommentShape)shape).getCol();
				if ((row == nrow) && (col == ncol))
				return ((CommentShape)shape);
				
			   }
		  }
		  
		  // Null when no comment shape sits at the cell.
		  return null;
	 }
	 
	 // read authors
	 private ArrayList readAuthors(Element root)
	 {
		 // Author names in document order, so the list index equals the authorId used by each
		 // comment.
		 ArrayList comments = new ArrayList();
		   Element commentList = DomUtil.getChildNodeByTagName(root, "authors");
		  NodeList list = DomUtil.getChildNodesByTagName(commentList, "author");
		  for (int i= 0; i < list.getLength(); i++)
	      {
			   Element comment = (Element)list.item(i);
			   comments.add(DomUtil.getValue(comment));
		  }
		  
		  return comments;
	 }
	 
	 // parse the vml shapes of a worksheet
	 public void ParseVmlShapes(Package pack,        
                                    BookEngine bookEngine,
                                    String   sheetPartName)
	 {
	     // Stored so the shape-layout, shape-type and shape parsers can reach the sheet.
	     this.bookEngine = bookEngine;
         String rootPath ="";
	     String commentsPartName = WorkbookReader.CombinePath("xl/worksheets/", 
		                                              sheetPartName);
	     try
		 {
                        // The VML part's relations are read as Relation objects so that picture
                        // and control parsers can use both target and type.
                        String relationsPartName = WorkbookReader.GetCorrespondingRelations(commentsPartName);
                        Hashtable relations = ReadVMLRels(pack, "/"+relationsPartName);
			
			// read all shapetypes & shapes
		    Document xmlDocument = DomUtil.parseXML(pack.GetPart("/"+commentsPartName));
			// Shape layout and shape types are read before shapes because parseShapes resolves
			// each shape's type through shapeTypeMap, and readShapeTypes passes this writer to the
			// type parsers.
			Element root = xmlDocument.getDocumentElement();
			// shapelayout
			readShapeLayout(root);
			// shapetypes
			readShapeTypes(root);
			// shapes
			parseShapes(pack, root, relations);
			 
		 }
         catch (Exception e)
         {
			// Errors are printed and swallowed, so shapes parsed before the failure stay on the
			// sheet.
			e.printStackTrace();
		 }
	 }
	 
	 // parseShapes
     private void parseShapes(Package pack, Element root, Hashtable relations) throws SheetException
	 {
		  
		  // Only direct v:shape children are visited; each is sent to a parser chosen by its shape
		  // type number.
		  NodeList list = DomUtil.getChildNodesByTagName(root, "v:shape");
		  
		  for (int i= 0; i < list.getLength(); i++)
	      {
			   Element shape = (Element)list.item(i);
			   Sheet sheetImpl = bookEngine.sheetImpl();
			   // The type attribute's first character is dropped before lookup: a value of "#t1"
			   // is looked up as "t1"; a shape without a type attribute is not guarded here.
			   String typeid = DomUtil.getAttribute(shape, "type").substring(1);					
			   String spType =(String) shapeTypeMap.get(typeid);
			   // Shapes whose type is not in shapeTypeMap are skipped without error.
			   if (spType != null)
			   {
				  if (spType.equalsIgnoreCase("202")) // textbox
				  {
			         ShapeParser shapeParser = new ShapeParser();  
			         shapeParser.ParseShape(shape, sheetImpl);
				  }
				  else if (spType.equalsIgnoreCase("75")) // picture
				  {
					PictureShapeParser shapeParser = new PictureShapeParser();
					shapeParser.ParseShape(pack, shape, sheetImpl, relations);
				  }
				  else if (spType.equalsIgnoreCase("201"))
				  {
					FormControlShapeParser shapeParser = new FormControlShapeParser();
					shapeParser.ParseShape(shape, sheetImpl, relations);
				  }
				  else
				  {
					// Any type number other than 202 and 75 reaches the form-control parser, the
					// same as 201.
					FormControlShapeParser shapeParser = new FormControlShapeParser();
					shapeParser.ParseShape(shape, sheetImpl, relations);
				  }
			   }
		  }
		  
		  
	 }
	 
	 // parse shapelayout
	 private void readShapeLayout(Element root)throws EncryptionException
	 {
		 Sheet sheetImpl = bookEngine.sheetImpl();
		  Element shapeLayout = DomUtil.getElementByLocalName(root, "shapelayout");
		  // The element's XML, without the leading declaration, is kept on the sheet;
		  // SerializeVmlDrawings writes it back when the sheet has VML shapes, and it is null when
		  // the transform fails.
		  sheetImpl.shapelayoutElementString = elementToString(shapeLayout);
	 }
	 
	 // parse shapetypes
	 private void readShapeTypes(Element root)throws EncryptionException
	 {
		    Sheet sheetImpl = bookEngine.sheetImpl();
			// Each shape type is handed to a parser picked by its o:spt number; types other than
			// 202, 201 and 75 are ignored.
			NodeList list = DomUtil.getChildNodesByTagName(root, "v:shapetype");
			for (int i= 0; i < list.getLength(); i++)
			{
				 Element shapetype = (Element)list.item(i);
                                 String sptID = DomUtil.getAttribute(shapetype, "o:spt");
                                 // the number may be written with a fraction, "202.0"
                                 if (sptID != null && sptID.endsWith(".0"))
                                     sptID = sptID.substring(0, sptID.length() - 2);
				 // After the trimming above, "202.0" compares as "202"; a shapetype without o:spt
				 // is skipped.
				 if (sptID != null)
				 {
					if (sptID.equalsIgnoreCase("202")) // textbox 
					{
					  ShapeParser shapeParser = new ShapeParser();
					  shapeParser.ParseShapeType(shapetype, sheetImpl, this);
					}
					else if (sptID.equalsIgnoreCase("201"))
					{
					  FormControlShapeParser shapeParser = new FormControlShapeParser();
					  shapeParser.ParseShapeType(shapetype, sheetImpl, this);
					}
					else if (sptID.equalsIgnoreCase("75")) // picture 
					{
					  PictureShapeParser shapeParser = new PictureShapeParser();
					  shapeParser.ParseShapeType(shapetype, sheetImpl, this);
					}
				 }
			   }
	 }
	 
	 // parse the drawings of a worksheet
	 public void ParseDrawings(Package pack,
                                   BookEngine bookEngine,
                                   String sheetPartName)
	 {
	     this.bookEngine = bookEngine;
	     // The given name is resolved against "xl/worksheets/", and its relations part name is
	     // derived from the result.
	     String sheetDrawingsPartName = WorkbookReader.CombinePath("xl/worksheets/", 
		                                                        sheetPartName);
	     
		 int slash = sheetPartName.lastIndexOf('/');
	     try
		 {
			 // read the relationships part
                        String relationsPartName = WorkbookReader.GetCorrespondingRelations(sheetDrawingsPartName);
                        // Maps relation ids to target strings; pictures and charts look their
                        // parts up through it.
                        Hashtable relations = readRelationTargets(pack, "/"+relationsPartName);
			
			// read anchors
		    Document xmlDocument = DomUtil.parseXML(pack.GetPart("/"+sheetDrawingsPartName));
			Element root = xmlDocument.getDocumentElement();
						
			// <xdr:twoCellAnchor> 
			NodeList twoCellAnchorList = DomUtil.getChildNodesByTagName(root, "xdr:twoCellAnchor");
			// Direct anchors are handled in fixed order, two-cell, then one-cell, then absolute,
			// so shapes are added to the sheet in that order rather than in document order.
			for (int i = 0; i < twoCellAnchorList.getLength(); i++)
			{
				Element twoCellAnchor = (Element)twoCellAnchorList.item(i);
		        parseAnchor(pack, twoCellAnchor, relations);
			}
			
			// <xdr:oneCellAnchor> 
			NodeList oneCellAnchorList = DomUtil.getChildNodesByTagName(root, "xdr:oneCellAnchor");
			for (int i = 0; i < oneCellAnchorList.getLength(); i++)
			{
				Element oneCellAnchor = (Element)oneCellAnchorList.item(i);
		        parseAnchor(pack, oneCellAnchor, relations);
			}
			
                        // <xdr:absoluteAnchor>
                        NodeList absoluteAnchorList = DomUtil.getChildNodesByTagName(root, "xdr:absoluteAnchor");
                        for (int i = 0; i < absoluteAnchorList.getLength(); i++)
                        {
                                        Element absoluteAnchor = (Element)absoluteAnchorList.item(i);
                            parseChartAnchor(pack, absoluteAnchor, relations);
                        }
                        
                        // <mc:AlternateContent>
			NodeList alternateContentList = root.getElementsByTagNameNS("http://schemas.openxmlformats.org/markup-compatibility/2006", "AlternateContent");
			// AlternateContent elements are found at any depth by namespace; inside each, every
			// Choice is read and the Fallback branches are never looked at.
			for (int i = 0; i < alternateContentList.getLength(); i++)
			{
				 Element alternateContent = (Element)alternateContentList.item(i);
				 NodeList choiceList = alternateContent.getElementsByTagNameNS("http://schemas.openxmlformats.org/markup-compatibility/2006", "Choice");
				 for (int j = 0; j < choiceList.getLength(); j++)
			     {
				 Element choice = (Element)choiceList.item(j);
				   // A Choice is searched for a two-cell anchor first and a one-cell anchor only
				   // when none is found, so a Choice holding both yields just the two-cell one.
				   Element twoCellAnchorElement = DomUtil.getElementByLocalName(choice, "twoCellAnchor");
				   if (twoCellAnchorElement == null)
				   {
					   twoCellAnchorElement = DomUtil.getElementByLocalName(choice, "oneCellAnchor");
				   }
				   
				   if (twoCellAnchorElement != null)
				   {
					  parseAnchor(pack, twoCellAnchorElement, relations);
				   }			
                                   // absoluteAnchor
                                   Element absoluteAnchorElement = DomUtil.getElementByLocalName(choice, "absoluteAnchor");
                                   // An absolute anchor inside a Choice is handled in addition to
                                   // any cell anchor found above.
                                   if (absoluteAnchorElement != null)
                                   {
                                          parseChartAnchor(pack, absoluteAnchorElement, relations);
                                   }
			     }
			}
                        
		 }
         catch (Exception e)
         {
			e.printStackTrace();
		 }
	 }
	 
	 
	 // read relation targets
	 private Hashtable readRelationTargets(Package pack, String relationsPartName)
	 {
		 // An exception while reading leaves the map empty or partly filled; only a null document
		 // makes the method return null.
		 Hashtable relations = new Hashtable();
		 try
		 {
	        Document xmlDocument = DomUtil.parseXML(pack.GetPart(relationsPartName));
			// Callers use the result without a null check, so a missing relations part surfaces
			// there.
			if (xmlDocument == null)
				return null;
			Element root = xmlDocument.getDocumentElement();
			 
			NodeList list  = DomUtil.getChildNodesByTagName(root, "Relationship");
			for (int i= 0; i < list.getLength(); i++)
			{
				Element relation = (Element)list.item(i);
				String type = DomUtil.getAttribute(relation, "Type");
			    String id = DomUtil.getAttribute(relation, "Id");
			    String target  = DomUtil.getAttribute(relation, "Target");				 
			    // Duplicate ids overwrite, so the last Relationship with an id wins.
			    relations.put(id, target);
			}
			xmlDocument = null;
		 }
		 catch (Exception e)
		 {
			 e.printStackTrace();
		 }
		 
		 // Unlike ReadVMLRels, only the target is kept; the relation type is discarded.
		 return relations;
	 }
	 
	 // read relation targets
	 public Hashtable ReadVMLRels(Package pack, String relationsPartName)
	 {
		 Hashtable relations = new Hashtable();
		 try
		 {
	        Document xmlDocument = DomUtil.parseXML(pack.GetPart(relationsPartName));
			if (xmlDocument == null)
				return null;
			Element root = xmlDocument.getDocumentElement();
			 
			NodeList list  = DomUtil.getChildNodesByTagName(root, "Relationship");
			for (int i= 0; i < list.getLength(); i++)
			{
				Element relation = (Element)list.item(i);
				String type = DomUtil.getAttribute(relation, "Type");
			    String id = DomUtil.getAttribute(relation, "Id");
			    String target  = DomUtil.getAttribute(relation, "Target");
				// The Relation is built as (target, type), the argument order other code here
				// relies on when it calls getType.
				relations.put(id, new Relation(target, type));
			}
			xmlDocument = null;
		 }
		 catch (Exception e)
		 {
			 e.printStackTrace();
		 }
		 
		 return relations;
	 }
	 
	 // parse the Anchor
         private void parseChartAnchor(Package pack, Element anchorNode, 
                                  Hashtable relations) throws SheetException
	 {
		Sheet sheetImpl = bookEngine.sheetImpl();
		double    scalesize;
			
		Element ext;
		// Only left and top are reset; an absolute anchor has no from or to cells, so the offsets
		// and anchor start from their cleared state.
		anchorOffset.left = 0;
		anchorOffset.top = 0;
		drawingAnchor.clear();

	   // ext
        ext = DomUtil.getChildNodeByTagName(anchorNode, "xdr:ext");
        IntSize sizes = new IntSize();

       // Without xdr:ext, cx and cy stay at the IntSize defaults and the size step below is
       // skipped.
       if (ext != null)
       {
    	  sizes.cx = DomUtil.getAttributeAsInt(ext, "cx");
          sizes.cy = DomUtil.getAttributeAsInt(ext, "cy");
       }
		
		// chart frame
		//  <xdr:graphicFrame macro="">
		Element graphicFrame = DomUtil.getChildNodeByTagName(anchorNode, "xdr:graphicFrame");
		
		// Only a graphic frame holding a c:chart produces a shape; any other absolute anchor
		// content is ignored.
		if (graphicFrame != null)
                {
                    
		   //    <a:graphic>
		   Element graphic = DomUtil.getChildNodeByTagName(graphicFrame, "a:graphic");
			if(graphic!=null){
		   	     //      <a:graphicData>
		   	Element graphicData = DomUtil.getChildNodeByTagName(graphic, "a:graphicData");
		   	if(graphicData!=null){
		             //        <c:chart r:id="...">
		             Element chart = DomUtil.getChildNodeByTagName(graphicData, "c:chart");
		             if(chart!=null){
		                String chartRelationId = DomUtil.getAttribute(chart, "r:id");
		                // An id missing from the relations gives a null target that is passed on
		                // to getAbsolutePath.
		                String    targetLocation = (String)relations.get(chartRelationId);
		                          
		                // add a ChartObject
		                ChartObject2 chartObject = new ChartObject2(sheetImpl, new DrawingAnchor());
                                sheetImpl.getDrawingImpl().addShape(chartObject);
		                // Converts the current anchor offsets into the shape's geometry before the
		                // size from xdr:ext is applied.
		                chartObject.m_dg.convertShapeOffsetsFromEmus(drawingAnchor, anchorOffset);
		                        // Both extents must be non-zero; an ext with cx but cy="0" keeps
		                        // the converted cell geometry.
		                        if (sizes.cx != 0 && sizes.cy != 0)
		                        {
		                                // Extents are scaled and truncated: cx=1000000 gives
		                                // 104.98, stored as 104, and cy=500000 gives 52.49, stored
		                                // as 52.
		                                scalesize = 0.00010498687664041995;
		                        	      drawingAnchor.m_nWidth = (long)(sizes.cx*scalesize);
		                        	      drawingAnchor.m_nHeight = (long)(sizes.cy*scalesize); 
		                        	      drawingAnchor.m_bDontSize = true;
		                             drawingAnchor.m_bDontMove = false;
		                             drawingAnchor.fixup(sheetImpl);
		                        
                                        }
		                chartObject.setClientAnchor(drawingAnchor);
		                // The relation target is turned into an absolute part name before
		                // ChartXmlReader reads the chart from the package.
		                String chartPartName = StyleReader.getAbsolutePath(targetLocation);
		                
                                    // read the contents of the chart
		                new ChartXmlReader().Parse(this, chartObject, pack, chartPartName);
		             } 
		       } 
            }
         }
	  }

	private void parseAnchor(Package pack, Element anchor,
			Hashtable relations) throws SheetException {
		    ShapeImpl sp = null;
		    
			Sheet sheetImpl = bookEngine.sheetImpl();
			double    scalesize;
			
		    Element elem = anchor;
		    Element from, to;
	        
			String editAs = DomUtil.getAttribute(elem, "editAs");

		    // <xdr:from>
			from = DomUtil.getChildNodeByTagName(elem, "xdr:from");
			Element ext;
		    // Both scratch objects are cleared first so values from the previous anchor never leak
		    // into this one.
		    drawingAnchor.clear();
		    anchorOffset.clear();
			
			// A missing from element leaves column 1, row 1 and the left and top offsets at their
			// cleared values.
			if (from != null)
			{
				
				readFromAnchor(drawingAnchor, anchorOffset,from);
				
			}
			
			// <xdr:to>
			to = DomUtil.getChildNodeByTagName(elem, "xdr:to");
			// A one-cell anchor has no to element, so the second corner stays cleared and its size
			// comes from xdr:ext instead.
			if (to != null)
			{
				
				readToAnchor(drawingAnchor, anchorOffset, to);
					
			}
			
		   // ext
           ext = DomUtil.getChildNodeByTagName(elem, "xdr:ext");
    	   IntSize sizes = new IntSize();

           // The extents are read here but only charts and shapes use them; pictures take their
           // geometry from the cells alone.
           if (ext != null)
           {
        	  sizes.cx = DomUtil.getAttributeAsInt(ext, "cx");
              sizes.cy = DomUtil.getAttributeAsInt(ext, "cy");
           }
			
			// picture
			Element pictureElement = DomUtil.getChildNodeByTagName(elem, "xdr:pic");
			// A picture ends anchor handling: the method returns without looking for frames,
			// shapes or client data.
			if (pictureElement != null)
			{
			   
				// loadPicture reads drawingAnchor and anchorOffset, which were filled above.
				ShapeImpl picture = loadPicture(pack, pictureElement, relations);
				ShapeAnchor sa = (ShapeAnchor)picture.getShapeAnchor();
				
				//MoveAndSize;Move;DoNotMoveAndSize
				if(editAs!=null){
				    // editAs maps "oneCell" to eMove, "absolute" to eFreeFloating and "twoCell" or
				    // any other value to eMoveAndSize; without editAs the picture's placement
				    // style is left as it was created.
				    ShapeAnchor.EPlacement style=ShapeAnchor.eMoveAndSize;
				    if(editAs.equalsIgnoreCase("oneCell"))
					    style = ShapeAnchor.eMove;
				    else if(editAs.equalsIgnoreCase("twoCell"))
					    style = ShapeAnchor.eMoveAndSize;
				    else if(editAs.equalsIgnoreCase("absolute"))
					    style = ShapeAnchor.eFreeFloating;
				    sa.setPlacementStyle(style);
				    picture.setShapeAnchor(sa);
				}
			    
				return;
				
			}
			
			                        
			// chart frame
			//  <xdr:graphicFrame macro="">
			Element graphicFrame = DomUtil.getChildNodeByTagName(elem, "xdr:graphicFrame");
			// A graphic frame also ends anchor handling; frames without a chart inside add nothing
			// to the sheet.
			if (graphicFrame != null)
			{
		      //    <xdr:nvGraphicFramePr><xdr:cNvPr id="6" name="Diagramm 5"/>
			   Element locks = DomUtil.getChildNodeByTagName(graphicFrame, "xdr:nvGraphicFramePr");
			   // A missing nvGraphicFramePr is not guarded before cNvPr is looked up in it.
			   Element cnvPr = DomUtil.getChildNodeByTagName(locks, "xdr:cNvPr");
			   String id = DomUtil.getAttribute(cnvPr, "id");
			   String name = DomUtil.getAttribute(cnvPr, "name");
			   String descr = DomUtil.getAttribute(cnvPr, "descr");
			   
		      //    <a:graphic>
		      Element graphic = DomUtil.getChildNodeByTagName(graphicFrame, "a:graphic");
					if(graphic!=null){
		   	     //      <a:graphicData>
		   			Element graphicData = DomUtil.getChildNodeByTagName(graphic, "a:graphicData");
		   					if(graphicData!=null){
		   	             //        <c:chart r:id="...">
		   						Element chart = DomUtil.getChildNodeByTagName(graphicData, "c:chart");
		   								if(chart!=null){
		   										String chartRelationId = DomUtil.getAttribute(chart, "r:id");
		   										// The chart is looked up by the r:id on c:chart; the
		   										// frame's cNvPr name is given to the chart below.
		   										String    targetLocation = (String)relations.get(chartRelationId);
		   										          
		   										// add a ChartObject
		   										ChartObject2 chartObject = new ChartObject2(sheetImpl, new DrawingAnchor());
		                                                                                sheetImpl.getDrawingImpl().addShape(chartObject);
		   										// Same geometry steps as in parseChartAnchor, here
		   										// with from and to cells.
		   										chartObject.m_dg.convertShapeOffsetsFromEmus(drawingAnchor, anchorOffset);
		   											if (sizes.cx != 0 && sizes.cy != 0)
		   											{
		   										    	  scalesize = 0.00010498687664041995;
		   										    	  drawingAnchor.m_nWidth = (long)(sizes.cx*scalesize);
		   										    	  drawingAnchor.m_nHeight = (long)(sizes.cy*scalesize); 
		   										    	  drawingAnchor.m_bDontSize = true;
		   									             drawingAnchor.m_bDontMove = false;
		   									             drawingAnchor.fixup(sheetImpl);
		   									        
		   											}
		   										chartObject.setClientAnchor(drawingAnchor);
		   										// Unlike absolute-anchored charts, a cell-anchored
		   										// chart keeps the frame's name.
		   										chartObject.setName(name);
		   										String chartPartName = StyleReader.getAbsolutePath(targetLocation);			                
		   										// read the contents of the chart
		   										new ChartXmlReader().Parse(this, chartObject, pack, chartPartName);
		   								} 
		   					} 
		      	 }
				 
				// Return early so a frame is never also treated as a shape.
				return;
			}
			
			boolean bgrpShape=false,bcnxnShape=false;
			// shape	
			Element shapeS = DomUtil.getChildNodeByTagName(elem, "xdr:sp");
			// xdr:sp is tried first, then xdr:cxnSp, then xdr:grpSp; bcnxnShape is set whenever sp
			// is missing, and bgrpShape only when both sp and cxnSp are missing.
			if(shapeS==null){
				shapeS = DomUtil.getChildNodeByTagName(elem, "xdr:cxnSp");
				bcnxnShape=true;
			}	
			if(shapeS==null){
				shapeS = DomUtil.getChildNodeByTagName(elem, "xdr:grpSp");
				bgrpShape=true;
			}
				
			// An anchor with none of the three shape kinds, and no picture or frame, adds nothing.
			if (shapeS != null)
			{
			   // Only a plain sp with txBox="1" counts as a text box; group and connector elements
			   // have no nvSpPr, so they take the other type.
			   boolean ifTextbox=isTextBox(shapeS);
				int shapetype=1;
				if(ifTextbox)
					shapetype=5;
				// The object is created with placeholder position and size, which the client
				// anchor set below replaces.
				sp = sheetImpl.addGRObject((short)shapetype,
                                         0d, 0d, 1d, 1d).getShapeImpl();   //px, py, pwidth, pheight
				
				// The object returned by addGRObject is used as a CommentShape so its anchor and
				// raw XML can be set.
				CommentShape  commentShape = (CommentShape) sp;
				
				// Offsets go through convertShapeOffsetsFromEmus before the optional ext sizing,
				// the same order as for charts.
				commentShape.m_dg.convertShapeOffsetsFromEmus(drawingAnchor, anchorOffset);
				// The same scaling as for charts applies: cx=1000000 becomes width 104.
				if (sizes.cx != 0 && sizes.cy != 0)
				{
				      scalesize = 0.00010498687664041995;
				      drawingAnchor.m_nWidth = (long)(sizes.cx*scalesize);
				      drawingAnchor.m_nHeight = (long)(sizes.cy*scalesize); 
				      drawingAnchor.m_bDontSize = true;
		             drawingAnchor.m_bDontMove = false;
		             drawingAnchor.fixup(sheetImpl);
		             
				}
				// Applied after sizing so the stored anchor carries the fixed-up width and height.
				commentShape.setClientAnchor(drawingAnchor);
				StringWriter sw;
			    sw = new StringWriter();
			    try
				{
		            Transformer t = TransformerFactory.newInstance().newTransformer();
			        t.transform(new DOMSource(shapeS), new StreamResult(sw));
			        String xml = sw.toString();
			        // The shape's XML without the declaration is kept so SerializeDrawings can
			        // write it back through DrawingAnchorSerializer; if the transform fails the
			        // buffer is not set.
			        xml = xml.substring(xml.indexOf("?>") + 2);
			        commentShape.setOpenXMLStringBuffer(xml);
				}
				catch (Exception e)
				{
			          e.printStackTrace();	
				}
			
				// textbox
				if(ifTextbox){
					// Text box content is parsed from the same element after the raw XML has been
					// stored.
					ThemeColorReader thme = new ThemeColorReader(this);
					 thme.ParseTextBox(sp, shapeS);
				}
                                // group shape: keep the relations of the contained pictures
				if(bgrpShape)
			    	addBlipPictures(sp,shapeS,relations);
			}
			
			// client data
			Element clientData = DomUtil.getChildNodeByTagName(elem, "xdr:clientData");
			
	}

	/**
	 * Only direct xdr:pic children of the group element are visited; a picture without blipFill or
	 * blip is skipped.
	 */
	private void addBlipPictures(ShapeImpl sp, Element shapeS, Hashtable relations) {
		Workbook bookImpl = bookEngine.bookImpl();
		NodeList pics = DomUtil.getChildNodesByTagName(shapeS, "xdr:pic");       
		for (int i = 0; i < pics.getLength(); i++)
		{
			Element pictureElement = (Element)pics.item(i);
			Element blipFillElement = DomUtil.getChildNodeByTagName(pictureElement, "xdr:blipFill");
			if(blipFillElement!=null){
			    Element blipElement = DomUtil.getChildNodeByTagName(blipFillElement, "a:blip");
			    if(blipElement!=null){
			       // The embed attribute is read in the relationships namespace, so its prefix in
			       // the file does not matter.
			       String  relationID = DomUtil.getAttributeNS(blipElement, "embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
				   String relationTarget = (String)relations.get(relationID);
				   // The combined part name is registered with the workbook so the picture part
				   // can be kept, apart from the shape.
				   String  partName = StyleReader.CombinePath("xl/drawings", relationTarget);
				   bookImpl.getPreserveRelTarget().add(partName);
			       // The relation id goes in the Relation's type slot; SerializeDrawings reads it
			       // back with getType and uses it as the relation id of the new drawing.
			       sp.getPreservePicRels().add(new Relation(relationTarget,relationID));
			    }
			}
	   }
	}

	private String elementToString(Element element)
	{
		StringWriter sw=new StringWriter();
		 try
		 {
	            Transformer t = TransformerFactory.newInstance().newTransformer();
		        t.transform(new DOMSource(element), new StreamResult(sw));
		        String xml = sw.toString();
		        // Keeps only the text after the first "?>", which drops the XML declaration the
		        // transformer writes.
		        xml = xml.substring(xml.indexOf("?>") + 2);
		        return xml;
		 }
		 catch (Exception e)
		 {
	          e.printStackTrace();	
		 }
		 // Reached only when the transform throws; callers store the null as is.
		 return null;
	}
	
	private boolean isTextBox(Element elem)
	{
		Element cellLocator = DomUtil.getChildNodeByTagName(elem, "xdr:nvSpPr");
		if(cellLocator==null)
			return false;
		Element cellPr = DomUtil.getChildNodeByTagName(cellLocator, "xdr:cNvSpPr");
		if(cellPr==null)
			return false;
		// Only the exact value "1", in any case, counts; txBox="true" yields false.
		if(DomUtil.hasAttribute(cellPr, "txBox") && DomUtil.getAttribute(cellPr, "txBox").equalsIgnoreCase("1")){
			return true;
		}else{
			return false;
		}
	}

	 // load a picture
	private ShapeImpl loadPicture(Package pack, Element picture, Hashtable relations) throws EncryptionException 
	{
		
 		// <xdr:nvPicPr>	
		Element nvPicPr = DomUtil.getChildNodeByTagName(picture,"xdr:nvPicPr");
		// <xdr:cNvPr>
		Element cNvPr = DomUtil.getChildNodeByTagName(nvPicPr, "xdr:cNvPr");
		// The name is later given to the picture; id and descr are read but not used here.
		String id = DomUtil.getAttribute(cNvPr,"id");
		String name = DomUtil.getAttribute(cNvPr,"name");
		String descr = DomUtil.getAttribute(cNvPr,"descr");

		// <xdr:cNvPicPr>
		
		Element cNvPicPr = DomUtil.getChildNodeByTagName(nvPicPr, "xdr:cNvPicPr");
		
		// a:blipFill
		Element blipFill = DomUtil.getChildNodeByTagName(picture, "xdr:blipFill");
		Element blip = DomUtil.getChildNodeByTagName(blipFill, "a:blip");
	    // The blip's embed id picks the image part through the drawing's relations.
	    String  relationID = DomUtil.getAttributeNS(blip, "embed", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		String relationTarget = (String)relations.get(relationID);
		
	    // The relation target is resolved against "xl/drawings/" and read with a leading "/".
	    String  partPathName = WorkbookReader.CombinePath("xl/drawings/", relationTarget);
	    
	    try
		{
			// read the picture
		    InputStream is = pack.GetPart("/"+partPathName);
		    // The buffer is sized from available(), and the loop reads until it is full or the
		    // stream ends.
		    int length = is.available();
		    byte[]   imageBuf = new byte[length];
		    int pos = 0;
		    int len = 0;
		    // read returning -1 ends the loop, and a short read simply continues at the new
		    // position.
		    while (pos < length && (len = is.read(imageBuf, pos, length-pos)) >= 0)
		    {       
		        pos += len;   
		    }
		    is.close();
		    
		    // add the picture
	        ShapeImpl shapeImpl = bookEngine.addPicture(0d, 0d,   
		                                        1d, 1d, 
		                                        imageBuf).getShapeImpl();
			
		       // The picture is created at a placeholder position, then positioned from the
		       // scratch anchor parseAnchor filled before this call.
		       shapeImpl.m_dg.convertShapeOffsetsFromEmus(drawingAnchor, anchorOffset);
		       shapeImpl.setClientAnchor(drawingAnchor);											
			
           // Without a name attribute the picture keeps whatever name addPicture gave it.
           if (name != null)
	       shapeImpl.setName(name);
		    return shapeImpl;
		}
		catch (Exception e)
		{
			 e.printStackTrace();
		}
		
		// Null comes back when reading the image or adding the picture fails.
		return null;
	}

        // generate a comment part name
	public String GenerateCommentsName()
	{
               // Pre-increment makes the first name "xl/comments1.xml"; no uniqueness check is
               // made.
               int nrIndex = ++commentIndex;
	       return "xl/comments"+nrIndex+".xml";
	}
	
        // generate a VML drawings part name
	public String GenerateVmlDrawingsName()
	{
	   String vmlDrawingsPartName;
		
	   do
	   {
	       // The counter is raised before use, so the first name is "xl/drawings/vmlDrawing1.vml";
	       // the loop raises it again whenever the check finds the candidate already present.
	       int nrIndex = ++vmlIndex;
	       vmlDrawingsPartName  = "xl/drawings/vmlDrawing"+nrIndex+".vml";
	   }        
	   while (vmlPartNames.containsKey(vmlDrawingsPartName));

	   // Stored under the string form of the final index.
	   vmlPartNames.put(String.valueOf(vmlIndex), vmlDrawingsPartName);
	   
	   return vmlDrawingsPartName;
	}
	
	// generate a table part name
	public String GeneratetablePartsName()
	{
	   String tablePartName;
		
	   do
	   {
	       // First name is "xl/tables/table1.xml"; the counter is kept across calls, so tables of
	       // later sheets continue the numbering.
	       int nrIndex = ++tableIndex;
	       tablePartName  = "xl/tables/table"+nrIndex+".xml";
	   }        
	   while (tablePartNames.containsKey(tablePartName));

	   // Stored under the index, matching how the other name maps are keyed.
	   tablePartNames.put(String.valueOf(tableIndex), tablePartName);
	   
	   return tablePartName;
	}
		
	
        // generate a drawings part name
	public String GenerateDrawingsName()
	{
	   String drawingPartName;
		
	   do
	   {
	       // The first call gives "xl/drawings/drawing1.xml"; the drawing serializers later fetch
	       // the name with the same index.
	       int nrIndex = ++drawingIndex;
	       drawingPartName  = "xl/drawings/drawing"+nrIndex+".xml";
	   }        
	   while (drawingPartNames.containsKey(drawingPartName));

	   // This entry is what SerializeDrawings, SerializeChartSheetDrawings and writeDrawingRels
	   // read, so this method must run before them for each drawing.
	   drawingPartNames.put(String.valueOf(drawingIndex), drawingPartName);
	   
	   return drawingPartName;
	}
		
        // generate a new target name
	public  String GeneratePicturesName(int dwPictureType)
	{
		String str = "png";
	    String imageType;
		 
	    // Picks the extension from the picture type and registers its default content type, so
	    // packageWriter must already be set.
	    switch (dwPictureType)
		{
				case -1:
					   imageType = "gif";
					   packageWriter.RegisterDefaultContentTypes("gif", "image/gif");
				   break;
				
				case 3:
			       imageType = "wmf";
				   packageWriter.RegisterDefaultContentTypes("wmf", "image/wmf");
				   break;
				
				case 5:
			       imageType = "jpeg";
				   packageWriter.RegisterDefaultContentTypes("jpeg", "image/jpeg");
				   break;
				
				case 7:
			       imageType = "bmp";
				   packageWriter.RegisterDefaultContentTypes("bmp", "image/bmp");
				   break;
			 
			// Any type not listed above, including ones with no specific case, is written as png.
			default:
			       imageType = "png";
				   packageWriter.RegisterDefaultContentTypes("png", "image/png");
				   break;
		}

	    String imagePartName, imageFileName;
	    do
	     {
	       // Type 5 with imageIndex at 2 gives "xl/media/image3.jpeg" and file name "image3.jpeg".
	       int nrIndex = ++imageIndex;
	       imagePartName  = "xl/media/image" + nrIndex + "." + imageType;
	       imageFileName = "image" + nrIndex + "." + imageType;
	     }
	     
	     // The index moves on while the file name is in pictureFileNames or the part name check
	     // matches.
	     while (imagePartNames.containsKey(imagePartName) ||
	            (pictureFileNames.indexOf(imageFileName) != -1));
	         
	     // Only the part name is recorded; the file name is not added to pictureFileNames here.
	     imagePartNames.put(String.valueOf(imageIndex), imagePartName);
		   
             return imagePartName;
	}
		
        // serialize the drawings for a chart sheet
	public void SerializeChartSheetDrawings(Package         packageWriter,
                                        BookEngine bookEngine,
                                        Sheet sheetImpl) 
			                                                                    throws IOException, SheetException
	{
		     // Both fields are set here because the chart serializer and the part writers below
		     // use them through this instance.
		     this.bookEngine = bookEngine;
		     this.packageWriter = packageWriter;
			
			// write the drawing into the parts
		     String partName = (String)drawingPartNames.get(String.valueOf(drawingIndex));	
		     // Writes to the drawing part named under the current drawingIndex, so
		     // GenerateDrawingsName must have run first.
		     OutputStream osw = packageWriter.CreatePart(partName, "application/vnd.openxmlformats-officedocument.drawing+xml");
		     StringWriter sw = new StringWriter();
		     sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
	         sw.write("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");
	         
	         // serialize the chart
	         ChartObject2 chartImpl  = sheetImpl.getChartSheetFcChartImpl(); //for chart sheet
	         int nrShapes = sheetImpl.getDrawingImpl().getShapeCount();
         	ShapeChartSerializer chartSerializer = new ShapeChartSerializer();
	         // A chart sheet's drawing holds only the sheet's own chart; the drawing's other
	         // shapes are not written here.
	         chartSerializer.SerializeChartSheet(sw, chartImpl, this);
	         sw.write("</xdr:wsDr>");
			
			 // The chart, image and rels parts are written after the drawing XML because the
			 // serializer fills chartWriters, shapeImages and drawingRelations while it writes.
			 osw.write(sw.toString().getBytes("UTF-8"));
			// write the chart parts
			writeChartParts();
				// write the image parts
			writeImageParts();
			// write the drawings rels
			writeDrawingRels();
	}
	
        // serialize the drawings
	public void SerializeDrawings(Package         packageWriter,
                                      BookEngine bookEngine,
                                      Sheet sheetImpl) 
			                                                                    throws IOException, SheetException
	{
		     // Sets the shared fields used by the shape serializers and the part writers called
		     // below.
		     this.bookEngine = bookEngine;
		     this.packageWriter = packageWriter;
			
			// write the drawing into the parts
		     String partName = (String)drawingPartNames.get(String.valueOf(drawingIndex));	
		     // Part name comes from the current drawingIndex entry, so GenerateDrawingsName must
		     // precede this call.
		     OutputStream osw = packageWriter.CreatePart(partName, "application/vnd.openxmlformats-officedocument.drawing+xml");
		     StringWriter sw = new StringWriter();
		     sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
	         sw.write("<xdr:wsDr xmlns:xdr=\"http://schemas.openxmlformats.org/drawingml/2006/spreadsheetDrawing\" xmlns:a=\"http://schemas.openxmlformats.org/drawingml/2006/main\">");		
			// add all images
			int nrShapes = sheetImpl.getDrawingImpl().getShapeCount();
			// collect the relations
			for (int i = 0; i < nrShapes; i++)
			{
			   ShapeImpl shapeImpl = sheetImpl.getDrawingImpl().getShapeImpl(i);
                           ArrayList preservePicRels = shapeImpl.getPreservePicRels();
                           for(int j = 0; j < preservePicRels.size(); j++)
                           {
                                Relation r = (Relation)preservePicRels.get(j);
                                // addBlipPictures stored the relation id as the Relation's type,
                                // so getType gives the id here and the relation is recorded again
                                // with the image relationship type.
                                this.drawingRelations.Add(r.getType(), 
                                    new Relation(r.getTarget(), "http://schemas.openxmlformats.org/officeDocument/2006/relationships/image"));
                           }
			}
					
			
			// serialize drawings
			for (int i = 0; i < nrShapes; i++)
			{
			   
			   ShapeImpl shapeImpl = sheetImpl.getDrawingImpl().getShapeImpl(i);
			   
			   // Transient shapes are left out of the drawing part entirely.
			   if (shapeImpl.isTransient())
			   continue;
			   
			   // note
                           if (shapeImpl instanceof CommentShape) 
			                                {
                                        if (shapeImpl.m_eShape == 4) //the notes will be serialized when we write the vmldrawings contents, see the SerializeVmlDrawings-method
                                        continue;
                                        // Shapes that kept their raw XML when parsed are written
                                        // from it; a failure there is printed and only that shape
                                        // is dropped.
                                        if(((CommentShape)shapeImpl).getOpenXMLStringBuffer() != null){
                                            try
                                            {
                                                   DrawingAnchorSerializer shapeAnchorSerializer = 
                                                        new DrawingAnchorSerializer();
                                                   shapeAnchorSerializer.Serialize(sw, shapeImpl, this);
                                             }catch(Exception e)
                                             {
                                                 e.printStackTrace();
                                             }
                                        }
                                        else{
                                            // A comment shape without raw XML is written only when
                                            // m_eShape is 3; other kinds produce nothing here.
                                            if(shapeImpl.m_eShape == 3){
                                                TextBoxShape shapeAnchorSerializer = 
                                                        new TextBoxShape();
                                                shapeAnchorSerializer.Serialize(sw, shapeImpl, this);
                                            }
                                        }
			   }
			    // picture
			   if(shapeImpl instanceof PictureImpl)
		      {
			      // Pictures and charts get their own serializers, which add the relations and
			      // image or chart data that the part writers below flush.
			      PictureShapeWriter shapeAnchorSerializer = 
								 new PictureShapeWriter();
					
				  shapeAnchorSerializer.Serialize(sw, shapeImpl, this);
			  }
			   // chart
			   else if(shapeImpl instanceof ChartObject2)
				{
					ShapeChartSerializer shapeAnchorSerializer = 
								 new ShapeChartSerializer();
					
					shapeAnchorSerializer.Serialize(sw, shapeImpl, this);							
				}
			}
			
			 sw.write("</xdr:wsDr>");
			 osw.write(sw.toString().getBytes("UTF-8"));
			 // write the chart parts
			 writeChartParts();
	         // write the image parts
			 writeImageParts();
		     // write the drawings rels
		     writeDrawingRels();
	}

	// write the chart parts
	private void writeChartParts()
	{
		// write the chart parts
		Iterator     it = chartWriters.keySet().iterator();
		String       relationID, partPathName;
		StringWriter sw;
		
		// Each stored chart XML is written as its own part, with the target taken from
		// drawingRelations under the same id.
		while (it.hasNext())
		{
			relationID = (String)it.next();
			sw = (StringWriter)chartWriters.get(relationID);
			
			// The id must have a relation in drawingRelations; the serializer that stored the
			// chart is expected to add both.
			partPathName = ((Relation)drawingRelations.getRelations().get(relationID)).getTarget();
		
			try
			{
			    // <chart>
				partPathName = partPathName.substring(1);
				// The target's first character is dropped: "/xl/charts/chart1.xml" is written as
				// "xl/charts/chart1.xml".
				OutputStream os = packageWriter.CreatePart(partPathName, "application/vnd.openxmlformats-officedocument.drawingml.chart+xml");
				os.write(sw.toString().getBytes("UTF-8"));
                                // write chart rels if there are any
				ArrayList chartRelList = (ArrayList)chartRels.get(relationID);
				// Charts without stored rels get only their XML part.
				if (chartRelList != null)
				{
					sw = (StringWriter)chartRelList.get(0);
				    int slash = partPathName.lastIndexOf('/');
				    // The rels path is built next to the chart: "xl/charts/chart1.xml" becomes
				    // "xl/charts/_rels/chart1.xml.rels".
				    partPathName = partPathName.substring(0, slash) + "/_rels/" + partPathName.substring(slash + 1) + ".rels";
				    os = packageWriter.CreateNewEntry(partPathName);
				    os.write(sw.toString().getBytes("UTF-8"));
				    // A list with more than one item must also carry items 1 and 2, the relations
				    // and the path of a second rels part.
				    if (chartRelList.size() > 1)
				    {
						ArrayList chartRelationsList = (ArrayList)chartRelList.get(1);
                                                // write the parts
					    String treatedContextRelationID = (String)chartRelList.get(2);
					    // That path also loses its first character before the part is created.
					    partPathName = treatedContextRelationID.substring(1);
		                os = packageWriter.CreateNewEntry(partPathName);
		    
		                StringWriter sw2 = new StringWriter();
		                sw2.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		                sw2.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
		            
		                // write all relations
		                for (int i = 0; i < chartRelationsList.size(); i++)
		                {
			                Relation relation = (Relation)chartRelationsList.get(i);
			                sw2.write("<Relationship " +
                                  	"Id=" + "\"" + relationID + "\"" + " " + 
                                  	"Type=" + "\"" + relation.getType() + "\"" + " " + 
                                  	"Target=" + "\"" + relation.getTarget() + "\"" + " ");
				
                            // Only external relations get a TargetMode attribute; internal ones
                            // rely on the default.
                            if (relation.IsExternal())
				            sw2.write("TargetMode=\"External\" ");
	
		               sw2.write("/>");
		               } 
		  
		               sw2.write("</Relationships>");			   
		       os.write(sw2.toString().getBytes("UTF-8"));
		      }
			   }
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
		
		// Cleared so the next drawing starts with no pending charts.
		chartWriters.clear();
		chartRels.clear();
	}
	
	// write the images
	private void writeImageParts()
	{
		// write the images
		Iterator           it = shapeImages.keySet().iterator();
		String             relationID, partPathName;
		PictureImpl pict;
		
		while (it.hasNext())
		{
			relationID = (String)it.next();
			
			pict = (PictureImpl)shapeImages.get(relationID);
			// Each stored picture is written to the target of the relation with the same id, first
			// character dropped.
			partPathName = ((Relation)drawingRelations.getRelations().get(relationID)).getTarget();
					
			// write the image part to the package
			try
			{
				partPathName = partPathName.substring(1);
				OutputStream os = packageWriter.CreateNewEntry(partPathName);
				// The converter supplies the bytes written, so the part's format follows what it
				// returns, not the extension in the part name.
				ImageConverter imageConverter = new ImageConverter(pict);
				os.write(imageConverter.getImageData());
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			}
		}
										
		// Cleared so images are never written twice for the next drawing.
		shapeImages.clear();
	}
	
	// write the drawing rels
	private void writeDrawingRels() throws IOException, SheetException
	{
		// Nothing is written when the drawing has no relations, but the set is still cleared
		// below.
		if (drawingRelations.getCount() > 0)
		{
			String drawingPartName, partName;
			drawingPartName = (String)drawingPartNames.get(String.valueOf(drawingIndex));
                        int slash = drawingPartName.lastIndexOf('/');
                        // "xl/drawings/drawing1.xml" gives "xl/drawings/_rels/drawing1.xml.rels".
                        partName = drawingPartName.substring(0, slash) + "/_rels/" + drawingPartName.substring(slash + 1) + ".rels";
			OutputStream os = packageWriter.CreateNewEntry(partName);
			StringWriter sw = new StringWriter();
			sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			sw.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
						
                        // write all relations
		        Hashtable relations = drawingRelations.getRelations();
                        Iterator it = relations.keySet().iterator();
                        String relationID;
                        Relation relation;
		                
                       while (it.hasNext())
		        {
			       relationID = (String)it.next();
			       relation = (Relation)relations.get(relationID);
			       sw.write("<Relationship " +
                                  		        "Id=" + "\"" + relationID + "\"" + " " + 
                                  				"Type=" + "\"" + relation.getType() + "\"" + " " + 
                                  				"Target=" + "\"" + relation.getTarget() + "\"" + " ");
				
                	// External relations are marked so their targets are not resolved as package
                	// parts.
                	if (relation.IsExternal())
				     sw.write("TargetMode=\"External\" ");
	
			        sw.write("/>");
		        }
		                
			sw.write("</Relationships>");
			os.write(sw.toString().getBytes("UTF-8"));
		}
		
		// Cleared in every case so the next drawing starts with an empty set.
		drawingRelations.Clear();
	}
	
	// writeRelationsPart
	private void writeRelationsPart(RelationSet relationSet, String contentPartName) throws IOException, SheetException
	{
		// Same layout as writeDrawingRels but for any set and part; this one leaves the set as it
		// is.
		if (relationSet.getCount() > 0)
		{
			int slash = contentPartName.lastIndexOf('/');
			// "xl/drawings/vmlDrawing1.vml" gives "xl/drawings/_rels/vmlDrawing1.vml.rels".
			String relPartName = contentPartName.substring(0, slash) + "/_rels/" + contentPartName.substring(slash + 1) + ".rels";
			OutputStream os = packageWriter.CreateNewEntry(relPartName);
			StringWriter sw = new StringWriter();
			sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
			sw.write("<Relationships xmlns=\"http://schemas.openxmlformats.org/package/2006/relationships\">");
						
                        // write all relations
		        Hashtable relations = relationSet.getRelations();
                        Iterator it = relations.keySet().iterator();
                        String relationID;
                        Relation relation;
		                
                        while (it.hasNext())
		        {
			     relationID = (String)it.next();
			     relation = (Relation)relations.get(relationID);
			     sw.write("<Relationship " +
                                  		        "Id=" + "\"" + relationID + "\"" + " " + 
                                  				"Type=" + "\"" + relation.getType() + "\"" + " " + 
                                  				"Target=" + "\"" + relation.getTarget() + "\"" + " ");
				
                	if (relation.IsExternal())
				    sw.write("TargetMode=\"External\" ");
	
			        sw.write("/>");
		        }
		                
			sw.write("</Relationships>");
			os.write(sw.toString().getBytes("UTF-8"));
		}
	}
	
	// serialize the vml drawings
	public void SerializeVmlDrawings(Package         packageWriter,
                                         Sheet sheetImpl,
                                         String           vMLPartName)
		                                 throws IOException, SheetException
	{ 	
		 // Stored so writeRelationsPart, called at the end, writes into the same package.
		 this.packageWriter = packageWriter;
		 // VML parts are typed by extension, so every ".vml" part gets this content type.
		 packageWriter.RegisterDefaultContentTypes("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
		 
		 OutputStream osw = packageWriter.CreateNewEntry(vMLPartName);
		 StringWriter sw = new StringWriter();
		 
		 // The VML root declares the v, o and x prefixes; the shape writers below rely on them.
		 sw.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
		 sw.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
		 sw.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");
		 
		 // shapelayout
		 if(countVmlShapes(sheetImpl) > 0){
		     // The shape layout read from the source file is written only when countVmlShapes
		     // finds at least one shape, and only if one was read.
		     String slStr = sheetImpl.shapelayoutElementString;
		     if(slStr != null)
		         sw.write(slStr);
		 }
		
		 // serialize the shapes
		 int nrShapes = sheetImpl.getDrawingImpl().getShapeCount();
		 // A workbook-wide map from the StyleWriter; combo box relations are added to it keyed by
		 // sheet name plus id.
		 HashMap   relations = ((StyleWriter)styleReader).drawsRelations;
		 // Relations for this VML part only, written to its rels part after the shapes.
		 RelationSet relationsSet = new RelationSet();
		 for (int i = 0; i < nrShapes; i++)
		 {
		    ShapeImpl shapeImpl = sheetImpl.getDrawingImpl().getShapeImpl(i);
		    if (shapeImpl.isTransient())
   		        continue;
                    // Notes, comment shapes with m_eShape 4, are written here rather than in the
                    // DrawingML drawing.
                    if (shapeImpl instanceof CommentShape) 
                        if (shapeImpl.m_eShape == 4){
                                CommentShapeWriter shapeAnchorSerializer = 
							 new CommentShapeWriter();					
				      shapeAnchorSerializer.Serialize(sw, shapeImpl, this);
                    }    
                    if(shapeImpl instanceof ComboShape){
                        ComboShape comboShape = (ComboShape)shapeImpl;
                        // Combo boxes belonging to an autofilter are not written here, the same
                        // test countVmlShapes applies.
                        if(comboShape.isUsedByFilter() || ((ComboShape.Model)comboShape.getModel()).getHandler() instanceof ComboBoxFilterHandler){
                            continue;
                        }
                        //take in account the drawsRels, if exists
                        HashMap drawsRels = comboShape.getDrawsRels();
                        // Each relation of the control is kept both for this part's rels and in
                        // the shared map.
                        if(drawsRels != null && drawsRels.size() > 0){
                            Iterator it = drawsRels.keySet().iterator();
                            while(it.hasNext()){
                                String id = (String)it.next();
                                Relation r = (Relation)drawsRels.get(id);
                                relationsSet.Add(id, r);
                                // Both branches store the relation under the sheet name plus id,
                                // so the result is the same whether or not the plain id was
                                // present.
                                if(!relations.containsKey(id)){
                                    relations.put(sheetImpl.getName()+id, r);
                                }else{
                                    relations.put(sheetImpl.getName()+id, r);
                                }
                            }
                        }
                        ShapeAnchorSerializer shapeAnchorSerializer;
                        // Controls that kept their raw XML are written from it; others are built
                        // from their model.
                        if(comboShape.getOpenXMLStringBuffer()!=null){
                                 new ControlShapeWriter().Serialize(sw, shapeImpl, this);
                        }
                        else{
                            // Without raw XML only m_eControl values 20 and 11 are written, each
                            // with its own shape type first; other controls are dropped.
                            if(comboShape.m_eControl == 20){
                                shapeAnchorSerializer = new ComboBoxShapeWriter();
                                shapeAnchorSerializer.SerializeShapeType(sw);
                                shapeAnchorSerializer.Serialize(sw, shapeImpl, this);
                            }
                            else if(comboShape.m_eControl == 11){
                                shapeAnchorSerializer = new CheckboxShapeSerializer();
                                shapeAnchorSerializer.SerializeShapeType(sw);
                                shapeAnchorSerializer.Serialize(sw, shapeImpl, this);
                            }
                        }
						
                    }
            }	
			 
	    sw.write("</xml>");
	    osw.write(sw.toString().getBytes("UTF-8"));
            // Writes the rels part only if some control added a relation.
            writeRelationsPart(relationsSet, vMLPartName);
	}
		     
	     
        /**
         * Counts notes and the combo shapes not used by a filter, skipping transient shapes, to
         * decide whether the shape layout is written.
         */
        int countVmlShapes(Sheet sheetImpl){
            // count the shapes written to the VML part
	     int result = 0;
	     int nrShapes = sheetImpl.getDrawingImpl().getShapeCount();
	     HashMap   relations = ((StyleWriter)styleReader).drawsRelations;
	     for (int i = 0; i < nrShapes; i++)
	     {
	        ShapeImpl shapeImpl = sheetImpl.getDrawingImpl().getShapeImpl(i);
	        if (shapeImpl.isTransient())
	            continue;
                // Same note test as in SerializeVmlDrawings.
                if (shapeImpl instanceof CommentShape) 
                    if (shapeImpl.m_eShape == 4){
				      result++;
                }    
                if(shapeImpl instanceof ComboShape){
                    ComboShape comboShape = (ComboShape)shapeImpl;
                    // Filter combo boxes are excluded here as well; every other combo shape
                    // counts, whatever its m_eControl.
                    if(comboShape.isUsedByFilter() || 
                       ((ComboShape.Model)comboShape.getModel()).getHandler() instanceof ComboBoxFilterHandler){
                        continue;
                    }
                    result++; 
                }
            }	            
            return result;
	}


    /**
     * Writes a VML part holding only the pictures of the given collection, each preceded by its
     * own shape type.
     */
    public void SerializeVmlHFDrawings(Package pack, Sheet sheet, 
                                       PictureCollection container, 
                                       String vmlPartName) throws IOException, SheetException {
		 this.packageWriter = pack;
		 pack.RegisterDefaultContentTypes("vml", "application/vnd.openxmlformats-officedocument.vmlDrawing");
		 
		 OutputStream osw = packageWriter.CreateNewEntry(vmlPartName);
		 StringWriter sw = new StringWriter();
		 
		 sw.write("<xml xmlns:v=\"urn:schemas-microsoft-com:vml\"");
		 sw.write(" xmlns:o=\"urn:schemas-microsoft-com:office:office\"");
		 sw.write(" xmlns:x=\"urn:schemas-microsoft-com:office:excel\">");
		 
		 // serialize the pictures
                 int nrShapes = container.getSize();
	         for (int i = 0; i < nrShapes; i++)
                 {
                     PictureImpl pictureImpl = container.get(i);
                     VmlPictureWriter pictureWriter = new VmlPictureWriter();
                     // The shape type is written before every picture, so the part repeats it once
                     // per picture.
                     pictureWriter.SerializeShapeType(sw);
                     pictureWriter.Serialize(sw, pictureImpl, this);
                 }
		
	         sw.write("</xml>");
	         osw.write(sw.toString().getBytes("UTF-8"));
                 // The picture writer records its relations in drawingRelations; they become this
                 // part's rels before the images are written.
                 writeRelationsPart(drawingRelations, vmlPartName);
                 // Writes the images recorded while serializing, then clears shapeImages.
                 writeImageParts();
                 drawingRelations.Clear();
    }

	     
	 // write a comment part
	 public void SerializeCommentNotes(Package        packageWriter,
                                           Sheet  sheetImpl, 
                                           String          commentsPartName,
                                           StyleWriter styleWriter)                                           
                                           throws IOException, SheetException
	 {
		  // Cleared so each comments part numbers its authors from 0.
		  authorIds.clear();
		  this.packageWriter = packageWriter;
		  // The part is created with the comments content type under the name given by the caller.
		  OutputStream os = packageWriter.CreatePart(commentsPartName, "application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml");
		  StringWriter sw = new StringWriter();
		 
		  sw.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
		  sw.write("<comments xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");
			
		  // write comment authors
		  writeAuthors(sw, sheetImpl);
			
		  // write the comment list
		  writeCommentList(sw, sheetImpl, styleWriter);	
			
		  // Authors must come before the comment list, because writeCommentList looks up ids that
		  // writeAuthors assigns.
		  sw.write("</comments>");
		  os.write( sw.toString().getBytes("UTF-8"));
		 
	 }
	 
	 // write the comment list
	 private void writeCommentList(StringWriter sw, Sheet sheetImpl, StyleWriter styleWriter)
	 {
		  int nrShapes = sheetImpl.getDrawingImpl().getShapeCount();
		 
		  sw.write("<commentList>");
		 
		  for (int i = 0; i < nrShapes; i++)
		  {
		      ShapeImpl shapeImpl = sheetImpl.getDrawingImpl().getShapeImpl(i);
		     
		      if (shapeImpl instanceof CommentShape) 
                      {
			   // Only notes, comment shapes with m_eShape 4, go into the comment list.
			   if (shapeImpl.m_eShape == 4)
			   {	 
			      // write the comment
			      CommentShape commentImpl = (CommentShape)shapeImpl;
			      String author = commentImpl.getAuthor();
			      short row = commentImpl.getRow();
			      short col = commentImpl.getCol();
			      String commentText = commentImpl.getText();
				 
				// The cell reference is formatted by the workbook from the note's row and column.
				String cellName = sheetImpl.getBook().formatRCNr(row, col, false, false);
				 
			         // <comment ref="B2" authorId="0">
			      String authorId = (String)authorIds.get(author);
			      // The id comes from authorIds, filled by writeAuthors in the same pass order.
			      sw.write("<comment ref=\"" + cellName + "\"" +
					 " " + "authorId=\"" + authorId + "\"" + ">");
                              sw.write("<text>");
			      writeCommentText(commentImpl, sw, styleWriter);			   			   
			      sw.write("</text>");
                              sw.write("</comment>");
                          }
                    }
           }
			
           sw.write("</commentList>");
      }
       
	 // write a comment text
         private void writeCommentText(CommentShape commentShape, StringWriter sw, StyleWriter styleWriter)
	 {
		 // write comment text
		 if (commentShape.hasClientTextbox()) 
		 {
			// Text and runs come from the rich text that readComments filled on parse.
			RichText2 richTextImpl = commentShape.m_ct.getMFText();
			String text = richTextImpl.getText();
			FontRuns fontRuns = richTextImpl.getRuns();
				
			// Each font run covers the text from its position up to the next run's position, the
			// last one up to the end.
			int nrFonts = fontRuns.getNumFonts();
			// a text without font runs is written as one plain run
			if (nrFonts == 0 && text != null)
				sw.write("<t xml:space=\"preserve\">" + StyleWriter.encodeXML(text) + "</t>");
			// Positions 0 and 2 over "Abcde" give the runs "Ab" and "cde".
			for (int i = 0; i < nrFonts; i++)
			{
				int iStartPos = fontRuns.getFontPos(i);
				String formattedText;
				
				// The last run takes the rest of the text.
				if (i == nrFonts-1)
				formattedText = text.substring(iStartPos);
				else formattedText = text.substring(iStartPos, fontRuns.getFontPos(i+1));
				Font font = fontRuns.getFont(i);
				sw.write("<r>");
				// The run's font is written as rPr before its text.
				styleWriter.SerializeFont(sw, font, "rPr");
				
				// write the comment text
				formattedText = formattedText.replaceAll("\n","\r\n");
                                // xml:space="preserve" is added when the run is one space or
                                // starts or ends with a line break, so that whitespace survives;
                                // other text is written in a plain t.
                                if(formattedText.equalsIgnoreCase(" ") || formattedText.startsWith("\r\n") || formattedText.endsWith("\r\n")){
                                    sw.write("<t xml:space=\"preserve\">");
                                    sw.write(StyleWriter.encodeXML(formattedText));
                                    sw.write("</t>");
                                }else{
                                    sw.write("<t>");
                                    sw.write(StyleWriter.encodeXML(formattedText));
                                    sw.write("</t>");
                                }
				sw.write("</r>");
			}
		  }
	 }
	 
	     
	 // write comments authors
	 private void writeAuthors(StringWriter sw, Sheet sheetImpl)
	 {
		  // Ids follow first appearance among notes: authors A, B, A give A=0 and B=1, and each
		  // name is written once.
		  int authorCount = 0;
		  String author;
		  
		  int nrShapes = sheetImpl.getDrawingImpl().getShapeCount();
		  
		  sw.write("<authors>");
		 
		  for (int i = 0; i < nrShapes; i++)
		  {
			  ShapeImpl shapeImpl = sheetImpl.getDrawingImpl().getShapeImpl(i);
					
			  if (shapeImpl instanceof CommentShape) 
                  if (shapeImpl.m_eShape == 4)
		      {
				   CommentShape cs = (CommentShape)shapeImpl;
			        // get the author info
				   author = cs.getAuthor();
			        // A repeated author is skipped, which keeps the author list and the ids in
			        // step.
			        if (!authorIds.containsKey(author))
				    {
					   sw.write("<author>");
					   sw.write(StyleWriter.encodeXML(author));
					   sw.write("</author>");
			
					   authorIds.put(author, String.valueOf(authorCount++));  // authorId="0"
				   }
		       }
		  }
		  
	        sw.write("</authors>");
	    }
	 
	// read the drawing anchor
	 private void readFromAnchor(DrawingAnchor anchor, IntRect anchorOffset, Element fromAnchor)
	 {
		 // Fills column 1, row 1 and the left and top offsets from a from element.
		 Point3 anchorPos = new Point3();
		 Point3  anchorFraction = new Point3();
		 
		 readAnchorPoints(anchorPos, anchorFraction, fromAnchor);
		 
		 anchor.setCol1(anchorPos.x);
		 anchor.setRow1(anchorPos.y);
		 anchorOffset.left = anchorFraction.x;
		 anchorOffset.top = anchorFraction.y;
	}
	 
	// read the drawing anchor
	 private void readToAnchor(DrawingAnchor anchor, IntRect anchorOffset, Element toAnchor)
	 {
		 Point3 anchorPos = new Point3();
		 Point3  anchorFraction = new Point3();
		 
		 readAnchorPoints(anchorPos, anchorFraction, toAnchor);
		 // Fills column 2, row 2 and the right and bottom offsets from a to element.
		 anchor.setCol2(anchorPos.x);
		 anchor.setRow2(anchorPos.y);
		 anchorOffset.right = anchorFraction.x;
		 anchorOffset.bottom = anchorFraction.y;
	}
	 
	// reads the points of an anchor
	 private void readAnchorPoints(Point3 anchorPos, Point3 anchorFraction, Element anchor)
	 {
	     // col
		 Element col = DomUtil.getChildNodeByTagName(anchor, "xdr:col");
		 // All four values must be present and numeric; a missing element or a value above the int
		 // range makes parseInt throw NumberFormatException.
		 Element colOff = DomUtil.getChildNodeByTagName(anchor, "xdr:colOff");
		 // Cell indexes are taken as written; the offsets are passed later to
		 // convertShapeOffsetsFromEmus.
		 anchorPos.x = Integer.parseInt(DomUtil.getValue(col));
		 anchorFraction.x = Integer.parseInt(DomUtil.getValue(colOff));
		     
		// row
		Element row = DomUtil.getChildNodeByTagName(anchor, "xdr:row");
		Element rowOff = DomUtil.getChildNodeByTagName(anchor, "xdr:rowOff");
		anchorPos.y = Integer.parseInt(DomUtil.getValue(row));
		anchorFraction.y = Integer.parseInt(DomUtil.getValue(rowOff));
	}
	 
	// parse the table parts of a worksheet
	public void ParseTableParts(Package  pack,
                                    BookEngine bookEngine,
                                    String       sheetPartName) {
	     // Stored for resolveRange and table creation on the sheet.
	     this.bookEngine = bookEngine;
	     
             Sheet sheetImpl = bookEngine.sheetImpl();
             String rootPath = "";
	     // The given name, resolved against "xl/worksheets/", is read as the table part itself.
	     String sheetPartName_relations = WorkbookReader.CombinePath("xl/worksheets/", 
                                                   sheetPartName);
	     try
		 {
                         String relationsPartName = WorkbookReader.GetCorrespondingRelations(sheetPartName_relations);
                         // The relations are read but passed to the helpers only; none of them use
                         // them here.
                         Hashtable relations = readRelationTargets(pack, "/"+relationsPartName);
			
			// read the part
			Document xmlDocument = DomUtil.parseXML(pack.GetPart("/"+sheetPartName_relations));
			Element root = xmlDocument.getDocumentElement();
	
			// <table ...					        
	                String tableName = null;
	                // A table without a name attribute is created with a null name.
	                if(DomUtil.hasAttribute(root, "name")) tableName = DomUtil.getAttribute(root, "name");
			CellRange4 location=null;
			// Without ref the location stays null; a ref that cannot be resolved throws, and the
			// whole table is skipped by the catch below.
			if(DomUtil.hasAttribute(root, "ref")){
				String refStr = DomUtil.getAttribute(root, "ref");
				location = resolveRange(sheetImpl,refStr);
			}
			// Created first so its columns exist before addTableColumns matches them by position.
			Table table = sheetImpl.getListObjects().Create(tableName, location);
			if(DomUtil.hasAttribute(root, "id")){
			   // Attributes that are absent leave the table's defaults in place.
			   table.setIndex(DomUtil.getAttributeAsInt(root, "id"));
			}
			if(DomUtil.hasAttribute(root, "displayName")){
			   table.setDisplayName(DomUtil.getAttribute(root, "displayName"));
			}
			if(DomUtil.hasAttribute(root, "totalsRowCount")){
			   table.setTotalRowCount(DomUtil.getAttributeAsInt(root, "totalsRowCount"));
			}
			if(DomUtil.hasAttribute(root, "totalsRowShown")){
			   table.setTotalRowShown(DomUtil.getAttributeAsBoolean(root, "totalsRowShown"));
			}
			if(DomUtil.hasAttribute(root, "insertRowShift")){
			   table.setInsertRowShift(DomUtil.getAttributeAsInt(root, "insertRowShift"));
			}
			// The autoFilter element is kept as raw XML and written back as is by
			// SerializeTableParts.
			Element autoFilter = DomUtil.getChildNodeByTagName(root, "autoFilter");
			if(autoFilter!=null)
			    setAutoFilterXml(table,autoFilter,relations);
			Element tableColumns = DomUtil.getChildNodeByTagName(root, "tableColumns");
			if(tableColumns!=null)
			   addTableColumns(table,tableColumns,relations);
			Element tableStyleInfo = DomUtil.getChildNodeByTagName(root, "tableStyleInfo");
			if(tableStyleInfo!=null)
			   applyTableStyle(table,tableStyleInfo,relations);
		 }
         catch (Exception e)
         {
			e.printStackTrace();
		 }
	 }
	
	/**
	 * Sets only the style attributes present; missing ones keep the table's defaults.
	 */
	private void applyTableStyle(Table table, Element tableStyleInfo, Hashtable relations) {
		if(DomUtil.hasAttribute(tableStyleInfo, "name")){
			table.setTableBuiltInStyles(DomUtil.getAttribute(tableStyleInfo, "name"));
		}
		if(DomUtil.hasAttribute(tableStyleInfo, "showRowStripes")){
			table.setRowStripes(DomUtil.getAttributeAsBoolean(tableStyleInfo, "showRowStripes"));
		}
	    if(DomUtil.hasAttribute(tableStyleInfo, "showColumnStripes")){
		    table.setColumnStripes(DomUtil.getAttributeAsBoolean(tableStyleInfo, "showColumnStripes"));
		  }
	}

	/**
	 * XML columns are matched to the table's existing columns by position: the i-th tableColumn
	 * updates column i.
	 */
	private void addTableColumns(Table table, Element tableColumns, Hashtable relations) {
	    ArrayList cols = table.getColumns();
		NodeList list = DomUtil.getChildNodesByTagName(tableColumns, "tableColumn");
	    for (int i= 0; i < list.getLength(); i++)
	    {
			TableColumn tabcol=null;
			Element col = (Element)list.item(i);
			if(DomUtil.hasAttribute(col, "id")){
				int id = DomUtil.getAttributeAsInt(col, "id");
				// The column is fetched only when an id is present, and the setters below depend
				// on it, so each tableColumn must carry an id and the table must have at least as
				// many columns as the XML lists.
				tabcol = (TableColumn) cols.get(i);
				tabcol.setId(id);
			}
			if(DomUtil.hasAttribute(col, "name")){
				 String name = DomUtil.getAttribute(col, "name");
				 tabcol.setName(name);
			}
			if(DomUtil.hasAttribute(col, "totalsRowLabel")){
				String totalsRowLabel = DomUtil.getAttribute(col, "totalsRowLabel");
				tabcol.setTotalRowLabel(totalsRowLabel);
			}
			if(DomUtil.hasAttribute(col, "totalsRowFunction")){
				String totalsRowFunction = DomUtil.getAttribute(col, "totalsRowFunction");
				tabcol.setTotalcalculation(totalsRowFunction);
			}
			Element calculatedColumnFormula = DomUtil.getChildNodeByTagName(col, "calculatedColumnFormula");
			if(calculatedColumnFormula!=null){
				String f = DomUtil.getValue(calculatedColumnFormula);
				tabcol.setCalculatedFormula(f);
			}
	    }
	}

	/**
	 * Stores the autoFilter element's XML on the table; transform errors are ignored and whatever
	 * text was produced is kept.
	 */
	private void setAutoFilterXml(Table table, Element autoFilter, Hashtable relations) {
		
		StringWriter sw=new StringWriter();
		 try
		 {
	            Transformer t = TransformerFactory.newInstance().newTransformer();
		        t.transform(new DOMSource(autoFilter), new StreamResult(sw));
		        
		 }
		 catch (TransformerException e)
		 {
		 }
		 String xml = sw.toString();
	     // Drops the declaration by keeping only the text after the first "?>".
	     xml = xml.substring(xml.indexOf("?>") + 2);
	     table.AutoFilterStream = xml;
	}

	/**
	 * Resolves the ref text with the workbook's calculation engine at row 0, column 0 of the
	 * sheet.
	 */
	private CellRange4 resolveRange(Sheet sheetImpl, String refStr) throws SheetException {
		Workbook bookImpl = (Workbook) sheetImpl.getBook();
		DataCache evalResult = bookImpl.m_cache.getCalcEngine().evaluate(refStr, sheetImpl, 0, 0, false, bookImpl.getGroup().getBasicLocaleInfo(536870912));
		// No result and a non-range result both throw, which stops ParseTableParts for this table.
		if(evalResult == null)
			throw new SheetException("null");
		CellRange4 range = evalResult.getRangeRef();
		if(range == null)
			throw new SheetException("null");
		return range;
	}

	// write Table parts
	 public void SerializeTableParts(Package        packageWriter,
                                           Sheet  sheetImpl, 
                                           Table table,
                                           String          tablePartsPartName)                                           
                                           throws IOException, SheetException
	 {
		  // Stored for consistency with the other writers; this method writes only to its own
		  // part.
		  this.packageWriter = packageWriter;
		  // The part is created with the table content type under the name from
		  // GeneratetablePartsName.
		  OutputStream os = packageWriter.CreatePart(tablePartsPartName, "application/vnd.openxmlformats-officedocument.spreadsheetml.table+xml");
		  StringWriter sw = new StringWriter();
		 
		  sw.write("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>");
		  sw.write("<table xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\" ");
		  int id = table.getIndex();
		  sw.write("id=\""+id+"\" ");
		  String name = table.getName();
		  sw.write("name=\""+encodeAttribute(name)+"\" ");
		  String displayName = table.getDisplayName();
		  sw.write("displayName=\""+encodeAttribute(displayName)+"\" ");
		  CellRange4 location = table.getLocation();
		  String ref = formatRange(location);
		  sw.write("ref=\""+ref+"\" ");
		  int insertRowShift = table.getInsertRowShift();
		  // Zero shift is left out, as are totalsRowShown when true and totalsRowCount when zero.
		  if(insertRowShift!=0)
		     sw.write("insertRowShift=\""+insertRowShift+"\" ");
		  boolean totalsRowShown = table.isTotalRowShown();
		  if(totalsRowShown==false)
		     sw.write("totalsRowShown=\"0\" ");
		  int totalsRowCount = table.getTotalRowCount();
		  if(totalsRowCount!=0)
		     sw.write("totalsRowCount=\""+totalsRowCount+"\" ");
		  sw.write(">");
		  
		  ///AutoFilter
		  String autoFilter = table.AutoFilterStream;
		  // A filter read from the source file is written back unchanged.
		  if(autoFilter!=null){
			  sw.write(autoFilter);
		  }
		  else{
			  CellRange4 refRange = table.getLocation();
			  // Otherwise the filter covers the table without its totals rows: rows 0 to 10 with
			  // one totals row give a filter ending at row 9.
			  if(totalsRowCount>0){
				  refRange = new CellRange4(refRange.getRow1(), refRange.getCol1(), 
				                    (refRange.getRow2()-totalsRowCount), refRange.getCol2(), refRange.getSheet1());
			  }
			  ref = formatRange(refRange);
			  sw.write("<autoFilter ref=\""+ref+"\"/>");
		  }
		  //tableColumns
		  int colsCount = table.getColumns().size();
		  // With no columns the tableColumns element is omitted entirely.
		  if(colsCount>0){
			  sw.write("<tableColumns count=\""+colsCount+"\">");
			  for(int i=0; i<colsCount; i++){
				  TableColumn column = (TableColumn) table.getColumns().get(i);
				  int colid = column.getId();
				  String colname = column.getName();
				  String totalsRowLabel = column.getTotalRowLabel();
				  String totalscalculation = column.getTotalscalculation();
				  String calculatedFormula = column.getCalculatedFormula();
				  sw.write("<tableColumn id=\""+colid+"\" "+"name=\""+encodeAttribute(colname)+"\" ");
				  if(totalsRowLabel!=null){
					  sw.write("totalsRowLabel=\""+encodeAttribute(totalsRowLabel)+"\" ");
				  }
				  // A function of "none", in any case, is treated like no function.
				  if(totalscalculation!=null && !totalscalculation.equalsIgnoreCase("none")){
					  sw.write("totalsRowFunction=\""+encodeAttribute(totalscalculation)+"\" ");
				  }
				  if(calculatedFormula!=null){
					  sw.write("calculatedColumnFormula=\""+encodeAttribute(calculatedFormula)+"\" ");
				  }
				  sw.write("/>");
			  }
			  sw.write("</tableColumns>");
		  }
		  //styles
		  String tablestyle = table.getTableBuiltInStyles();
		  // A table without a style, or with style "TableStyleMedium28" in any case, is written
		  // without tableStyleInfo.
		  if(tablestyle!=null && !tablestyle.equalsIgnoreCase("TableStyleMedium28")){
			  boolean rowStripes = table.isRowStripes();
			  boolean columnStripes = table.isColumnStripes();
			  sw.write("<tableStyleInfo name=\""+encodeAttribute(tablestyle)+"\" ");
			  sw.write("showRowStripes=\""+(rowStripes?"1":"0")+"\" ");
			  sw.write("showColumnStripes=\""+(columnStripes?"1":"0")+"\" ");
			  sw.write("/>");
		  }
		  sw.write("</table>");
		  os.write( sw.toString().getBytes("UTF-8"));
		}

	// encode a value for use inside a double-quoted XML attribute
	private static String encodeAttribute(String value) {
		// A null value becomes the text "null"; the five characters special in XML are escaped, so
		// a"b<c becomes a&quot;b&lt;c.
		String s = String.valueOf(value);
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\'': sb.append("&apos;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	// format Range
	private String formatRange(CellRange4 location) {
		Sheet sheetImpl = (Sheet) location.getSheet1();
		MutableText sb = new MutableText();
		 // The range's corner rows and columns and the fixed flags go to CopyUtil.formatArea,
		 // which appends the text to sb.
		 CopyUtil.formatArea(location.getRow1(), location.getCol1(), 
                                location.getRow2(), location.getCol2(), 
                                false,
                                false,
                                false,
                                false,
                                true,
                                sb);   
        return sb.toString();
	}
       
}
