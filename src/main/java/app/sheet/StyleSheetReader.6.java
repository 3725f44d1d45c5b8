package app.sheet;

import com.selnotia.docprops.BuiltInDocProperties;
import com.selnotia.docprops.CustomDocProperties;
import com.selnotia.docprops.PropertyType;
import com.selnotia.docprops.PropertyValue;

import formula.FormulaRef;
import formula.LocaleFactory;
import formula.SupBook;

import ooxml.opc.DomUtil;
import ooxml.opc.Relation;
import ooxml.opc.RelationSet;

import sheet.core.RangeParser;
import sheet.core.SheetException;
import xml.binding.NamespaceContext;
import xml.binding.XmlException;
import xml.binding.XmlReader;
import xml.binding.XmlReaderFactory;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class StyleSheetReader extends StyleReader {
    private ArrayList docPropertyElements = null;

	public static enum Element4Style {
		styleSheet,
		numFmts,
		numFmt,
		borders,
		border, bottom, diagonal, left, right, top, color,
		fills,
		fill, patternFill, bgColor, fgColor,
		fonts,
		font, b, charset, condense, extend, family, name, i, outline, scheme, shadow, strike, sz, u, vertAlign,
		cellStyleXfs,
		xf, alignment, protection,
		cellStyles,
		cellStyle,
		cellXfs,
		colors,
		indexedColors,
		rgbColor,
		dxfs,
		dxf,
		extLst,
		rFont,
		gradientFill, stop,
	};
	
	public static enum Attribute4Style{
		numFmtId,
		formatCode,
		count,
		diagonalDown, diagonalUp, outline,
		style,
		patternType,
		val,
		applyAlignment, applyBorder, applyFill, applyFont, applyNumberFormat, applyProtection, borderId, fillId, fontId, pivotButton, quotePrefix, xfId,
		name, builtinId, iLevel, hidden, customBuiltin,
		horizontal,indent,justifyLastLine,readingOrder,relativeIndent, shrinkToFit,textRotation, vertical,  wrapText,
		locked,
		rgb,
		type,
		top, bottom, left, right,
		degree
	};
	
	public static enum Element4Sheet {
		worksheet,chartsheet,
		dimension,
		sheetViews,sheetView,sheetFormatPr,
		sheetData,row,c,f,is,v,
		pageMargins,drawing,conditionalFormatting,cfRule,formula,
		cols,col,
		hyperlinks,hyperlink,
		pane,selection,
		autoFilter,filterColumn,customFilters,customFilter,filters,filter,top10,
		pageSetup,
		sheetPr,pageSetUpPr,outlinePr,
		rowBreaks,colBreaks,brk,
		headerFooter,oddFooter,oddHeader,
		printOptions,mergeCells,mergeCell,
		sheetProtection,tabColor,
		r,rPr,t,color,b,i,u,strike,shadow,sz, name, charset,rFont,
		si,
		colorScale,dataBar,iconSet,cfvo,
		dataValidations, dataValidation, formula1, formula2,  
		legacyDrawing, legacyDrawingHF,
		controls, control,
		externalBook,sheetNames,sheetName,sheetDataSet, definedNames,definedName,
		mc_AlternateContent,
		vertAlign,family,scheme,outline,
	};
	
	public static enum Attribute4Sheet{
		ref,
		tabSelected,workbookViewId,
		defaultRowHeight,defaultColWidth,
		r,spans,
		t, left,right,top,bottom,header,footer,
		aca,bx,ca,del1,del2,dt2D,dtr,
		r1,r2,si,r_id,sqref,dxfId,operator,type,priority,stopIfTrue,
		bestFit, collapsed,customWidth,customHeight,hidden,max,min,outlineLevel,style,width,
		tooltip,location,
		showFormulas,showGridLines,showZeros,showRowColHeaders,showOutlineSymbols,zoomScale,
		topLeftCell, rightToLeft,defaultGridColor, activePane,state,xSplit,ySplit,
		activeCell,activeCellId, 
		pane, 
		ht,s,customFormat,
		colId,blank, val,
		and,filterVal,percent,
		blackAndWhite,copies, firstPageNumber,fitToHeight,fitToWidth,orientation,pageOrder,paperSize,scale,codeName,
		enableFormatConditionsCalculation,filterMode,published,syncHorizontal,syncRef,syncVertical,transitionEntry,transitionEvaluation,
		autoPageBreaks,fitToPage,
		applyStyles,summaryBelow,summaryRight,
		count,manualBreakCount,
		id,display,gridLines,gridLinesSet,headings,horizontalCentered,verticalCentered,
		
		//spreadsheet protection
		password,autoFilter,
		deleteColumns, deleteRows, formatCells, formatColumns, formatRows, insertColumns, insertHyperlinks, insertRows,
		objects, pivotTables, scenarios, selectLockedCells, selectUnlockedCells, sheet, sort, zoomToFit, windowProtection,
		indexed, rgb, theme, tint,
		minLength,maxLength,showValue, 
		iconSet, reverse, 
		disablePrompts, xWindow, yWindow, allowBlank, error, errorStyle, errorTitle, prompt, promptTitle, showDropDown, showErrorMessage, showInputMessage,
		name, shapeId, 
		
		text, 
		view, zoomScalePageLayoutView,
		auto
	};

	private static final class ArrayFormulaInfo extends CellRange {
		final FormulaRef formula;

		ArrayFormulaInfo(FormulaRef ref, CellRange r) {
			super(r);
			this.formula = ref;
		}
	}

	private void readSheetProtection(Sheet sheet, XmlReader reader)
			throws XmlException, SheetException {
		Sheet.RWSheetImpl ws = sheet.getRWSheet();
		
		boolean objects = false;
		boolean scenarios = false;

		for (Iterator<Attribute4Sheet> it2 = reader.attributes().iterator(); it2.hasNext();) {
			Attribute4Sheet attr = (Attribute4Sheet) it2.next();
			switch (attr) {
			case password:
				ws.setProtectionPassword((short) RangeParser.getHexInt(reader.getText()));
				break;
			case sheet:
				ws.setSheetLocked(reader.getBoolean());
				break;
			case objects:
				objects = true;
				ws.setObjectsLocked(reader.getBoolean());
				break;
			case scenarios:
				scenarios = true;
				ws.setScenariosLocked(reader.getBoolean());
				break;
			case formatCells:
				ws.setFormatCellsLocked(reader.getBoolean());
				break;
			case formatColumns:
				ws.setFormatColumnsLocked(reader.getBoolean());
				break;
			case formatRows:
				ws.setFormatRowsLocked(reader.getBoolean());
				break;
			case insertColumns:
				ws.setInsertColumnsLocked(reader.getBoolean());
				break;
			case insertRows:
				ws.setInsertRowsLocked(reader.getBoolean());
				break;
			case insertHyperlinks:
				ws.setInsertHyperlinksLocked(reader.getBoolean());
				break;
			case deleteColumns:
				ws.setDeleteColumnsLocked(reader.getBoolean());
				break;
			case deleteRows:
				ws.setDeleteRowsLocked(reader.getBoolean());
				break;
			case selectLockedCells:
				ws.setSelectLockedCellsLocked(reader.getBoolean());
				break;
			case selectUnlockedCells:
				ws.setSelectUnlockedCellsLocked(reader.getBoolean());
				break;
			case sort:
				ws.setSortLocked(reader.getBoolean());
				break;
			case autoFilter:
				ws.setAutoFilterLocked(reader.getBoolean());
				break;
			case pivotTables:
				ws.setPivotTablesLocked(reader.getBoolean());
				break;
			}
		}
		// on a locked sheet, objects and scenarios that are not given are unlocked
		if(ws.isSheetLocked()) {
			if(!objects)ws.setObjectsLocked(false);
			if(!scenarios)ws.setScenariosLocked(false);
		}

	}
	
	private void readControls(Sheet sheet, XmlReader reader, RelationSet book_rels)
			throws XmlException, SheetException {
		for (Iterator<Element4Sheet> it = reader.childElements().iterator(); it.hasNext();) {
			Element4Sheet cc = (Element4Sheet) it.next();
			switch (cc) {
			case control:
				Control ctrl = new Control();
				for (Iterator<Attribute4Sheet> it2 = reader.attributes().iterator(); it2
						.hasNext();) {
					Attribute4Sheet attr = (Attribute4Sheet) it2.next();
					switch (attr) {
					case r_id:
						ctrl.caption = reader.getText();
						ctrl.target = book_rels.getRelation(ctrl.caption);
						break;
					case shapeId:
						ctrl.controlType = reader.getInt();
						break;
					case name:
						ctrl.name = reader.getText();
						break;
					}
				}
				sheet.getControls().add(ctrl);
				break;
			case mc_AlternateContent:
				HashMap<String,String> r_ids = new HashMap<String, String>();
				String ctrlText = reader.getElementText(it, r_ids);
				ctrl = new Control();
				ctrl.tag = ctrlText;
				sheet.getControls().add(ctrl);
				sheet.setUseAlternateContent(true);
				for(String rid : r_ids.keySet()) {
					ctrl = new Control();
					ctrl.caption = rid;
					ctrl.target = book_rels.getRelation(ctrl.caption);
					
					sheet.getControls().add(ctrl);
				}
				break;
			}
		}
	}
	
	private Hashtable<String,String> readExternalReferences(Element ele, Hashtable<String, Relation> book_rels) throws Exception {
		ele = DomUtil.getChildNodeByTagName(ele, "externalReferences");
		if(ele == null)return new Hashtable<String, String>();
		final Workbook book = LocaleFactory.bookImpl();
        final CalcEngine engine = book.getCalcEngine();
		engine.getReader(book, (short) 11, false);
		
		Hashtable<String,String> result = new Hashtable<String, String>();
		NodeList nodes = DomUtil.getChildNodesByTagName(ele, "externalReference");
		int id = 1;// ids start from 1
		for(int i = 0; i < nodes.getLength(); i++) {
			Element e2 = (Element)nodes.item(i);
			String rid = DomUtil.getAttribute(e2, "r:id");
			Relation rel = (Relation)book_rels.get(rid);
			String fileName = rel.getTarget();
			if(!fileName.startsWith("/xl/")) {
				fileName = "/xl/" + fileName;
			}
			int pos = fileName.lastIndexOf('/');
			String p = fileName.substring(0, pos);
			String f = fileName.substring(pos+1);
			RelationSet ext_book_rels = readRelations(p + "/_rels/" + f + ".rels");
			
			String path = readExternalBookPart(fileName, ext_book_rels);
			
			result.put(String.valueOf(id++), path);
		}
		return result;
		
	}
	
	private String readExternalBookPart(String fileName, RelationSet book_rels) throws SheetException,XmlException, IOException, SAXException, ParserConfigurationException {
		String path = null;
		try{
			
			final Workbook book = LocaleFactory.bookImpl();
            final CalcEngine engine = book.getCalcEngine();
	        
			InputStream inputStream = zipPackage.GetPart(fileName);
	
			XmlReaderFactory factory = new XmlReaderFactory();		
			NamespaceContext context = new NamespaceContext("http://schemas.openxmlformats.org/spreadsheetml/2006/main");
			context.add("r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
			context.add("mc", "http://schemas.openxmlformats.org/markup-compatibility/2006");
			XmlReader reader = factory.createXMLReader(context, Element4Sheet.class,Attribute4Sheet.class,inputStream);
						 
			for (Iterator<Element4Sheet> it = reader.childElements().iterator(); it.hasNext();) {
				Element4Sheet ele = (Element4Sheet) it.next();
				
				switch (ele) {
				
				case externalBook:
					path = readExternalBook(reader, book, engine, book_rels);
					break;
				}
			}	
		}catch(Throwable t) {
			throw t;
		}
		return path;
	}
		
	private String readExternalBook(XmlReader reader, Workbook book, CalcEngine engine, RelationSet book_rels) throws XmlException, SheetException {
		SupBook.RWExternalBook ext_sup = engine.makeExternalBook().getRWExternalBook();
		ArrayList<String> names = new ArrayList<String>();
		ArrayList<String> defined_names = new ArrayList<String>();
		String path = null;
		for (Iterator<Attribute4Sheet> it2 = reader.attributes().iterator(); it2
				.hasNext();) {
			Attribute4Sheet attr = (Attribute4Sheet) it2.next();
			switch (attr) {
			case r_id:
				path = book_rels.getTarget(reader.getText());
				break;
			}
		}
		
		for (Iterator<Element4Sheet> it = reader.childElements().iterator(); it.hasNext();) {
			Element4Sheet cc = (Element4Sheet) it.next();
			switch (cc) {
			case sheetNames:
				readSheetNames(reader, names);
				break;
			case definedNames:
				readDefinedNames(reader, defined_names);
				break;
			}
		}
		
		String zipFilePath = zipPackage.getZipFilePath();
		if(zipFilePath != null && !path.startsWith("/")) {
			path = resolveExternalPath(zipFilePath, path);
		}
		ext_sup.setName(path);
		ext_sup.addSheets(names);
		ext_sup.addNames(book.getGroup(), defined_names);
		engine.addExternalBook(ext_sup.getSupBook(), book);
		
		return path;
	}
	
	/**
	 * Resolves the path of an external book; a path that is not a URL is taken
	 * relative to the folder of the zip file.
	 */
	private String resolveExternalPath(String zipFilePath, String path) {
		File f = null;
		boolean isLocal = false;
		try {
			path = new URL(path).toURI().getPath();
		}catch(Exception e) {
			isLocal = true;
			//maybe local path
			try {
				path = URLDecoder.decode(path,"UTF-8");
			} catch (UnsupportedEncodingException e1) {
				
			}
		}
		if(path == null) {
			throw new AssertionError();
		}
		if(isLocal) {
			f = new File(new File(zipFilePath).getParent(),path);
		}else {
			f = new File(path);
		}
		
		try {
			return f.getCanonicalPath();
		} catch (IOException e) {
			return f.getAbsolutePath();
		}
	}
	
	private void readSheetNames(XmlReader reader,ArrayList<String> names) throws XmlException, SheetException{
		
		for (Iterator<Element4Sheet> it = reader.childElements().iterator(); it.hasNext();) {
			Element4Sheet cc = (Element4Sheet) it.next();
			switch (cc) {
			case sheetName:
				for (Iterator<Attribute4Sheet> it2 = reader.attributes().iterator(); it2
						.hasNext();) {
					Attribute4Sheet attr = (Attribute4Sheet) it2.next();
					switch (attr) {
					case val:
						names.add(reader.getText());
						break;
					}
				}
				break;
			}
		}
	}
	
	private void readDefinedNames(XmlReader reader,ArrayList<String> names) throws XmlException, SheetException{
		
		for (Iterator<Element4Sheet> it = reader.childElements().iterator(); it.hasNext();) {
			Element4Sheet cc = (Element4Sheet) it.next();
			switch (cc) {
			case definedName:
				for (Iterator<Attribute4Sheet> it2 = reader.attributes().iterator(); it2
						.hasNext();) {
					Attribute4Sheet attr = (Attribute4Sheet) it2.next();
					switch (attr) {
					case name:
						names.add(reader.getText());
						break;
					}
				}
				break;
			}
		}
	}

	private void readDocumentProperties() {
		LocaleFactory.bookImpl();
		readCoreProperties();
		readCustomProperties();
	}
	
	public enum Element4DocProperties {
		cp_category, dcterms_created, dc_creator, dc_description	, cp_keywords, cp_lastModifiedBy, cp_lastPrinted, dcterms_modified, dc_subject, dc_title,
		Properties,property,
		vt_lpwstr,vt_filetime,vt_r8,vt_i4,vt_int,vt_bool
	}
	public enum Attribute4DocProperties {
		name
	}
	
	private void readCustomProperties() {
		try {
			InputStream stream = zipPackage.GetPart("/docProps/custom.xml");
			if (stream == null)return;
			
			XmlReaderFactory factory = new XmlReaderFactory();		
			NamespaceContext ctx = new NamespaceContext("http://schemas.openxmlformats.org/officeDocument/2006/custom-properties");
			ctx.add("cp","http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			ctx.add("dc","http://purl.org/dc/elements/1.1/");
			ctx.add("dcterms","http://purl.org/dc/terms/");
			ctx.add("dcmitype","http://purl.org/dc/dcmitype/");
			ctx.add("xsi","http://www.w3.org/2001/XMLSchema-instance");
			ctx.add("vt","http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");
			XmlReader reader = factory.createXMLReader(ctx, Element4DocProperties.class,Attribute4DocProperties.class,stream);
			
			CustomDocProperties property = LocaleFactory.bookImpl().getCustomDocumentProperties();
			
			for (Iterator<Element4DocProperties> it = reader.childElements().iterator(); it.hasNext();) {
				Element4DocProperties ele = (Element4DocProperties) it.next();
				
				switch (ele) {
				case property:
					ParseCustomProperty(reader,property);
					break;
				default:
					System.out.println("core element need to be handled");
				}
			}	
		}catch(Exception e) {
			e.printStackTrace();
		}
		
	}
	
	public void ParseCustomProperty(XmlReader reader, CustomDocProperties customDocumentProperties) throws XmlException {
		PropertyValue property = null;
		for (Iterator<Attribute4DocProperties> it2 = reader.attributes().iterator(); it2
				.hasNext();) {
			Attribute4DocProperties attr = (Attribute4DocProperties) it2.next();
			switch (attr) {
			case name:
				property = customDocumentProperties.Add(reader.getText());
				break;
			}
		}
		for (Iterator<Element4DocProperties> it = reader.childElements().iterator(); it.hasNext();) {
			Element4DocProperties cc = (Element4DocProperties) it.next();
			
			switch (cc) {
			case vt_lpwstr:
				property.setPropertyType(PropertyType.String);
				property.setText(reader.getText());
				break;
			case vt_filetime:
				property.setPropertyType(PropertyType.DateTime);
				property.setDateTime(parseDate(reader.getText()));
				break;
			case vt_r8:
				property.setPropertyType(PropertyType.Double);
				property.setDouble(reader.getDouble());
				break;
			case vt_i4:
				property.setPropertyType(PropertyType.Int32);
				property.setInt32(reader.getInt());
				break;
			case vt_int:
				property.setPropertyType(PropertyType.Int);
				property.setInteger(reader.getInt());
				break;
			case vt_bool:
				property.setPropertyType(PropertyType.Bool);
				property.setBoolean(reader.getBoolean());
				break;
			}
		}
	}
	
	private void readCoreProperties() {
		try {
			InputStream stream = zipPackage.GetPart("/docProps/core.xml");
			if (stream == null)return;
			
			XmlReaderFactory factory = new XmlReaderFactory();		
			NamespaceContext ctx = new NamespaceContext("http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			ctx.add("cp","http://schemas.openxmlformats.org/package/2006/metadata/core-properties");
			ctx.add("dc","http://purl.org/dc/elements/1.1/");
			ctx.add("dcterms","http://purl.org/dc/terms/");
			ctx.add("dcmitype","http://purl.org/dc/dcmitype/");
			ctx.add("xsi","http://www.w3.org/2001/XMLSchema-instance");
			ctx.add("vt","http://schemas.openxmlformats.org/officeDocument/2006/docPropsVTypes");
			XmlReader reader = factory.createXMLReader(ctx, Element4DocProperties.class,Attribute4DocProperties.class,stream);
			
			BuiltInDocProperties property = LocaleFactory.bookImpl().getBuiltInDocumentProperties();
			
			for (Iterator<Element4DocProperties> it = reader.childElements().iterator(); it.hasNext();) {
				Element4DocProperties ele = (Element4DocProperties) it.next();
				
				switch (ele) {
				case cp_category:
					property.setCategory(reader.getText());
					break;
				case cp_keywords:
					property.setKeywords(reader.getText());
					break;
				case dc_creator:
					property.setAuthor(reader.getText());
					break;
				case dc_description:
					property.setComments(reader.getText());
					break;
				case dcterms_created:
					property.setCreationDate(parseDate(reader.getText()));
					break;
				case cp_lastModifiedBy:
					property.setLastAuthor(reader.getText());
					break;
				case cp_lastPrinted:
					property.setLastPrinted(parseDate(reader.getText()));
					break;
				case dcterms_modified:
					property.setLastSaveDate(parseDate(reader.getText()));
					break;
				case dc_title:
					property.setTitle(reader.getText());
					break;
				case dc_subject:
					property.setSubject(reader.getText());
					break;
				default:
					System.out.println("core element need to be handled");
				}
			}	
		}catch(Exception e) {
			
		}
		
	}
	
	private Date parseDate(String text) {
		try {
			SimpleDateFormat   format   =   new   SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'"); 
			return format.parse(text); 
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

}
