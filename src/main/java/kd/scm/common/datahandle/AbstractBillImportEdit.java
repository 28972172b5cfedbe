package kd.scm.common.datahandle;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.datamodel.IDataModel;
import kd.scm.common.util.excel.ExcelDataEntity;

public abstract class AbstractBillImportEdit extends AbstractBillPlugIn {
    protected Map<String, Map<String, String>> assistantProMap = new HashMap<>();
    protected Map<String, String> bdProMap = new HashMap<>();

    public abstract String getEntryKey();

    protected abstract Object getVal(String column, int index, Object val, StringBuilder msg);

    protected IDataEntityProperty findPro(String column) {
        return null; // TODO [import]
    }

    protected Object getAssistantBdVal(String column, String assistantKey, long assistantType, Object val) {
        return null; // TODO [import]
    }

    protected Object getBdVal(String column, String bdKey, Object val) {
        return null; // TODO [import]
    }

    protected String getBdPro(String column) {
        return null; // TODO [import]
    }

    protected DynamicObject getCurrency(int rowIndex) {
        return null; // TODO [import]
    }

    protected void addComment(Map<String, String> commentMap) {
        // TODO [import]
    }

    protected void addUniqueColumn(List<String> uniqueColumnList) {
        // TODO [import]
    }

    protected List<String> getUniqueColumnList() {
        return new ArrayList<>(); // TODO [import]
    }

    protected String getGroupVal(DynamicObject row, String pro) {
        return null; // TODO [import]
    }

    protected String getGroupVal(DynamicObject row, List<String> pros) {
        return null; // TODO [import]
    }

    protected void groupEntryData(Map<String, DynamicObject> uniqueColumnColMap, Map<String, Integer> columnIndexMap) {
        // TODO [import]
    }

    protected void setColumn(ExcelDataEntity excelData) {
        // TODO [import]
    }

    public Object getRowVal(DynamicObject row, String column, int index) {
        return null; // TODO [import]
    }

    protected void setExcelHeader(ExcelDataEntity excelDataEntity, IDataModel model) throws IOException {
        // TODO [import]
    }

    protected void setColumnTitleColor(ExcelDataEntity excelDataEntity, List<Integer> indexes) {
        // TODO [import]
    }

    protected boolean isAddNew() {
        return true; // TODO [import]
    }

    protected void afterImport() {
        // TODO [import]
    }
}
