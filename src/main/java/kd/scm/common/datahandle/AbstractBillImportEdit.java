package kd.scm.common.datahandle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.util.excel.ExcelDataEntity;

/**
 * Export of an entry to an .xlsx file the user downloads (toolbar item exportentry) and import of
 * such a file (item importentry, then the upload dialog): each line is matched to an entry row by
 * the unique columns, its cells converted by getVal, the values without a message set on the row,
 * and the messages shown by line.
 */
public abstract class AbstractBillImportEdit extends AbstractBillPlugIn {
    private static final String IMPORT = "importentry";
    protected Map<String, Map<String, String>> assistantProMap = new HashMap<>();
    protected Map<String, String> bdProMap = new HashMap<>();

    public abstract String getEntryKey();

    protected abstract Object getVal(String column, int index, Object val, StringBuilder msg);

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        if ("exportentry".equals(e.getItemKey())) {
            exportEntry();
        } else if (IMPORT.equals(e.getItemKey())) {
            FormShowParameter upload = new FormShowParameter();
            upload.setFormId("bos_importentry_upload");
            upload.setCloseCallBack(new CloseCallBack(this, IMPORT));
            getView().showForm(upload);
        }
    }

    /** The upload dialog returns the path of the chosen file. */
    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if (IMPORT.equals(e.getActionId()) && e.getReturnData() != null) {
            importEntry(String.valueOf(e.getReturnData()));
        }
    }

    /** Writes the columns of setColumn for every entry row to an .xlsx file and offers it for download. */
    protected void exportEntry() {
        initProMaps();
        ExcelDataEntity excel = new ExcelDataEntity();
        excel.setAddColumnKeyToHeader(true);
        setColumn(excel);
        Map<String, String> comments = new HashMap<>();
        addComment(comments);
        excel.setCommentMap(comments);
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            List<Object> values = new ArrayList<>();
            for (String column : excel.getColumnKeyList()) {
                values.add(getRowVal(rows.get(i), column, i));
            }
            excel.getRows().add(values);
        }
        try {
            setExcelHeader(excel, getModel());
            File file = File.createTempFile(getModel().getDataEntityType().getName() + "_" + getEntryKey() + "_", ".xlsx");
            try (OutputStream out = new FileOutputStream(file)) {
                excel.write(out);
            }
            getView().download(file.getPath());
        } catch (IOException ex) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("导出失败：%s", "AbstractBillImportEdit_0",
                    "scm-sou-formplugin", new Object[0]), ex.getMessage()));
        }
    }

    /**
     * Imports the file: a line whose unique columns match no row of groupEntryData becomes a new
     * row when isAddNew, else is left out; then afterImport, and the messages by line number.
     */
    protected void importEntry(String path) {
        initProMaps();
        ExcelDataEntity excel;
        try (InputStream in = new FileInputStream(path)) {
            excel = ExcelDataEntity.read(in);
        } catch (IOException ex) {
            getView().showErrorNotification(String.format(ResManager.loadKDString("读取文件失败：%s", "AbstractBillImportEdit_1",
                    "scm-sou-formplugin", new Object[0]), ex.getMessage()));
            return;
        }
        Map<String, DynamicObject> rowByKey = new HashMap<>();
        Map<String, Integer> indexByKey = new HashMap<>();
        groupEntryData(rowByKey, indexByKey);
        List<String> unique = getUniqueColumnList();
        List<String> columns = excel.getColumnKeyList();
        List<String> messages = new ArrayList<>();
        for (int r = 0; r < excel.getRows().size(); r++) {
            List<Object> cells = excel.getRows().get(r);
            String key = unique.stream().map(c -> columns.contains(c) ? String.valueOf(cells.get(columns.indexOf(c))) : "")
                    .collect(Collectors.joining("#"));
            Integer index = unique.isEmpty() ? null : indexByKey.get(key);
            if (index == null) {
                if (!isAddNew() || cells.stream().allMatch(""::equals)) {
                    continue;
                }
                index = getModel().createNewEntryRow(getEntryKey());
            }
            StringBuilder msg = new StringBuilder();
            for (int i = 0; i < columns.size(); i++) {
                int before = msg.length();
                Object value = getVal(columns.get(i), index, cells.get(i), msg);
                if (value != null && msg.length() == before) {
                    getModel().setValue(columns.get(i), value, index);
                }
            }
            if (msg.length() > 0) {
                messages.add(String.format(ResManager.loadKDString("第%1$s行：%2$s", "AbstractBillImportEdit_2",
                        "scm-sou-formplugin", new Object[0]), r + 2, msg.toString().trim().replace("\n", "；")));
            }
        }
        afterImport();
        if (messages.isEmpty()) {
            getView().showSuccessNotification(ResManager.loadKDString("引入成功。", "AbstractBillImportEdit_3", "scm-sou-formplugin", new Object[0]));
        } else {
            getView().showMessage(String.join("\n", messages));
        }
    }

    private EntityType entryType() {
        return getModel().getDataEntityType().getAllEntities().get(getEntryKey());
    }

    /** The basedata entity of each basedata column of the entry. */
    private void initProMaps() {
        for (IDataEntityProperty pro : entryType().getProperties()) {
            if (pro instanceof BasedataProp && !(pro instanceof AssistantProp)) {
                bdProMap.put(pro.getName(), ((BasedataProp) pro).getBaseEntityId());
            }
        }
    }

    /** The entry's property of the column, or null. */
    protected IDataEntityProperty findPro(String column) {
        return entryType().getProperty(column);
    }

    /** The id of the assistant data of that type (group) and number, else 0L. */
    protected Object getAssistantBdVal(String column, String assistantKey, long assistantType, Object val) {
        DynamicObject found = QueryServiceHelper.queryOne(assistantKey, "id",
                new QFilter("group", "=", assistantType).and(getBdPro(column), "=", val).toArray());
        return found == null ? 0L : found.get("id");
    }

    /** The id of the basedata record whose getBdPro value is the cell's, else 0L. */
    protected Object getBdVal(String column, String bdKey, Object val) {
        DynamicObject found = QueryServiceHelper.queryOne(bdKey, "id", new QFilter(getBdPro(column), "=", val).toArray());
        return found == null ? 0L : found.get("id");
    }

    /** The basedata property a column is written and read as. */
    protected String getBdPro(String column) {
        return "number";
    }

    /** The row's quote currency, else the bill's currency. */
    protected DynamicObject getCurrency(int rowIndex) {
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        DynamicObject row = rowIndex >= 0 && rowIndex < rows.size() ? rows.get(rowIndex) : null;
        DynamicObject curr = row != null && row.containsProperty("quotecurr") ? row.getDynamicObject("quotecurr") : null;
        DynamicObject bill = getModel().getDataEntity();
        return curr == null && bill.containsProperty("curr") ? bill.getDynamicObject("curr") : curr;
    }

    /** The header comments by column key: the format of each date column. */
    protected void addComment(Map<String, String> commentMap) {
        for (IDataEntityProperty pro : entryType().getProperties()) {
            if (pro instanceof DateTimeProp) {
                commentMap.put(pro.getName(), String.format(ResManager.loadKDString("格式：%s", "AbstractBillImportEdit_4",
                        "scm-sou-formplugin", new Object[0]), ((DateTimeProp) pro).getDateFormat().toPattern()));
            }
        }
    }

    /** Adds the columns that identify a row; with none, every line is a new row. */
    protected void addUniqueColumn(List<String> uniqueColumnList) {
        // The frame itself names no unique column.
    }

    protected List<String> getUniqueColumnList() {
        List<String> unique = new ArrayList<>();
        addUniqueColumn(unique);
        return unique;
    }

    /** The row's value of the column as text: a basedata value by its getBdPro. */
    protected String getGroupVal(DynamicObject row, String pro) {
        Object val = row.get(pro);
        return val instanceof DynamicObject ? ((DynamicObject) val).getString(getBdPro(pro)) : val == null ? "" : String.valueOf(val);
    }

    /** The row's values of the unique columns joined, as a line's cells are. */
    protected String getGroupVal(DynamicObject row, List<String> pros) {
        return pros.stream().map(pro -> getGroupVal(row, pro)).collect(Collectors.joining("#"));
    }

    /** Every row of the entry by its unique value, with its index. */
    protected void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap, Map<String, Integer> columnIndexMap) {
        List<String> unique = getUniqueColumnList();
        DynamicObjectCollection rows = getModel().getEntryEntity(getEntryKey());
        for (int i = 0; i < rows.size(); i++) {
            uniqueColumnColMap.put(getGroupVal(rows.get(i), unique), rows.get(i));
            columnIndexMap.put(getGroupVal(rows.get(i), unique), i);
        }
    }

    /** The columns: the fields of the entity's entry import template (bos_importentry_template). */
    protected void setColumn(ExcelDataEntity excelData) {
        QFilter filter = new QFilter("templatetype", "=", "IMPT_ENTRY").and("bizobject", "=", getModel().getDataEntityType().getName());
        excelData.setColumnKeyList(QueryServiceHelper.query("bos_importentry_template", "treeentryentity.entitynumber entitynumber",
                filter.toArray()).stream().map(t -> t.getString("entitynumber")).collect(Collectors.toList()));
    }

    /** The cell value of a row's column: a basedata value by its getBdPro, "" for none. */
    public Object getRowVal(DynamicObject row, String column, int index) {
        Object val = row.get(column);
        return val instanceof DynamicObject ? ((DynamicObject) val).get(getBdPro(column)) : val == null ? "" : val;
    }

    /** The titles: each column's display name, followed by "${key}" when the sheet asks for it. */
    protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
        List<String> titles = new ArrayList<>();
        for (String column : excelDataEntity.getColumnKeyList()) {
            IDataEntityProperty pro = findPro(column);
            titles.add((pro == null ? column : pro.getDisplayName().getLocaleValue())
                    + (excelDataEntity.isAddColumnKeyToHeader() ? "${" + column + "}" : ""));
        }
        excelDataEntity.setExcelHeader(titles);
    }

    /** Marks the header columns at these indexes as required: they are coloured. */
    protected void setColumnTitleColor(ExcelDataEntity excelDataEntity, List<Integer> indexes) {
        excelDataEntity.setColorIndexList(indexes);
    }

    /** Whether a line matching no row becomes a new row. */
    protected boolean isAddNew() {
        return true;
    }

    /** After the values are set: the entry is shown again. */
    protected void afterImport() {
        getView().updateView(getEntryKey());
    }
}
