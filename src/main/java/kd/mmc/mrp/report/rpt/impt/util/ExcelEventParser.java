/*
 * Reads the first sheet of an .xlsx stream with the streaming SAX reader of Apache POI, so a large
 * sheet is never held in memory, and hands its rows to a FctSheetContentHandler. Cells give the
 * text Excel shows, except dates, which give yyyy/MM/dd, and numbers in the General format, which
 * give their full value without exponent (1234567890123.5, not 1.23457E+12).
 */
package kd.mmc.mrp.report.rpt.impt.util;

import java.io.InputStream;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Iterator;

import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.util.CellReference;
import org.apache.poi.util.XMLHelper;
import org.apache.poi.xssf.eventusermodel.XSSFReader;
import org.apache.poi.xssf.eventusermodel.XSSFSheetXMLHandler;
import org.apache.poi.xssf.usermodel.XSSFComment;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class ExcelEventParser {

    private final InputStream excelInputStream;

    private FctSheetContentHandler handler;

    public ExcelEventParser(InputStream excelInputStream) {
        this.excelInputStream = excelInputStream;
    }

    public ExcelEventParser setHandler(FctSheetContentHandler handler) {
        this.handler = handler;
        return this;
    }

    /**
     * Throws when the stream is not an .xlsx file or holds no sheet, and passes on whatever the
     * handler throws.
     */
    public void parse() throws Exception {
        try (OPCPackage pkg = OPCPackage.open(excelInputStream)) {
            XSSFReader reader = new XSSFReader(pkg);
            Iterator<InputStream> sheets = reader.getSheetsData();
            if (!sheets.hasNext()) {
                throw new IllegalArgumentException("The workbook has no sheet.");
            }
            XMLReader xmlReader = XMLHelper.newXMLReader();
            xmlReader.setContentHandler(new XSSFSheetXMLHandler(reader.getStylesTable(), reader.getSharedStringsTable(),
                    new RowAdapter(), new ImportDataFormatter(), false));
            try (InputStream sheet = sheets.next()) {
                xmlReader.parse(new InputSource(sheet));
            }
        }
    }

    /**
     * Passes POI's rows, numbered from 0, to the handler numbered from 1.
     */
    private class RowAdapter implements XSSFSheetXMLHandler.SheetContentsHandler {

        @Override
        public void startRow(int rowNum) {
            handler.startRow();
        }

        @Override
        public void endRow(int rowNum) {
            handler.finishRow(rowNum + 1);
        }

        @Override
        public void cell(String cellReference, String formattedValue, XSSFComment comment) {
            handler.cell(new CellReference(cellReference).getCol(), formattedValue);
        }
    }

    private static class ImportDataFormatter extends DataFormatter {

        @Override
        public String formatRawCellContents(double value, int formatIndex, String formatString, boolean use1904Windowing) {
            if (DateUtil.isADateFormat(formatIndex, formatString) && DateUtil.isValidExcelDate(value)) {
                return new SimpleDateFormat("yyyy/MM/dd").format(DateUtil.getJavaDate(value, use1904Windowing));
            }
            if ("General".equalsIgnoreCase(formatString)) {
                return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString();
            }
            return super.formatRawCellContents(value, formatIndex, formatString, use1904Windowing);
        }
    }
}
