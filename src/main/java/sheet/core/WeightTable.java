package sheet.core;

public class WeightTable extends CollationBase {
    @Override
    protected void onInitialize() {
    	this.loadSortRange((char)0x0000, (char)0x036F, "");
    	this.loadSortRange((char)0x1E00, (char)0x1EFF, ""); 
    	this.loadSortRange((char)0x2000, (char)0x267F, ""); 
    	this.loadSortRange((char)0x2700, (char)0x27BF, ""); 
    	this.loadSortRange((char)0x2800, (char)0x28FF, ""); 
    	this.loadSortRange((char)0xFB00, (char)0xFB4F, ""); 
    	this.loadSortRange((char)0xFE20, (char)0xFE2F, ""); 
    	this.loadSortRange((char)0xFE50, (char)0xFE6F, ""); 
    	this.loadSortRange((char)0xFF00, (char)0xFFEF, ""); 
    	this.loadSortSequences(""); 
    	this.loadCompressions("");
    }

    public static WeightTable getWeightTable(LocaleContext locale) {
    	return getWeightTable(locale, (locale != null?locale.getUILocale():0));
    }
    public static WeightTable getWeightTable(LocaleContext locale, int nDefaultLocale) {
    	if (nDefaultLocale == 0)
    		nDefaultLocale = LocaleDefaults.getDefault();
        if (!LocaleDefaults.isKindOfRegionalLocale(nDefaultLocale))
        	nDefaultLocale = 1415342; //UI locale如果不是区域语言则使用固定的默认值
        WeightTable weightTable = null;
        FormatBase obj = (locale != null?locale.getLocaleObj(WeightTable.getObjType(), nDefaultLocale, nDefaultLocale):null);
        if (obj == null) {
	        try {
	        	weightTable = (WeightTable)LocaleFactory.createLocalizedInstance(WeightTable.class, nDefaultLocale);
	        }
	        catch(Throwable e) {
	        	weightTable = new WeightTable(); //如果创建失败则创建默认的
	        }
	        weightTable.init(nDefaultLocale);
	        if (locale != null)
	        	locale.addLocaleObj(weightTable);
        } else {
        	weightTable = (WeightTable)obj;
        }
        return weightTable;
    }
}
