/*
 * Plug-in of the import form mrp_prod_fctimport, which a report opens as a child page. When an
 * .xlsx file is uploaded to the form's upload control it calls dealData with the file's stream,
 * the current user, an empty message list and the run number passed in the form's custom param
 * calcNo. A subclass imports the sheet there: it adds a message for every row it refuses, calls
 * setCompleted once the data is written, and hands an exception it cannot handle to
 * setExceptionStack. Afterwards the messages are shown and the form stays open; without messages
 * a completed import returns a success text to the parent page (whose close callback reports it)
 * and closes the form.
 *
 * Form mrp_prod_fctimport: control "upload" (an upload control); no fields, no buttons.
 */
package kd.mmc.mrp.report.rpt.impt.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public class AbstractForecastImportPlugin extends AbstractFormPlugin implements UploadListener {

    private static final Log logger = LogFactory.getLog(AbstractForecastImportPlugin.class);

    private static final String KEY_UPLOAD = "upload";
    private static final String CUSTOM_PARAM_CALC_NO = "calcNo";

    /**
     * State of the current import, reset by dealData: the progress in percent and the text of the
     * step being run, shown with a failure so the user knows how far the writing got.
     */
    private int progress;
    private String tip;
    private boolean completed;
    private Exception exception;

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Control upload = this.getControl(KEY_UPLOAD);
        upload.addUploadListener(this);
    }

    /**
     * Imports the first uploaded file; its url is the path of the stored file.
     */
    @Override
    public void afterUpload(UploadEvent e) {
        String url = e.getUrls()[0].toString();
        if (!url.toLowerCase().endsWith(".xlsx")) {
            this.getView().showTipNotification(ResManager.loadKDString("请上传.xlsx格式的Excel文件。", "AbstractForecastImportPlugin_0", "mmc-mrp-report", new Object[0]));
            return;
        }
        String calcNo = (String) this.getView().getFormShowParameter().getCustomParam(CUSTOM_PARAM_CALC_NO);
        List<String> message = new ArrayList<>();
        try (InputStream in = Files.newInputStream(Path.of(url))) {
            dealData(in, RequestContext.get().getCurrUserId(), message, calcNo);
        } catch (IOException ex) {
            setExceptionStack(ex, true);
        }
        if (exception != null) {
            String reason = exception.getMessage() == null ? exception.getClass().getName() : exception.getMessage();
            if (tip == null) {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("导入失败：%s", "AbstractForecastImportPlugin_1", "mmc-mrp-report", new Object[0]), reason));
            } else {
                this.getView().showTipNotification(String.format(ResManager.loadKDString("%1$s（%2$s%%）导入失败：%3$s", "AbstractForecastImportPlugin_2", "mmc-mrp-report", new Object[0]), tip, progress, reason));
            }
        } else if (!message.isEmpty()) {
            this.getView().showTipNotification(String.join("\n", message));
        } else if (completed) {
            this.getView().returnDataToParent(ResManager.loadKDString("导入成功。", "AbstractForecastImportPlugin_3", "mmc-mrp-report", new Object[0]));
            this.getView().close();
        } else {
            this.getView().showTipNotification(ResManager.loadKDString("没有导入任何数据。", "AbstractForecastImportPlugin_4", "mmc-mrp-report", new Object[0]));
        }
    }

    /**
     * Starts a new import: clears the progress, tip, completion and exception of a previous one.
     * A subclass calls it first and then reads the sheet.
     */
    protected void dealData(InputStream excelInputStream, long creatorId, List<String> message, String calcNo) {
        progress = 0;
        tip = null;
        completed = false;
        exception = null;
    }

    protected void setProgress(int progress) {
        this.progress = progress;
    }

    protected void setTip(String tip) {
        this.tip = tip;
    }

    /**
     * Marks the data as written.
     */
    protected void setCompleted() {
        this.completed = true;
    }

    /**
     * Records the exception that ended the import; its message is shown to the user, and with
     * logStack the exception and its stack trace are also logged.
     */
    protected void setExceptionStack(Exception e, boolean logStack) {
        this.exception = e;
        if (logStack) {
            logger.error("Import failed", e);
        }
    }
}
