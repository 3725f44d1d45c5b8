package app.sheet;

import sheet.core.FileException;
import sheet.core.MutableText;
import sheet.core.RangeParser;
import sheet.core.SheetException;
import sheet.core.StringParser;
import xml.binding.NamespaceContext;
import xml.binding.XmlException;
import xml.binding.XmlReader;
import xml.binding.XmlReaderFactory;
import app.richtext.RichText;
import formula.FormulaRef;
import formula.LocaleFactory;
import ooxml.opc.RelationSet;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * Reads the worksheet parts of an xlsx package.
 */       
public class StyleSheetReader extends StyleReader{
  
    private static final class ArrayFormulaInfo extends CellRange2{

		final FormulaRef formula;
        
        ArrayFormulaInfo(final FormulaRef _frmRef, final CellRange2 _range){
            super(_range);
            this.formula = _frmRef;
        }
    }   

	private ArrayList formatList;    
    private Document document = null;
	private ArrayList colorList;
    private ArrayList richTextList;
    // array formulas by column
    private ArrayFormulaInfo[] arrayFormulas;
    
    private void readWorksheet( final String URN ) throws SheetException, XmlException, IOException, SAXException, ParserConfigurationException {
        try {
            final Sheet sheet = LocaleFactory.sheetImpl();
            arrayFormulas = new ArrayFormulaInfo[0];
            
            prepareSheet( sheet );
            
            // empty header/footer by default
            sheet.getPrintInfo().setHeader("");
            sheet.getPrintInfo().setFooter("");            
            
            int nSlash = URN.lastIndexOf("/");
            String relsName = URN.substring(0, nSlash) +"/_rels"+ URN.substring(nSlash) + ".rels";
            RelationSet relations = relationsOf( relsName );            	
            final InputStream inStream = LocalizedInstances.GetPart( URN );
            XmlReaderFactory rf = new XmlReaderFactory();
            NamespaceContext namespaceContext = new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
            namespaceContext.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
            namespaceContext.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
            XmlReader xmlReader = rf.createXMLReader( namespaceContext, Element4Sheet.class, Attribute4Sheet.class, inStream );
            
            int state = 0;
            
            for( final Iterator iter = xmlReader.childElements().iterator(); iter.hasNext(); ) {
                final Element4Sheet element = (Element4Sheet)( iter.next() );
                switch( element ) {
                case sheetPr:
                        readSheetProperties( xmlReader );
                    break;
                case dimension:
                    readDimension( xmlReader );
                    break;
                case sheetViews:
                    readSheetViews( xmlReader );
                    break;
                case sheetFormatPr:
                    readSheetFormat( xmlReader );
                    break;
                case cols:
                    readColumns( xmlReader );
                    break;

                case sheetData:
                    readRows( xmlReader );
                    break;
                case sheetProtection:
                    readSheetProtection( sheet, xmlReader );
                    state = sheet.suspendProtection();
                    break;
                case mergeCells:
                    readMergeCells( xmlReader );
                    break;
                case conditionalFormatting:
                    readConditionalFormatting( xmlReader );
                    break;
                case dataValidations:
                    readDataValidations( xmlReader );
                    break;
                case hyperlinks:
                    readHyperlinks( xmlReader, relations );                    
                    break;
                case pageMargins:
                    readPageMargins( xmlReader );
                    break;
                case pageSetup:
                    readPageSetup( xmlReader, relations );
                    break;
                case printOptions:
                    readPrintOptions( xmlReader );
                    break;
                case headerFooter:
                    readHeaderFooter( xmlReader );
                    break;                    
                case drawing:
                    readDrawing(xmlReader, relations);
                    break;
                case legacyDrawing:
					readLegacyDrawing(xmlReader, relations);
                    break;
                case legacyDrawingHF:
					readLegacyDrawingHeaderFooter(xmlReader, relations);
                    break;
                case rowBreaks:
                    readRowBreaks( xmlReader );
                    break;
                case colBreaks:
					readColumnBreaks(xmlReader );
                    break;
                case autoFilter:
					readAutoFilter(xmlReader );
                    break;
				case controls:
					readControls(sheet, xmlReader, relations);
					break;
                }
            }
            
            sheet.m_rowInfo.complete();            
            sheet.m_colInfo.complete();

            finishSheet( sheet, relations );
            sheet.resumeProtection( state );
        }
        finally {
            document = null;
        }
    }
 
    private void readRows( final XmlReader xmlReader ) throws SheetException, XmlException {
        final Sheet sheet = LocaleFactory.sheetImpl();
        final Workbook book = LocaleFactory.bookImpl();
        final RangeParser rp = new RangeParser();
        // ------------------------    
        // formulas in the sheet
        final ArrayList sharedFormulas = new ArrayList();
        final Map arrayRanges = new HashMap();
        // formats already created, by style index
        final Map backup = new HashMap();
        
        for( final Iterator lIt = xmlReader.childElements().iterator(); lIt.hasNext(); ) {
            switch( ( (Element4Sheet)( lIt.next() ) ).ordinal() ) {
              case 7 /*row*/ :
                SheetCell cell;
                CellFormat dXF;
                boolean isCustomFormat = false;
                boolean isCustomHeight = false;
                boolean isCollapsed = false;
                boolean isHidden = false;
                int row = -1;
                int col = 0;
                int heightInTwips = sheet.getDefaultRowHeight();
                int outlineLevel = 0;
                int s = 0;

                for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
                    switch( (Attribute4Sheet)( iter.next() ) ) {
                      case s :
                        s = xmlReader.getInt(); 
                        break;
                      case r :
                        row = xmlReader.getInt();
                        break;
                      case spans : {
                        String token = xmlReader.getText();
                        final int pos = token.indexOf(' ');
                        if( pos != -1 ) {
                            token = token.substring( 0, pos );
                        }
                        final CellRange2 range = rp.getArea( token );
                        range.transpose();
                        col = range.getCol2();
                        break;
                      }
                      case collapsed :
                        isCollapsed = xmlReader.getBoolean();
                        break;
                      case customFormat :
                        isCustomFormat = xmlReader.getBoolean();
                        break;
                      case customHeight :
                        isCustomHeight = xmlReader.getBoolean();
                        break;
                      case hidden :
                          isHidden = xmlReader.getBoolean();
                        break;
                      case ht :
                          heightInTwips = (int)(xmlReader.getDouble() * 20d);
                          break;
                      case outlineLevel :
                          outlineLevel = xmlReader.getInt();
                          break;
                    }
                }
                if( row >= 0 ) {
                    final CellArray cells = sheet.initRow( row - 1 );
                    final int rowLim = 5000;
                    int maxRows = sheet.m_rows.getSize();
                    if( row > rowLim && row > maxRows ) {
                        sheet.m_rows.setSize( row + rowLim, false );
                    }
                    cells.setSize( col + 1, false );
                    maxRows = formatList.size();
                    if( isCustomHeight || isCustomFormat || isHidden || isCollapsed || outlineLevel != 0 ) {
                        if( s < 0 || s >= maxRows ) {
                          s = 0;
                        }
                        dXF = (CellFormat)( book.newFormat( (CellFormat)( formatList.get( isCustomFormat ? s : 0 ) ) ) );
                        sheet.setRowInfo( row-1, row-1,!isCustomHeight, sheet.getDefaultRowHeight() == heightInTwips, heightInTwips, dXF,  outlineLevel, isCollapsed, isHidden );                         
                        
                    }

                    if( arrayFormulas.length <= col ) {
                        // extend array for new cells
                        arrayFormulas = (ArrayFormulaInfo[])( makeNewArray( arrayFormulas, col + 1 ) );
                    }
                    
                    for( final Iterator it = xmlReader.childElements().iterator(); it.hasNext(); )
                        switch( (Element4Sheet)( it.next() ) ) {
                          case c : {
                              String token = null;
                              String typeName = null;
                              cell = null;
                              s = 0;
                              
                              for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
                                  switch( (Attribute4Sheet)( iter.next() ) ) {
                                    case t :
                                      typeName = xmlReader.getText();
                                      break;
                                    case r :
                                      token = xmlReader.getText();
                                      break;
                                    case s :
                                      s = xmlReader.getInt();
                                      break;
                                  }
                              }
                              CellPosition cellFromtokenPos;
                              try {
                                  cellFromtokenPos = rp.getCell( token );
                              } 
                              catch( final FileException fe ) {
                                  continue;
                              }
                             
                              // value type code; a cell without a type holds a number (3)
                              int type = 3;
                              if( typeName != null ) {
                                  type = parseValueType( typeName );
                              }
                              
                              if( s < 0 || s >= formatList.size() ) {
                                  s = 0;
                              }
                              if( backup.containsKey(  new Integer( s ) ) ) {
                                  dXF = (CellFormat)backup.get( new Integer( s ) );
                              }
                              else {
                                    dXF = (CellFormat)(book.newFormat( (CellFormat)( formatList.get( s ) ) ) );
                                  backup.put( new Integer( s ), dXF );
                              }
                               double dkaIndexAliasClass = Double.NaN;
                              boolean Font = false;
                              cell = null;
                            MutableText richBuffer= new MutableText();
                              if( token.equalsIgnoreCase( "C5" ) ){
                                int test;
                                test = 0;
                              }
                              for( final Iterator itCell = xmlReader.childElements().iterator(); itCell.hasNext(); ) {
                                  switch( ( (Element4Sheet)( itCell.next() ) ).ordinal() ) {
                                    case 9 /*f*/ :                                
                                        try{
                                            cell = readCellFormula( sheet, xmlReader, sharedFormulas, cellFromtokenPos, arrayRanges );
                                        }catch(Exception e){
                                            ;
                                        }
                                        break; 
                                    case 10 /*is*/ : 
                                         richBuffer = readInlineString( xmlReader );
                                      Font = true;
                                      break;
                                    case 11 /*v*/ :
                                      Font = true;
                                      switch( type ) {
                                        case 0 :
                                        case 2 :
                                        case 3 :
                                        case 4 :
                                          dkaIndexAliasClass = xmlReader.getDouble();
                                          break;
                                        case 1 :
                                          dkaIndexAliasClass = parseErrorCode( xmlReader.getText() );
                                          break;
                                        case 5 :
                                          richBuffer = new MutableText( xmlReader.getText() );
                                          break;
                                        default:
                                           Font = false;
                                      }
                                      break;
                                  }
                              }
                             if( cell == null) {
                                 final ArrayFormulaInfo arrayInfo;
                                 if( arrayFormulas.length > cellFromtokenPos.getCol() && (arrayInfo = (ArrayFormulaInfo)(ArrayFormulaInfo)arrayFormulas[cellFromtokenPos.getCol()]) != null
                                    ) {
                                    if( arrayInfo.contains( cellFromtokenPos ) ) {
										cell = createFormulaCell( sheet, cellFromtokenPos.getRow(), cellFromtokenPos.getCol(), arrayInfo.formula );                                    }
                                    else {
                                        arrayFormulas[cellFromtokenPos.getCol()] = null;
                                    }
                                }
                            }
                            if( Font ){
                                if( cell == null ) {
                                    cell = new SheetCell( sheet, dXF );
                                }
                                switch( type ) {
                                  case 0: // boolean
                                    cell.setValue( dkaIndexAliasClass != 0.0d );
                                    break;
                                  case 1: // error
                                    cell.setError( (short)dkaIndexAliasClass );
                                    break;
                                  case 2:
                                     cell.setValue( richBuffer );
									 break;
                                  case 3: // number
                                     cell.setValue( dkaIndexAliasClass );
                                     break;
                                  case 4: { // index into the shared strings
                                            final int sharedIndex = (int)dkaIndexAliasClass;
                                            if( sharedIndex >= 0 && sharedIndex < richTextList.size() ) {
                                                final MutableText rt = (MutableText)( richTextList.get( sharedIndex ) );
                                                if(rt instanceof RichText){
                                                   cell.setMFCharBuffer( (RichText) rt );
                                                }
                                                else{
                                                     cell.setValue( rt );
                                                }
                                            }
                                     break;
                                  }
                                  case 5:                                     
                                     cell.setValue( richBuffer );
                                 break;
                                }
                            }
                            if( cell == null ) {
                                cell = new SheetCell( sheet, dXF );
                            }
                            else {
                                cell.setFormat( dXF );
                            }
                            cells.growCells( cellFromtokenPos.getCol() );
                            cells.setCell(cellFromtokenPos.getCol(), cell);
                            break;
                          }
                        }
                    cells.shrink();
                }
            
            }
        }
    }       
  
	private SheetCell readCellFormula( final Sheet sheet, final XmlReader xmlReader, final ArrayList sharedFormulas, final CellPosition cellPos, final Map arrayRanges )
            throws FileException, IOException, FormulaException, XmlException 
    {                
        CellRange2 arrayFormulaRange = null;
        int sharedIndex = -1;
        // formula type: 0 array, 2 normal (default), 3 shared
        int frmType = 2;
        String frmString;
        final RangeParser rp = new RangeParser();
        final Workbook workbook = LocaleFactory.bookImpl(); 
        ResolvableFormula frmRef = null;        
        
        for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
            switch( (Attribute4Sheet)iter.next() ) {
              case t:
                frmType = parseCellType( xmlReader.getText() );
                break;
              case ref:
                arrayFormulaRange = rp.getArea( xmlReader.getText() );
                break;
              case si:
                sharedIndex = xmlReader.getInt();
                break;
            }
        }
        frmString = xmlReader.getText();

        
        if( frmType == 3 && sharedIndex < sharedFormulas.size() ) {
            final FormulaRef frm = (FormulaRef)(FormulaRef)sharedFormulas.get( sharedIndex );
            return frm != null ? createFormulaCell( sheet, cellPos.getRow(), cellPos.getCol(), frm ) : null;
        }
   
        boolean goon = true;
        if( frmType != 0 ) {
            for( final Iterator it = arrayRanges.keySet().iterator(); it.hasNext();){
                // If the current cell is in an array formula range,
                // we have already parsed the formula for this cell -
                // we can skip the rest of the work.
                if( ((CellRange2)it.next()).contains( cellPos ) ) {
                    goon = false;
                }
            }
        }
        else {
            arrayRanges.put( new CellRange2( arrayFormulaRange ), frmString );
        }
        if( !goon ) {
            return null;
        }
        
		String opCode = resolveString( frmString );
        
        // unresolved references become #REF!
        if( opCode == null || opCode.indexOf( "#REF" ) != -1 ) {
			opCode = "#REF!";
        }

        if( opCode.equalsIgnoreCase( "+P40*0.485" ) ){
            int test=0;
            test++; 
        }
		final StringParser symbols = workbook.getGroup().getStringParser( opCode );
        final CalcEngine xlFormulaEngine = workbook.getCalcEngine(); // Formula parser
        
		try {
            frmRef = xlFormulaEngine.parse( symbols, workbook, 
                    sheet, cellPos.getRow(), cellPos.getCol(), 
                    0x3000
                    | 
                    ( (frmType == 0)  ? 16384 : 0 )
                    | 0x400000,
                    null, 
                    workbook.getGroup().getBasicLocaleInfo( 1073741828 ) );
        } catch ( FormulaException fe ) {
            System.err.println( "Cell address:"+cellPos.toString() + " Formula:" + opCode );
            throw fe;
        } finally {
            workbook.getGroup().release( symbols );
        }
        
        
        if( frmType == 3 ) {
            // save this for later reuse
            while( sharedFormulas.size() <= sharedIndex ) {
                sharedFormulas.add( null );
            }
			sharedFormulas.set( sharedIndex, frmRef );
               }
        // save for array formula range
        if( frmType == 0 ) {
            if( arrayFormulas.length <= arrayFormulaRange.getCol2() ) {
                final ArrayFormulaInfo[] arrayInfos = new ArrayFormulaInfo[arrayFormulaRange.getCol2() + 1];
                if( arrayFormulas.length > 0 ) {
                    java.lang.System.arraycopy( arrayFormulas, 0, arrayInfos, 0, arrayFormulas.length );
                }
                arrayFormulas = arrayInfos;
            }
            
			((FormulaRef) frmRef).setArrayRange( xlFormulaEngine, arrayFormulaRange.getRow1(), arrayFormulaRange.getCol1(),
                	arrayFormulaRange.getRow2(), arrayFormulaRange.getCol2() );
            final ArrayFormulaInfo info = new ArrayFormulaInfo( (FormulaRef) frmRef, arrayFormulaRange );
            for( int i = arrayFormulaRange.getCol1(); i <= arrayFormulaRange.getCol2(); i += 1 ) {
                arrayFormulas[i] = info;
            }
        }
        return frmRef != null ? createFormulaCell( sheet, cellPos.getRow(), cellPos.getCol(), (FormulaRef) frmRef ) : null;
    }
    
    private void readSheetFormat( final XmlReader xmlReader ) throws SheetException, XmlException {
        final Sheet sheet = LocaleFactory.sheetImpl();
        for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
            switch( (Attribute4Sheet)( iter.next() ) ) {
              case customHeight:
                sheet.setDefRowHeightAuto( !xmlReader.getBoolean() ); // in xml logic of condition is opposite. 
                break;
              case defaultColWidth:
                sheet.setDefaultColumnWidth( (int)( xmlReader.getDouble() * 256d ) );
                break;
              case defaultRowHeight:
                sheet.setDefaultRowHeight( (int)( xmlReader.getDouble() * 20d ) );
                break;
            }
        }
    }
    
    private void readSheetViews( final XmlReader xmlReader ) throws SheetException, XmlException {
        final Sheet sheet = LocaleFactory.sheetImpl();
        final SheetViewState viewPositions = LocaleFactory.getSheetViewInfo();
        final RangeParser rp =  new RangeParser();
        for( final Iterator lIt = xmlReader.childElements().iterator(); lIt.hasNext(); ) {
            switch( (Element4Sheet)( lIt.next() ) ) {
                 case pane: {
                    int position = 3;
                    int horzSplit = 0, vertSplit = 0, xZoomOffset = 0, yZoomOffset = 0;
                    String paneState = "";
                    for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
                        switch( (Attribute4Sheet)( iter.next() ) ) {
                          case xSplit:
                            horzSplit = xmlReader.getInt();
                            break;
                          case ySplit:
                            vertSplit = xmlReader.getInt();                            
                            break;
                          case topLeftCell: {
                              final CellPosition ref = rp.getCell( xmlReader.getText() );
                              xZoomOffset = ref.getRow();
                              yZoomOffset = ref.getCol();                            
                            break;
                          }
                          case activePane:
                            position = parseAnchorPosition( xmlReader.getText() );
                            break;
                          case state:
                            paneState = xmlReader.getText();
                            break;
                        }
                    }
                    if( paneState == null )  paneState = "";
                    viewPositions.setPane( paneState.equalsIgnoreCase( "frozen" ) || paneState.equalsIgnoreCase( "frozenSplit" ), 
                    		paneState.equalsIgnoreCase( "frozen" ), horzSplit, vertSplit,
                    		xZoomOffset, yZoomOffset, position );      
                    break;
                 }
                 case sheetView : {
                    int xZoomOffset = 0;
                    int yZoomOffset = 0;
                    int zoom = 100;
                    boolean pageLayoutView = false;
                    boolean pageBreakView = false;                    
                    boolean haveShowGridlinesFlag, showZeros, showRowColumnHdr, showOutlineOff,
                            showFormulas, convertArgbColors, frozenWarningShown,
                            setDefaultGridColor, mirroredWindow, viewTabSelected, 
                            mfPasswordProtected;
                    haveShowGridlinesFlag = true;       //Default
                    showZeros = true;                   //Default
                    showRowColumnHdr = true;            //Default
                    showOutlineOff = false;
                    showFormulas = false;
                    convertArgbColors = false;
                    frozenWarningShown = false;
                    setDefaultGridColor = true;
                    mirroredWindow = false;
                    viewTabSelected = false;
                    mfPasswordProtected = false;
                    
                    for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
                        switch( (Attribute4Sheet)( iter.next() ) ) {
                          case windowProtection:
                            mfPasswordProtected = xmlReader.getBoolean();
                            break;
                          case showFormulas :
                            showFormulas = xmlReader.getBoolean();
                            break;
                          case showGridLines:
                            haveShowGridlinesFlag = xmlReader.getBoolean();
                            break;
                          case showRowColHeaders:
                            showRowColumnHdr = xmlReader.getBoolean();
                            break;
                          case showZeros:
                            showZeros = xmlReader.getBoolean();
                            break;
                          case defaultGridColor:
                            setDefaultGridColor = xmlReader.getBoolean();
                            break;
                          case rightToLeft:
                            mirroredWindow = xmlReader.getBoolean();
                            break;
                          case tabSelected:
                            viewTabSelected = xmlReader.getBoolean();
                            break;
                          case zoomScale:
                            zoom = xmlReader.getInt();                          
                            LocaleFactory.getSheetViewInfo().setScaleFromState( (short)zoom, null );
                            break;
                          case zoomScalePageLayoutView:
                            zoom = xmlReader.getInt();
                            break;
                          case topLeftCell: {
                            final CellPosition ref = rp.getCell( xmlReader.getText() );
                            xZoomOffset = ref.getRow();
                            yZoomOffset = ref.getCol();                            
                            break;
                          }
                         case view: {
                            final String viewStr = xmlReader.getText();
                            pageLayoutView = viewStr.equalsIgnoreCase( "pageLayout" );
                            pageBreakView = viewStr.equalsIgnoreCase( "pageBreakPreview" );
                            zoom = 100;
                            break;
                         }
                        }
                    }
                    if( pageBreakView ) {
                        viewPositions.setEndAndGet(true, pageBreakView );
                    }
                    
                    if( pageLayoutView || zoom != 100 ) {
                        viewPositions.setActiveCellFlag( (short)zoom, pageLayoutView );
                    }
                    
                    if( mfPasswordProtected ) {
                        sheet.setEnableProtection( true );
                    }
                    viewPositions.restoreViewFlagsWithTop( showFormulas, haveShowGridlinesFlag, 
                        showRowColumnHdr, convertArgbColors, showZeros, setDefaultGridColor,
                    	mirroredWindow, frozenWarningShown, showOutlineOff, viewTabSelected,
                        xZoomOffset, yZoomOffset, null );
                    if( mfPasswordProtected ) {
                        sheet.setEnableProtection(true);
                    }
                    break;
                 }
                case selection: {
                    CellPosition cellPos = null;
                    CellRange2 range = null;
                    for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
                        switch( (Attribute4Sheet)( iter.next() ) ) {
                          case activeCell:
                            cellPos = rp.getCell( xmlReader.getText() );
                            break;
                          case sqref: {
                            String rString = xmlReader.getText();
                            final String[] str = rString.split(" ");
                            if( str.length > 1 ) {
                                rString = str[0];
                            }
                            range = rp.getArea( rString );
                            break;
                          }
                        }
                    }
                    if (range != null)
                      viewPositions.getSelection().setSelection( range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2() );
                    if (cellPos != null)
                      viewPositions.getSelection().setActive( cellPos.getRow(), cellPos.getCol() );
                    break;
                }
            }
        }
    }
    
      
    private void readDimension( final XmlReader xmlReader ) throws SheetException, XmlException {
        final Sheet sheet = LocaleFactory.sheetImpl();        
        for( final Iterator iter = xmlReader.attributes().iterator(); iter.hasNext(); ) {
            switch( (Attribute4Sheet)( iter.next() ) ) {
              case ref: {
                final String rString = xmlReader.getText();
                final CellRange2 range = new RangeParser().getArea( rString );
                sheet.m_rows.setSize( range.getRow2() + 1, false ); // (row2 is inclusive)
                break;
              }
            }
        }  
    } 
    
}
