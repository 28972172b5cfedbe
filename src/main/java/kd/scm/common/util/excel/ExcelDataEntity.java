package kd.scm.common.util.excel;

import java.util.ArrayList;
import java.util.List;

public class ExcelDataEntity {
    private List<String> columnKeyList = new ArrayList<>();
    private List<String> excelHeader = new ArrayList<>();
    private boolean addColumnKeyToHeader;

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    public boolean isAddColumnKeyToHeader() {
        return addColumnKeyToHeader;
    }

    public void setExcelHeader(List<String> excelHeader) {
        this.excelHeader = excelHeader; // TODO [import]
    }
}
