// Stand-in for the platform's host side (its web client and user): opens a form by id and plays what a user does
// on it (set filter values, search, select rows, click, run operations, open F7s, click links, answer
// confirms, open shown forms, upload, close, export), and reads what the page shows.
// main: <formId> <data.sql> [key=value ...] opens the form, loads the data, sets the values, searches and
// prints the columns, rows and notifications.
package kd.bos.runner;

import java.io.PrintStream;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.Database;
import kd.bos.entity.report.AbstractReportColumn;
import kd.bos.form.FormShowParameter;
import kd.bos.form.FormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.events.CellStyleRule;

public class PageRunner {

    public static Page open(String formId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formId);
        return open(parameter);
    }

    public static Page open(FormShowParameter parameter) {
        return new Page(FormView.open(parameter, null));
    }

    /** One open page. Report row numbers start at 1, as the platform's report list counts them. */
    public static class Page {

        private final FormView view;

        Page(FormView view) {
            this.view = view;
        }

        public FormView view() {
            return view;
        }

        /** Sets a field as the user does: base data by id (or object), multi base data by ids, text is converted. */
        public Page set(String key, Object value) {
            view.getModel().setValue(key, value);
            return this;
        }

        public Object get(String key) {
            return view.getModel().getValue(key);
        }

        public Page search() {
            report().search();
            return this;
        }

        public List<Map<String, Object>> rows() {
            return list().getRows();
        }

        /** Row data as the report model gives it: base-data columns as the referenced objects. */
        public DynamicObject rowData(int row) {
            return ((kd.bos.report.AbstractReportListModel) list().getReportModel()).getRowData(row);
        }

        public List<AbstractReportColumn> columns() {
            return list().getColumns();
        }

        /** Keys of the shown columns (groups replaced by their children, hidden ones left out). */
        public List<String> columnKeys() {
            List<String> keys = new ArrayList<>();
            ReportView.leaves(columns()).forEach(c -> keys.add(c.getFieldKey()));
            return keys;
        }

        public Page select(int... rows) {
            list().selectRows(rows, rows.length == 0 ? 0 : rows[0]);
            return this;
        }

        /** Clicks a control; false when no plug-in listens to it. */
        public boolean click(String controlKey) {
            return view.click(controlKey);
        }

        /** Clicks an item of a toolbar; false when no plug-in listens to the toolbar. */
        public boolean itemClick(String toolbarKey, String itemKey) {
            return view.itemClick(toolbarKey, itemKey);
        }

        /** Runs an operation (beforeDoOperation, then afterDoOperation unless cancelled); false when cancelled. */
        public boolean operate(String operateKey) {
            if (!view.getMeta().operations.contains(operateKey)) {
                throw new IllegalArgumentException("form has no operation " + operateKey);
            }
            if (!view.isEnabled(operateKey)) {
                throw new IllegalStateException("operation " + operateKey + " is disabled");
            }
            return view.invokeOperation(operateKey).isSuccess();
        }

        /** Opens the F7 of a base-data field: the records it offers, or null when a listener cancelled it. */
        public DynamicObjectCollection f7(String fieldKey) {
            return view.f7(fieldKey);
        }

        /** Clicks the link of a report cell; false when packageData took the link off that cell. */
        public boolean linkClick(int row, String fieldKey) {
            return list().linkClick(row, fieldKey);
        }

        /** Message of the confirm box waiting for an answer, or null. */
        public String confirmMessage() {
            return view.getConfirmMessage();
        }

        public Page answerConfirm(MessageBoxResult result) {
            view.answerConfirm(result);
            return this;
        }

        public Page customEvent(String key, String eventName, String eventArgs) {
            view.customEvent(key, eventName, eventArgs);
            return this;
        }

        public Page clientCallBack(String name) {
            view.clientCallBack(name);
            return this;
        }

        public List<FormShowParameter> shownForms() {
            return view.getShownForms();
        }

        /** Opens a shown form as a child page; closing it calls this page's closedCallBack. */
        public Page openShown(int index) {
            return new Page(view.openShown(index));
        }

        public Page upload(String controlKey, Path... files) {
            String[] paths = new String[files.length];
            for (int i = 0; i < files.length; i++) {
                paths[i] = files[i].toString();
            }
            view.upload(controlKey, paths);
            return this;
        }

        public void close() {
            view.close();
        }

        /** The rows as export hands them out after preProcessExportData (each with its row number in fseq). */
        public DynamicObjectCollection export() {
            return report().export();
        }

        /** Messages of the notifications shown so far. */
        public List<String> notifications() {
            List<String> messages = new ArrayList<>();
            view.getNotifications().forEach(n -> messages.add(n[1]));
            return messages;
        }

        /** Messages of one kind: tip, error or success. */
        public List<String> notifications(String kind) {
            List<String> messages = new ArrayList<>();
            view.getNotifications().stream().filter(n -> n[0].equals(kind)).forEach(n -> messages.add(n[1]));
            return messages;
        }

        public boolean isVisible(String key) {
            return view.isVisible(key);
        }

        public boolean isEnabled(String key) {
            return view.isEnabled(key);
        }

        /** What a control shows: label text, custom control data, combo items. */
        public Object controlData(String key) {
            return view.getControl(key) == null ? null : view.getControl(key).getData();
        }

        /** Calls made to the client proxy, each {method, args...}. */
        public List<Object[]> clientCalls() {
            return view.getClientCalls();
        }

        public String pageId() {
            return view.getPageId();
        }

        public List<CellStyleRule> cellStyleRules() {
            return list().getCellStyleRules();
        }

        public Set<String> noMerges(int row) {
            return list().getNoMerges(row);
        }

        private ReportView report() {
            return (ReportView) view;
        }

        private ReportList list() {
            return report().getReportList();
        }

        /** Prints the column captions and the rows as a plain table, then the notifications. */
        public void print(PrintStream out) {
            List<AbstractReportColumn> columns = ReportView.leaves(columns());
            List<String> line = new ArrayList<>();
            columns.forEach(c -> line.add(String.valueOf(c.getCaption())));
            out.println(String.join("\t", line));
            for (int row = 1; row <= rows().size(); row++) {
                DynamicObject data = rowData(row);
                line.clear();
                for (AbstractReportColumn c : columns) {
                    line.add(text(data.get(c.getFieldKey())));
                }
                out.println(String.join("\t", line));
            }
            out.println(rows().size() + " rows");
            view.getNotifications().forEach(n -> out.println(n[0] + ": " + n[1]));
        }

        private static String text(Object value) {
            if (value == null) {
                return "";
            }
            if (value instanceof DynamicObject) {
                DynamicObject obj = (DynamicObject) value;
                Object number = obj.get("number");
                return number != null ? number.toString() : String.valueOf(obj.getPkValue());
            }
            if (value instanceof BigDecimal) {
                return ((BigDecimal) value).stripTrailingZeros().toPlainString();
            }
            if (value instanceof Date) {
                return new SimpleDateFormat("yyyy-MM-dd").format((Date) value);
            }
            return value.toString();
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 2) {
            System.err.println("usage: PageRunner <formId> <data.sql> [key=value ...]");
            System.exit(2);
        }
        Database.runScript(Files.readString(Path.of(args[1])));
        Page page = open(args[0]);
        for (int i = 2; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            page.set(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        page.search();
        page.print(System.out);
    }
}
