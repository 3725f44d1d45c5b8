/*
 * Supplies localized UI strings for printing, one instance per UI locale. getResources first asks
 * the SharedContext for an instance registered under this class's id; failing that it looks in a
 * static table shared by all contexts, under a lock, and creates a localized instance when none is
 * cached, falling back to a plain instance if creation throws. The result is cached in the table
 * and registered with the context, so later calls on either path reuse it.
 */
package app.printing;

import sheet.core.LocaleTypeKey;
import sheet.core.LocaleUtils;
import sheet.core.ObjectTable;
import sheet.core.ResourceLoader;
import sheet.core.SharedContext;

public class PrintResources extends ResourceLoader implements ResourceLoader.UIClassGroup {
	protected static final String resourceKeys[]={"rscPaneNotVisible","rscPrint","",
			"rscPrevious","","rscZoomOut","rscSetup","rscClose","","rscNewTab"
			};
	
	protected static final String editorSubExtras[]=new String[0];
	private static final String strings[]={/*rscPaneNotVisible*/"", /*rscPrint*/"", "",
		/*rscPrevious*/"", "", /*rscZoomOut*/"", /*rscSetup*/"", /*rscClose*/"","",
		/*rscNewTab*/""};
	private static int stringsInstanceId=allocateId();
	
	// Table for localizedResources for each language we use
	private static ObjectTable localeTable=new ObjectTable(4);
	
	public String getResourceData(int id) {
		int idx=mapToLocal(id,1073741824);
		// mapToLocal turns the id into an index into strings; a negative index yields null.
		return idx>=0 ? strings[idx] : null;
	}

	public PrintResources() {
		super(stringsInstanceId);
	}
	
	public static PrintResources getResources(SharedContext sct) {
		return getResources(sct,sct!=null?sct.getUILocale() : 0);
	}
	
	public static PrintResources getResources(SharedContext sct,int lcidUI) {
		if(lcidUI==0) lcidUI=LocaleUtils.getDefault();		 
		LocaleTypeKey ret=sct!=null?sct.getLocaleObj(stringsInstanceId,0,lcidUI) : null;
		if(ret==null) {
			PrintResources res;
			synchronized(localeTable) {
				LocaleTypeKey cached=localeTable.get(0,lcidUI);
				if(cached==null) {
					try {
						res=(PrintResources)uiGroup.createLocalizedInstance(PrintResources.class,lcidUI);
					} catch(Throwable t) {
						res=new PrintResources();
					}
					res.m_lcidUI=lcidUI;
					localeTable.add(res);
				}
				else res=(PrintResources)cached;
			}
			if (sct != null) sct.addLocaleObj(res);
			return res;
		}
		return (PrintResources)ret;
	}
}
