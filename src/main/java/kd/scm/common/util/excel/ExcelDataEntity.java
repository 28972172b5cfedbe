/*
 * Holds one sheet of entry data and moves it between memory and an .xlsx workbook with Apache POI.
 * Callers set the column keys, titles, required column indexes and comments, add rows, then call
 * write. The static read builds a new instance from the first sheet and takes each column's key
 * from a "${key}" in its title. Keys, titles and row values are matched by position, so index i in
 * each list is the same column.
 */
package kd.scm.common.util.excel;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.ClientAnchor;
import org.apache.poi.ss.usermodel.Comment;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Drawing;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * One sheet of entry data: the column keys, the header titles (a title may end with "${key}"),
 * the header columns coloured as required, comments by column key and the rows' values; written
 * to and read from an .xlsx file.
 */
public class ExcelDataEntity {
    /**
     * Finds "${key}" anywhere in a title, and group 1 is the word characters inside, so
     * "Quantity${qty}" gives "qty".
     */
    private static final Pattern KEY = Pattern.compile("\\$\\{(\\w+)}");
    private List<String> columnKeyList = new ArrayList<>();
    private List<String> excelHeader = new ArrayList<>();
    private boolean addColumnKeyToHeader;
    /**
     * Zero-based column indexes whose title cell gets the yellow fill.
     */
    private List<Integer> colorIndexList = new ArrayList<>();
    /**
     * Comment text by column key. A title gets a comment only where its index has a key in
     * columnKeyList and that key has text here.
     */
    private Map<String, String> commentMap = new HashMap<>();
    /**
     * Has no setter and is filled in place, either through getRows or by read.
     */
    private final List<List<Object>> rows = new ArrayList<>();

    public List<String> getColumnKeyList() {
        return columnKeyList;
    }

    public void setColumnKeyList(List<String> columnKeyList) {
        this.columnKeyList = columnKeyList;
    }

    public boolean isAddColumnKeyToHeader() {
        return addColumnKeyToHeader;
    }

    public void setAddColumnKeyToHeader(boolean addColumnKeyToHeader) {
        this.addColumnKeyToHeader = addColumnKeyToHeader;
    }

    public void setExcelHeader(List<String> excelHeader) {
        this.excelHeader = excelHeader;
    }

    public void setColorIndexList(List<Integer> colorIndexList) {
        this.colorIndexList = colorIndexList;
    }

    public void setCommentMap(Map<String, String> commentMap) {
        this.commentMap = commentMap;
    }

    /** The data lines, each with one value a column. */
    public List<List<Object>> getRows() {
        // Returns the field itself, so lines added to it are the ones write outputs.
        return rows;
    }

    /** Writes the header (coloured columns yellow, comments on their titles) and the rows; numbers as numbers. */
    public void write(OutputStream out) throws IOException {
        // The workbook is closed when the block ends. The stream out is never closed here.
        try (XSSFWorkbook book = new XSSFWorkbook()) {
            Sheet sheet = book.createSheet();
            // One style is shared by all required title cells.
            CellStyle must = book.createCellStyle();
            must.setFillForegroundColor(IndexedColors.YELLOW.getIndex());
            must.setFillPattern(FillPatternType.SOLID_FOREGROUND);
            // A single drawing for the sheet holds every cell comment.
            Drawing<?> drawing = sheet.createDrawingPatriarch();
            Row head = sheet.createRow(0);
            for (int i = 0; i < excelHeader.size(); i++) {
                Cell cell = head.createCell(i);
                cell.setCellValue(excelHeader.get(i));
                // The width unit is 1/256 of a character, so each column is 20 characters wide.
                sheet.setColumnWidth(i, 20 * 256);
                if (colorIndexList.contains(i)) {
                    cell.setCellStyle(must);
                }
                // Titles past the end of the key list get no comment.
                String text = i < columnKeyList.size() ? commentMap.get(columnKeyList.get(i)) : null;
                if (text != null) {
                    // The box reaches from this column to three columns right and down to row 3.
                    // For column 2 it spans columns 2 to 5.
                    ClientAnchor anchor = book.getCreationHelper().createClientAnchor();
                    anchor.setCol1(i);
                    anchor.setCol2(i + 3);
                    anchor.setRow2(3);
                    Comment comment = drawing.createCellComment(anchor);
                    comment.setString(book.getCreationHelper().createRichTextString(text));
                    cell.setCellComment(comment);
                }
            }
            for (int r = 0; r < rows.size(); r++) {
                // Data lines start at sheet row 1, under the title row.
                Row line = sheet.createRow(r + 1);
                for (int i = 0; i < rows.get(r).size(); i++) {
                    Object value = rows.get(r).get(i);
                    // Numbers go in as double so the cell is numeric. Null becomes an empty text
                    // cell.
                    if (value instanceof Number) {
                        line.createCell(i).setCellValue(((Number) value).doubleValue());
                    } else {
                        line.createCell(i).setCellValue(value == null ? "" : String.valueOf(value));
                    }
                }
            }
            book.write(out);
        }
    }

    /**
     * Reads the first sheet: the titles of the first line, the column key of each (its "${key}",
     * else the title) and the cell texts of every further line, "" for an empty cell.
     */
    public static ExcelDataEntity read(InputStream in) throws IOException {
        ExcelDataEntity data = new ExcelDataEntity();
        try (Workbook book = WorkbookFactory.create(in)) {
            Sheet sheet = book.getSheetAt(0);
            Row head = sheet.getRow(0);
            // getLastCellNum is one past the last cell index. A sheet with no first line leaves
            // the keys and titles empty.
            for (int i = 0; head != null && i < head.getLastCellNum(); i++) {
                String title = text(head.getCell(i));
                Matcher m = KEY.matcher(title);
                data.excelHeader.add(title);
                // A title with no "${key}" is its own key.
                data.columnKeyList.add(m.find() ? m.group(1) : title);
            }
            // getLastRowNum is the last index itself, hence <=. Missing lines in between come
            // through as rows of empty strings.
            for (int r = 1; r <= sheet.getLastRowNum(); r++) {
                Row line = sheet.getRow(r);
                List<Object> values = new ArrayList<>();
                // Each row gets exactly one value per key, dropping cells beyond the titles and
                // padding short lines with "".
                for (int i = 0; i < data.columnKeyList.size(); i++) {
                    values.add(text(line == null ? null : line.getCell(i)));
                }
                data.rows.add(values);
            }
        }
        return data;
    }

    /** A number as written without trailing zeros, a date cell as yyyy-MM-dd, else the text shown. */
    private static String text(Cell cell) {
        if (cell == null) {
            return "";
        }
        // A plain number loses its trailing zeros: 12.50 gives "12.5", and 100.0 gives "100",
        // because toPlainString avoids "1E+2".
        if (cell.getCellType() == CellType.NUMERIC) {
            return org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)
                    ? new SimpleDateFormat("yyyy-MM-dd").format(cell.getDateCellValue())
                    : BigDecimal.valueOf(cell.getNumericCellValue()).stripTrailingZeros().toPlainString();
        }
        // Other cell types come out as DataFormatter shows them, then trimmed.
        return new DataFormatter().formatCellValue(cell).trim();
    }
}
