/*
 * Exports the existing quotation entry lines to Excel and imports them back, converting each cell
 * between sheet text and model value. On export, setColumn and removeUnValidColumnKey choose the
 * columns, setExcelHeader writes and colours the titles, and getRowVal turns each value into text,
 * such as a tax rate into its plain number or a decimal scaled to its currency's precision. On
 * import, groupEntryData keys the lines of the latest round by the unique entryid column, and
 * getVal parses and checks each cell, appending errors to the shared message builder. afterImport
 * then recalculates every row. Which price is importable, required and recalculated depends on the
 * bill's tax type, and only the required map is cached.
 */
package kd.scm.sou.formplugin.edit;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.form.control.EntryGrid;
import kd.bos.logging.BizLog;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.datahandle.AbstractBillImportEdit;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.common.util.excel.ExcelDataEntity;

public class SouQuoteImportEdit extends AbstractBillImportEdit{
	private static final Log log = LogFactory.getLog(SouQuoteImportEdit.class);
	
	/**
	 * The entry that import and export work on; most methods read it through here, while
	 * getMustInputValByTemplate names the same entry directly.
	 */
	public String getEntryKey() {
		return "materialentry";
	}

	// 获取当前属性字段对应的显示值,如果是基础资料类型并且存在基础资料主键表，则将显示值对应的数据记录的主键返回
	// 例如当前属性是物料,导入的是编码，number为：00001，则返回的为，number对应物料的主键
	protected Object getVal(String column, int index, Object val, StringBuilder msg) {
		
		// The template is queried on every call, so each cell gets a fresh list, and the removals
		// below do not affect other cells.
		List<String> proList = getIsImportPros();
		
		IDataModel model = getModel();
		String taxType = model.getDataEntity().getString("taxtype");
		// The price left out here is the one getCalPro recalculates after import. The tax-exclusive
		// tax type imports price and derives taxprice; any other type does the reverse.
		if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
			proList.remove("taxprice");
		}else {
			proList.remove("price");
		}
		// When the bill's supcurrtype is "1", quotecurr is dropped from the importable list, so a
		// currency cell returns null as if it were not in the template.
		String supCurrType = model.getDataEntity().getString("supcurrtype");
		if ("1".equals(supCurrType)) {
			proList.remove("quotecurr");
		}
		// A column the template does not mark as importable returns null whatever the cell holds,
		// so it never overwrites the line.
		if (!proList.contains(column)) {
			return null;
		}
		boolean isBd = false;
		Object returnVal = val;
		// msg is shared by all cells of the line, so its length here is the mark the required
		// check below uses to tell whether this cell added an error of its own.
		int cellMessageStart = msg.length();
		IDataEntityProperty pro = findPro(column);
		if (pro instanceof BasedataProp) {
			isBd = true;
			// Assistant data is looked up with the assistant type and key kept in assistantProMap;
			// other basedata uses the entity key from bdProMap.
			if (pro instanceof AssistantProp) {
				Map<String, String> assistantMap = assistantProMap.get(column);
				if (null == assistantMap) {// 没有获取到基础资料的数据包
					return null;
				}
				if (StringUtils.isEmpty(String.valueOf(val))) {
					returnVal = null;
				}else {
					String assistantType = assistantMap.get("assistant_type");
					String assistantKey = assistantMap.get("assistant_key");
					returnVal = getAssistantBdVal(column, assistantKey, Long.parseLong(assistantType), val);
				}
			}else {
				String bdKey = bdProMap.get(column);
				if (null == bdKey) {// 没有获取到基础资料的数据包
					return null;
				}
				if (StringUtils.isEmpty(String.valueOf(val))) {
					returnVal = null;
				}else {
					returnVal = getBdVal(column, bdKey, val);
				}
			}
			
			// The lookups give 0 when no record matches, for example getTaxItem on a cell "13"
			// with no enabled rate of 13 effective on the bill date, which lands here as a
			// missing-data error.
			if ("0".equals(String.valueOf(returnVal))) {// 数据表没有查询到数据
				msg.append(String.format(ResManager.loadKDString("属性“%1$s”系统中没有值为'%2$s'的基础资料", "SouQuoteImportEdit_0", "scm-sou-formplugin", new Object[0]), pro.getDisplayName(), val));
				msg.append('\n');
			}
		}else if (pro instanceof BooleanProp) {
			// The cell must equal the localized yes or no text exactly; any other text, blank
			// included, records an error and leaves the raw cell as the returned value.
			if(ResManager.loadKDString("是", "SouQuoteImportEdit_1", "scm-sou-formplugin", new Object[0]).equals(String.valueOf(val))) {
				returnVal = Boolean.TRUE;
			}else if(ResManager.loadKDString("否", "SouQuoteImportEdit_2", "scm-sou-formplugin", new Object[0]).equals(String.valueOf(val))) {
				returnVal = Boolean.FALSE;
			}else {// 既不是“是”也不是“否”，记录错误信息
				msg.append(String.format(ResManager.loadKDString("属性“%1$s”是布尔类型，只能输入是或者否", "SouQuoteImportEdit_3", "scm-sou-formplugin", new Object[0]), pro.getDisplayName()));
				msg.append('\n');
			}
		}else if (pro instanceof DecimalProp) {
			// A blank decimal cell is parsed as zero; the required check below still sees it as
			// blank.
			String decimalValStr = (val == null || String.valueOf(val).trim().length() <= 0) ? "0" : String.valueOf(val);
			try {
				BigDecimal decimalVal = new BigDecimal(decimalValStr);
				if(pro instanceof PriceProp) {
					// A negative price is reported and skips the precision check; amounts skip
					// both checks.
					if (decimalVal.compareTo(BigDecimal.ZERO) < 0) {
						msg.append(String.format(ResManager.loadKDString("属性“%1$s”不能为负数", "SouQuoteImportEdit_4", "scm-sou-formplugin", new Object[0]), pro.getDisplayName()));
						msg.append('\n');
					}else {
						// The precision comes from the currency of the row at index. With
						// priceprecision 2, "12.345" splits into "12" and "345", whose length 3
						// exceeds 2, so an error is added. "12.300" is also rejected because its
						// trailing zeros count, while "12.00" passes because its fraction is zero.
						int priceprecision = getScale(null, column, index);
				        String[] split = decimalValStr.split("\\.");
				        if (split.length == 2) {
					         BigDecimal decimal = new BigDecimal(split[1]);
					         if (decimal.compareTo(BigDecimal.ZERO) > 0 && split[1].length() > priceprecision) {
					        	 msg.append(String.format(ResManager.loadKDString("属性“%1$s”不能超过%2$s位小数", "SouQuoteImportEdit_5", "scm-sou-formplugin", new Object[0]), pro.getDisplayName(), priceprecision));
								 msg.append('\n');
							 }
					    }
					}
				}else if(pro instanceof AmountProp) {
					// 金额类型的可以是负数
				}
				// The parsed value is returned even after a negative or precision error; the text
				// in msg is what marks the line as failed.
				returnVal = decimalVal;
				
			} catch (NumberFormatException e) {// 格式错误，记录错误信息
				msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不符合小数格式", "SouQuoteImportEdit_6", "scm-sou-formplugin", new Object[0]), pro.getDisplayName()));
				msg.append('\n');
				log.error("导入失败：属性“%1$s”数据格式不符合小数格式", e);
			}
		}else if (pro instanceof DateProp) {
			if (val == null || String.valueOf(val).trim().length() <= 0) {
				returnVal = null;
			}else {
				String str = String.valueOf(val).trim();
				// Dots, vertical bars and slashes become hyphens, so dates written with any of
				// these separators parse with the one pattern. Non-lenient parsing rejects
				// out-of-range fields such as month 13 instead of rolling them over.
				String newStr = str.replace('.', '-').replace('|', '-').replace('/', '-');
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");// 设置日期格式
				df.setLenient(false);
				try {
					returnVal = df.parse(newStr);
				} catch (ParseException e) {// 格式错误，记录错误信息
					msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不是合法的日期格式，格式如下：yyyy-MM-dd", "SouQuoteImportEdit_7", "scm-sou-formplugin", new Object[0]), pro.getDisplayName()));
					msg.append('\n');
					returnVal = null;
					log.error("导入失败：属性{}数据格式不是合法的日期格式，格式如下：yyyy-MM-dd", pro.getDisplayName(), e);
				}
			}
		}else if (pro instanceof DateTimeProp) {
			if (val == null || String.valueOf(val).trim().length() <= 0) {
				returnVal = null;
			}else {
				String str = String.valueOf(val).trim();
				// The same separator replacement applies to date-time cells, so a value without a
				// time part, or with a time not written with colons, fails the pattern.
				String newStr = str.replace('.', '-').replace('|', '-').replace('/', '-');
				SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");// 设置日期格式
				df.setLenient(false);
				try {
					returnVal = df.parse(newStr);
				} catch (ParseException e) {// 格式错误，记录错误信息
					msg.append(String.format(ResManager.loadKDString("属性“%1$s”数据格式不是合法的长日期格式，格式如下：yyyy-MM-dd HH:mm:ss", "SouQuoteImportEdit_8", "scm-sou-formplugin", new Object[0]), pro.getDisplayName()));
					msg.append('\n');
					returnVal = null;
					log.error("导入失败：属性{}数据格式不是合法的长日期格式，格式如下：yyyy-MM-dd HH:mm:ss", pro.getDisplayName(), e);
				}
			}
		}
		
		// A required cell left blank gets the required message unless this cell already reported an
		// error; errors of other cells of the line do not hide it. A non-required basedata column
		// falls back to 0L, a non-required decimal to zero; a required basedata left blank stays null.
		if (null == returnVal || pro instanceof DecimalProp && (val == null || String.valueOf(val).trim().length() <= 0)) {
			Map<String, String> mustInputProMap = getMustInputProMap();
			if (null != mustInputProMap.get(column) && msg.length() == cellMessageStart) {// 如果属性是必录并且本格没有错误信息时，则报错输出属性不能为空
				IDataEntityProperty prop = getModel().getDataEntityType().findProperty(column);
				if (null != prop) {
					msg.append(String.format(ResManager.loadKDString("属性“%1$s”必录，不能为空", "SouQuoteImportEdit_9", "scm-sou-formplugin", new Object[0]), pro.getDisplayName())).append('\n');
				}
			}else if (isBd) {
				returnVal = 0L;
			}
		}
		
		return returnVal;
	}

	// 给字段名备注
	@Override
	protected void addComment(Map<String, String> commentMap) {
		// These notes tell the user to enter a tax rate as a bare number and a currency by its
		// code, which is what getTaxItem and getCurrItem match on.
		super.addComment(commentMap);
		commentMap.put("taxrateid", ResManager.loadKDString("请输入税率值，示例： 税率13%，填写13", "SouQuoteImportEdit_10", "scm-sou-formplugin", new Object[0]));
		commentMap.put("quotecurr", ResManager.loadKDString("请输入币别编码，示例：CNY/USD/HKD", "SouQuoteImportEdit_11", "scm-sou-formplugin", new Object[0]));
	}
	
	// 存放必填属性集合，key为属性标识，value为属性名
	private Map<String, String> mustInputProMap = null;
	/**
	 * The map is built once and kept, so a later change of tax type is not reflected. The excluded
	 * price is removed by its name, the key the template's map holds.
	 */
	public Map<String, String> getMustInputProMap() {
		if (null == mustInputProMap) {
			// 从导入模版获取必录属性
			mustInputProMap = getMustInputValByTemplate();
			
			// 按税类型剔除不可录入的价格属性
			mustInputProMap.remove(getUnEditablePriceProByTaxType());
		}
		return mustInputProMap;
	}
	
	// 从导入模版中查询必须输入的字段
	private Map<String, String> getMustInputValByTemplate(){
		Map<String, String> mustInputValMap = new HashMap<>(8);
		
		// 从导入模版中查询必须输入的字段
		QFilter filter = new QFilter("templatetype", "=", "IMPT_ENTRY");
		filter.and("bizobject", "=", "sou_quote");
		// Querying the template's entry fields yields one row per template field, each with its
		// key and required flag. With no template for sou_quote, nothing is required.
		DynamicObjectCollection templates = QueryServiceHelper.query("bos_importentry_template", "id,treeentryentity.entitynumber entitynumber,treeentryentity.ismustinput ismustinput", filter.toArray());
		if (templates.isEmpty()) {
			return mustInputValMap;// 没有找到模版，直接返回空集合
		}
		
		for (DynamicObject template : templates) {
			if (template.getBoolean("ismustinput")) {
				String entityNumber = template.getString("entitynumber");
				// 获取当前属性的属性名
				IDataModel model = getModel();
				// The display name is read from the first material entry row's type, so the bill
				// needs at least one line and the key must be an entry property. The Simplified
				// Chinese name is used whatever the user's language.
				String entityName = ((IDataEntityProperty) model.getEntryEntity("materialentry").get(0).getDataEntityType().getProperties().get(entityNumber)).getDisplayName().getLocaleValue_zh_CN();
				
				mustInputValMap.put(entityNumber, entityName);
			}
		}
		return mustInputValMap;
	}
	
	// 根据单据税类型获取不允许输入的价格属性
	private String getUnEditablePriceProByTaxType() {
		// The same tax-type rule as in getVal: tax-exclusive bills derive taxprice, all others
		// derive price, so that price is neither importable nor required.
		IDataModel model = getModel();
		String taxType = model.getDataEntity().getString("taxtype");
		StringBuilder proKey = new StringBuilder();
		if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) { // 税类型为2时，含税价不可录入
			proKey.append("taxprice");
		}else {// 否则不含税价不可录入
			proKey.append("price");
		}
		return proKey.toString();
	}

	// 不新增单据，只更新现有单据
	protected boolean isAddNew() {
		return false;
	}
	
	private List<String> getIsImportPros(){
		List<String> proList = new ArrayList<>();
		// 从导入模版中查询允许导入的字段
		QFilter filter = new QFilter("templatetype", "=", "IMPT_ENTRY");
		filter.and("bizobject", "=", "sou_quote");
		// The isimport flag of each template field decides importability. getVal calls this once
		// per cell, so the query runs for every cell.
		DynamicObjectCollection templates = QueryServiceHelper.query("bos_importentry_template", "id,treeentryentity.entitynumber entitynumber,treeentryentity.isimport isimport", filter.toArray());
		if (templates.isEmpty()) {
			return proList;// 没有找到模版，直接返回空集合
		}
		
		for (DynamicObject template : templates) {
			if (template.getBoolean("isimport")) {
				proList.add(template.getString("entitynumber"));
			}
		}
		return proList;
	}
	
	/**
	 * The one calculator instance is reused for every row that afterImport recalculates.
	 */
	private MultCurrencyCalImpl cal = new MultCurrencyCalImpl(); 
	@Override
	protected void afterImport() {
		super.afterImport();
		
		EntryGrid grid = this.getControl(this.getEntryKey());
		try {
			IDataModel model = getModel();
			// calPro is the price the user imports. For a tax-exclusive bill it is price, and
			// proChanged on it fills taxprice, the price getVal refused to import; for other types
			// the roles swap.
			String calPro = getCalPro();
			int rowCount = model.getEntryRowCount(getEntryKey());
			for (int i = 0; i < rowCount; i++) {
				// proChanged takes no row index; the loop selects row i in the grid right before
				// each call.
				grid.selectRows(i, true);
				cal.proChanged(getModel(), getEntryKey(), calPro);
			}
			
		}catch(Exception e) {
			
			// Any exception ends recalculation for the remaining rows and is only logged; the
			// imported values stay on the model.
			BizLog.log("after import error:"+e.getMessage());
		}
		// The map is emptied after every import so its entries do not carry over into the next
		// one.
		notNewPurListIdColMap.clear();
	}
	
	/*** 获取单行数据中指定唯一项的值
	 * 
	 * @param col 行数据
	 * @param pro 唯一项属性标识
	 * @return 唯一值
	 */
	@Override
	protected String getGroupVal(DynamicObject col, String pro) {
		// The entryid column maps to the line's primary key, the same number getRowVal writes to
		// the sheet, so each sheet row finds the line it was exported from.
		if ("entryid".equals(pro)) {// 分录ID取行数据主键
        	return String.valueOf(col.get("id"));
        }
		return super.getGroupVal(col, pro);
	}

	public Map<String, DynamicObject> notNewPurListIdColMap = new HashMap<>(8);
	
	private String getCalPro() {
		IDataModel model = getModel();
		String taxType = model.getDataEntity().getString("taxtype");
		String calPro = "";
		// Returns the importable price, the opposite of getUnEditablePriceProByTaxType.
		if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
			calPro = "price";
		}else {
			calPro = "taxprice";
		}
		return calPro;
	}
	
	// 以分录ID作为唯一列
    @Override
    protected void addUniqueColumn(List<String> uniqueColumnList) {
    	super.addUniqueColumn(uniqueColumnList);
    	// entryid joins the unique columns, so getGroupVal keys both the lines and the sheet rows
    	// by the line's primary key.
    	uniqueColumnList.add("entryid");
    }
    
    // 根据名称获取基础资料的主键
    @Override
	protected Object getBdVal(String column, String bdKey, Object val) {
		// A tax rate is matched by its rate value and a currency by its code; all other basedata
		// goes through the base lookup.
		if (column.equals("taxrateid")) {// 税率需要特殊处理
			return getTaxItem(val, bdKey);
		}
		if (column.equals("quotecurr")) {// 币别需要特殊处理
			return getCurrItem(val, bdKey);
		}
    	return super.getBdVal(column, bdKey, val);
	}
    
    private Object getCurrItem(Object val, String bdKey) {
    	Object currItemId = 0L;
    	// Only an enabled currency whose number equals the cell text matches; no match leaves 0L,
    	// which getVal reports as missing basedata.
    	QFilter filter = new QFilter("number", "=", val);
    	filter.and(new QFilter("enable", "=", "1"));

    	DynamicObject obj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[] { filter });
		if (null != obj) {
			currItemId = obj.get("id");
		}
		return currItemId; 
	}
    
    private Object getTaxItem(Object val, String bdKey) {
		Object taxItemId = 0L;
		try {
			// Parsing the cell as a decimal lets "13" match a stored rate of 13. Text that is not
			// a number returns 0L and is reported by getVal like an unknown rate.
			val = new BigDecimal(String.valueOf(val));
		} catch (NumberFormatException e) {
			log.error("获取税率异常", e);
			return taxItemId;
		}
		IDataModel model = getModel();
		// The rate must be in force on the bill date: activedate on or before it, and expdate
		// either empty or after it.
		Date billDate = (Date) model.getValue("billdate");
		QFilter activeQfilter = new QFilter("activedate", "<=", billDate);
		QFilter expQfilter = new QFilter("expdate", ">", billDate);
		expQfilter = QFilter.isNull("expdate").or(expQfilter);
		QFilter dataQFilter = expQfilter.and(activeQfilter);

		QFilter filter = new QFilter("taxrate", "=", val);
		filter.and(new QFilter("enable", "=", "1"));
		filter.and(dataQFilter);

		DynamicObject obj = QueryServiceHelper.queryOne(bdKey, "id", new QFilter[] { filter });
		if (null != obj) {
			taxItemId = obj.get("id");
		}
		return taxItemId;
	}

	@Override
	protected void setColumn(ExcelDataEntity excelData) {
		super.setColumn(excelData);
		// entryid and materialmodel are appended to every export so the sheet carries each line's
		// key and its material's model. removeUnValidColumnKey keeps both although they are not
		// bill properties.
		List<String> isExportProList = new ArrayList<>(excelData.getColumnKeyList());
		isExportProList.add("entryid");
		isExportProList.add("materialmodel");
		excelData.setColumnKeyList(isExportProList);
		
		// 去除不存在的多余属性
		removeUnValidColumnKey(excelData);
	}
    
    public Object getRowVal(DynamicObject col, String column, int index) {
		Object val = "";
    	Object columnVal = null;
    	
    	if ("entryid".equals(column)) {
    		// The exported key is the line's primary key, which getGroupVal reads back on import.
    		val = col.getLong("id");
    	}else if ("materialmodel".equals(column)) {// 获取物料上的规格型号
    		DynamicObject material = col.getDynamicObject("material");
    		if (null == material) {
    			// A line without material exports a blank model.
    			return "";
    		}
    		val = material.get("modelnum");
    	}else {
    		try {
        		columnVal = col.get(column);
        	}catch(Exception e) {
        		BizLog.log(String.format(ResManager.loadKDString("获取值失败：%1$s", "SouQuoteImportEdit_12", "scm-sou-formplugin", new Object[0]), e.getMessage()));
        	}
        	if (columnVal == null) {
        		val = "";
        	}else if (null != columnVal && columnVal instanceof DynamicObject) {
    			if (column.equals("taxrateid")) {// 获取税率需要特殊处理
    				val = ((DynamicObject)columnVal).getBigDecimal("taxrate");
    				// Trailing zeros are stripped and the plain form is kept, so 13.00 is written
    				// as "13" and 10 as "10" rather than "1E+1", the form getTaxItem parses back.
    				val = ((BigDecimal)val).stripTrailingZeros().toPlainString();
    			}else {
    				// Other basedata is exported through the property that getBdPro gives for the
    				// column.
    				val = ((DynamicObject)columnVal).get(getBdPro(column));
    			}
    		}else if (columnVal instanceof BigDecimal) {
    			// A zero value is exported blank, and on import a blank decimal reads back as
    			// zero unless its column is required.
    			if (((BigDecimal) columnVal).compareTo(BigDecimal.ZERO) == 0) {
    				val = "";
    			}else {
    				// Example: with amtprecision 2, an amount of 12.345 is written as 12.35 under
    				// HALF_UP rounding.
    				val = ((BigDecimal) columnVal).setScale(getScale(col, column, index), RoundingMode.HALF_UP);
    			}
    		}else if (columnVal instanceof Boolean) {
        		if ((boolean) columnVal) {
    				val = ResManager.loadKDString("是", "SouQuoteImportEdit_1", "scm-sou-formplugin", new Object[0]);
    			}else {
    				val = ResManager.loadKDString("否", "SouQuoteImportEdit_2", "scm-sou-formplugin", new Object[0]);
    			}
        	}else if (columnVal instanceof Date) {
        		IDataEntityProperty pro = findPro(column);
        		if (pro instanceof DateTimeProp) {
            		// Date-time values use the property's own format; plain dates use the
            		// yyyy-MM-dd form that getVal parses.
            		val = ((DateTimeProp) pro).getDateFormat().format(columnVal);
            	}else {
            		val = DateUtil.date2str((Date) columnVal, "yyyy-MM-dd");
            	}
            }else {
        		val = columnVal;
        	}
    	}
    	return val;
    }
    
    /**
     * The scale of the column in the currency of the row at rowIndex, so each row uses its own
     * currency's precision; col is not read. Without a currency, or for columns that are neither
     * price nor amount, the scale is 6.
     */
    public int getScale(DynamicObject col, String column, int rowIndex) {
		int scale = 6;
		IDataEntityProperty pro = findPro(column);
		if (pro instanceof PriceProp) {
			DynamicObject currency = getCurrency(rowIndex);
			if (Objects.nonNull(currency)) {
				scale = currency.getInt("priceprecision");
			}
		}else if (pro instanceof AmountProp){
			DynamicObject currency = getCurrency(rowIndex);
        	if (Objects.nonNull(currency)) {
        		scale = currency.getInt("amtprecision");
        	}
		}
		return scale;
    }
    
    protected void removeUnValidColumnKey(ExcelDataEntity excelData) {
    	IDataModel model = getModel();
    	// 需要从默认显示字段中移除的字段标识
    	List<String> needRemoveColumn = new ArrayList<>(32);
    	// 遍历默认导入导出字段
		for (int i = 0; i < excelData.getColumnKeyList().size(); i++) {
			String column = excelData.getColumnKeyList().get(i);
			// These two columns are kept although findProperty would not find them.
			if ("entryid".equals(column) || "materialmodel".equals(column)) {// 特殊处理，本身就不存在的属性
				continue;
			}
			DynamicProperty pro = (DynamicProperty) model.getDataEntityType().findProperty(column);
			if (null == pro) {
				needRemoveColumn.add(column);
			}
		}
		// The columns listed below are dropped from the sheet even when they exist on the bill, so
		// confirmation, status, round and computed amount or tax columns are never exported or
		// imported.
		needRemoveColumn.add("entryquotation");
		needRemoveColumn.add("amount");
		needRemoveColumn.add("taxrate");
		needRemoveColumn.add("tax");
		needRemoveColumn.add("taxamount");
		needRemoveColumn.add("result");
		needRemoveColumn.add("cfmqty");
		needRemoveColumn.add("cfmtaxrate");
		needRemoveColumn.add("cfmprice");
		needRemoveColumn.add("cfmtaxprice");
		needRemoveColumn.add("cfmtaxrateid");
		needRemoveColumn.add("cfmnote");
		needRemoveColumn.add("entrystatus");
		needRemoveColumn.add("entryreqorg");
		needRemoveColumn.add("exrate");
		needRemoveColumn.add("entrydelidate");
		needRemoveColumn.add("newestturns");
		needRemoveColumn.add("sumcompareqty");
		
		if (needRemoveColumn.size() == 0) {
			return;
		}
		List<String> newColumnKeyList = new ArrayList<>(excelData.getColumnKeyList());
		newColumnKeyList.removeAll(needRemoveColumn);
		// distinct drops repeated keys, such as a column added both by the base class and by
		// setColumn, and keeps the first position of each.
		newColumnKeyList = newColumnKeyList.stream().distinct().collect(Collectors.toList());
		excelData.setColumnKeyList(newColumnKeyList);
    }
    
    protected void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap, Map<String, Integer> columnIndexMap) {
    	DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
		
		List<Integer> turnsrList = new ArrayList<Integer>();
		for (DynamicObject row : rows) {
			turnsrList.add(Integer.valueOf(row.getString("newestturns")));
		}
		Integer maxTurns = Collections.max(turnsrList);
		
    	List<String> uniqueColumnList = getUniqueColumnList();
        int rowIndex = 0;
        
        DynamicObjectCollection cols = getModel().getEntryEntity(this.getEntryKey());
        for (DynamicObject col : cols) {
            Integer newestturns = Integer.valueOf(col.getString("newestturns"));
            if (newestturns.equals(maxTurns)) {
            	String valStr = getGroupVal(col, uniqueColumnList);
            	uniqueColumnColMap.put(valStr, col);
            	columnIndexMap.put(valStr, rowIndex);
            }
            rowIndex++;
        }
    }

	protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
		List<String> columnTitleList = new ArrayList<>();
		// rowCount is the index of the next written title. Columns that are neither properties nor
		// special keys write no title and do not advance it, so the required indexes match the
		// header's actual positions.
		int rowCount = 0;
		List<Integer> mustInputIndexList = new ArrayList<>();
		for (int i = 0; i < excelDataEntity.getColumnKeyList().size(); i++) {
			String column = excelDataEntity.getColumnKeyList().get(i);
			DynamicProperty pro = (DynamicProperty) model.getDataEntityType().findProperty(column);
			// A star in the title marks a column the user must fill. taxrateid is only coloured,
			// and entryid is starred with a warning not to edit it.
			StringBuilder headTitileSb = new StringBuilder();
			if (null != pro) {
				// 税类型为1或3时，含税价标记为必录
				String taxType = model.getDataEntity().getString("taxtype");
				if ((TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType) || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) 
						&& "taxprice".equals(column) ) {
					headTitileSb.append('*');
					mustInputIndexList.add(rowCount);
				}
				// 税类型为2时，不含税价标记为必录
				if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType) && "price".equals(column)) {
					headTitileSb.append('*');
					mustInputIndexList.add(rowCount);
				}
				// 税率列按必录标色
				if ("taxrateid".equals(column)) {
					mustInputIndexList.add(rowCount);
				}
				
				headTitileSb.append(pro.getDisplayName());
				if (excelDataEntity.isAddColumnKeyToHeader()) {
					headTitileSb.append("${").append(column).append('}');
				}
				columnTitleList.add(headTitileSb.toString());
				rowCount ++;
			}else if(column.equals("entryid")){
				// 特殊处理在导入时的导入必填属性
				headTitileSb.append(ResManager.loadKDString("*(勿改勿删)", "SouQuoteImportEdit_13", "scm-sou-formplugin", new Object[0]));
				mustInputIndexList.add(rowCount);
				headTitileSb.append(ResManager.loadKDString("报价单分录ID", "SouQuoteImportEdit_14", "scm-sou-formplugin", new Object[0]));
				
				if (excelDataEntity.isAddColumnKeyToHeader()) {
					headTitileSb.append("${").append(column).append('}');
				}
				
				columnTitleList.add(headTitileSb.toString());
				rowCount ++;
			}else if(column.equals("materialmodel")) {// 添加规格型号的导入项
				headTitileSb.append(ResManager.loadKDString("规格型号", "SouQuoteImportEdit_15", "scm-sou-formplugin", new Object[0]));
				
				if (excelDataEntity.isAddColumnKeyToHeader()) {
					headTitileSb.append("${").append(column).append('}');
				}
				
				columnTitleList.add(headTitileSb.toString());
				rowCount ++;
			}
		}
		excelDataEntity.setExcelHeader(columnTitleList);
		// Every collected index is coloured as required, including the uncoloured-star case of the
		// tax rate.
		setColumnTitleColor(excelDataEntity, mustInputIndexList);
	}

}
