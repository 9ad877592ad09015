// Stand-in for the platform's form runtime: one open page (view, model, controls, plug-ins) and the events
// the platform fires on its plug-ins. Open pages are registered by page id.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.control.Control;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.meta.FormMeta;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;
import kd.bos.report.ReportView;
import kd.bos.report.filter.ReportFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Pages live here in an in-memory static map, and notifications, confirm boxes, shown forms and
 * client calls are only recorded in lists for the caller to read, whereas the platform sends them
 * to the page's browser client.
 */
public class FormView implements IFormView {

    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();

    protected final FormMeta meta;
    protected final FormShowParameter showParameter;
    protected final FormView parent;
    protected final String pageId = UUID.randomUUID().toString().replace("-", "");
    protected final DataModel model;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new HashMap<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enabled = new HashMap<>();
    private final List<String[]> notifications = new ArrayList<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<Object[]> clientCalls = new ArrayList<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final Set<String> itemClickKeys = new HashSet<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private Object[] confirm;
    private Object returnData;

    protected FormView(FormMeta meta, FormShowParameter showParameter, FormView parent) {
        this.meta = meta;
        this.showParameter = showParameter;
        this.parent = parent;
        showParameter.setFormName(meta.name);
        model = new DataModel(meta.fields);
        meta.controls.forEach(this::addControl);
        meta.disabled.forEach(key -> enabled.put(key, false));
        for (FormMeta.Field f : meta.fields.values()) {
            if (!controls.containsKey(f.key) && f.type.endsWith("basedata")) {
                addControl(f.key, "basedata");
            } else if (!controls.containsKey(f.key) && f.type.endsWith("combo")) {
                addControl(f.key, "combo");
            }
        }
    }

    /** Opens a page as the platform does: plug-ins created, registerListener, new data, afterCreateNewData. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormMeta meta = FormMeta.get(parameter.getFormId());
        FormView view = meta.query == null ? new FormView(meta, parameter, parent) : new ReportView(meta, parameter, parent);
        PAGES.put(view.pageId, view);
        List<String> classNames = new ArrayList<>(meta.plugins);
        classNames.addAll(parameter.getCustPlugins());
        for (String className : classNames) {
            AbstractFormPlugin plugin = newInstance(className);
            plugin.setView(view);
            view.plugins.add(plugin);
        }
        EventObject e = new EventObject(view);
        view.fire(p -> p.registerListener(e));
        Object pkId = parameter instanceof BillShowParameter ? ((BillShowParameter) parameter).getPkId() : null;
        if (pkId != null) {
            // a bill opened with a pk shows that record: each model field takes the record's value of the same name
            DynamicObject bill = BusinessDataServiceHelper.loadSingle(pkId, meta.id);
            meta.fields.keySet().forEach(key -> view.model.getValues().put(key, bill.get(key)));
        }
        view.model.setListener(view::propertyChanged);
        if (pkId == null) {
            view.fire(p -> p.afterCreateNewData(new EventObject(view.model)));
        }
        view.afterOpen();
        return view;
    }

    /** Hook for kinds of pages that take more from their show parameter. */
    protected void afterOpen() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T newInstance(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create " + className, e);
        }
    }

    private void addControl(String key, String kind) {
        Control control;
        switch (kind) {
            case "label": control = new Label(); break;
            case "basedata": control = new BasedataEdit(); break;
            case "combo": control = new ComboEdit(); break;
            case "custom": control = new CustomControl(); break;
            case "reportlist": control = new ReportList(); break;
            case "reportfilter": control = new ReportFilter(); break;
            default: control = new Control();
        }
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    protected void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin plugin : new ArrayList<>(plugins)) {
            event.accept(plugin);
        }
    }

    private void propertyChanged(PropertyChangedArgs e) {
        fire(p -> p.propertyChanged(e));
    }

    public FormMeta getMeta() {
        return meta;
    }

    public String getPageId() {
        return pageId;
    }

    @Override
    public String getEntityId() {
        return meta.id;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        // Gives null for every type except IClientViewProxy, so getService(IPageCache.class)
        // yields null in this stub, while the platform also serves the page cache and its other
        // view services this way.
        return type == IClientViewProxy.class ? (T) getClientProxy() : null;
    }

    public IClientViewProxy getClientProxy() {
        // A new proxy is made on each call, and it only records the call in clientCalls; the
        // platform's proxy passes the action on to the browser client.
        return new IClientViewProxy() {
            @Override
            public void addAction(String action, Object param) {
                clientCalls.add(new Object[]{"addAction", action, param});
            }

            @Override
            public void setClientLocalStorage(String key, String value) {
                clientCalls.add(new Object[]{"setClientLocalStorage", key, value});
            }
        };
    }

    public List<Object[]> getClientCalls() {
        return clientCalls;
    }

    @Override
    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    public IPageCache getPageCache() {
        return new IPageCache() {
            @Override
            public String getPageId() {
                return pageId;
            }

            @Override
            public String get(String key) {
                return pageCache.get(key);
            }

            @Override
            public void put(String key, String value) {
                pageCache.put(key, value);
            }

            @Override
            public void remove(String key) {
                pageCache.remove(key);
            }
        };
    }

    @Override
    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    @Override
    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enabled.put(key, value);
        }
    }

    public boolean isVisible(String key) {
        return !Boolean.FALSE.equals(visible.get(key));
    }

    public boolean isEnabled(String key) {
        return !Boolean.FALSE.equals(enabled.get(key));
    }

    @Override
    public void showTipNotification(String message) {
        // Notifications are only appended to a list and never shown, unlike the platform, which
        // displays them on the page.
        notifications.add(new String[]{"tip", message});
    }

    public void showErrorNotification(String message) {
        notifications.add(new String[]{"error", message});
    }

    @Override
    public void showSuccessNotification(String message) {
        notifications.add(new String[]{"success", message});
    }

    /** Notifications shown so far, each {kind, message} with kind tip, error or success. */
    public List<String[]> getNotifications() {
        return notifications;
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        // The box is only stored, and a second call replaces one still unanswered; the platform
        // shows it in the browser, and the answer arrives only through answerConfirm here.
        confirm = new Object[]{message, options, listener};
    }

    /** Message of the confirm box waiting for an answer, or null. */
    public String getConfirmMessage() {
        return confirm == null ? null : (String) confirm[0];
    }

    /** The user answers the open confirm box; its listener's plug-in hears confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        if (confirm == null) {
            throw new IllegalStateException("no confirm box is open");
        }
        ConfirmCallBackListener listener = (ConfirmCallBackListener) confirm[2];
        confirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        if (listener.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) listener.getPlugin()).confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        // The form is only recorded, not opened as the platform would open it; openShown opens it
        // as a child page.
        shownForms.add(parameter);
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    /** Opens a shown form as a child page of this one. */
    public FormView openShown(int index) {
        return open(shownForms.get(index), this);
    }

    /** Runs an operation; a KDBizException from a plug-in is shown as an error and fails the operation. */
    public OperationResult invokeOperation(String operateKey) {
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(new FormOperate(operateKey));
        try {
            fire(p -> p.beforeDoOperation(before));
            // The operation succeeds whenever no plug-in cancelled it, because no operation
            // service runs here, unlike the platform, which runs the operation itself between the
            // two events.
            OperationResult result = new OperationResult(!before.isCancel());
            if (result.isSuccess()) {
                AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(this, operateKey, result);
                fire(p -> p.afterDoOperation(after));
            }
            return result;
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
            return new OperationResult(false);
        }
    }

    public void addClickListeners(String... keys) {
        clickKeys.addAll(List.of(keys));
    }

    public void addItemClickListeners(String... keys) {
        itemClickKeys.addAll(List.of(keys));
    }

    /** The user clicks a control; plug-ins hear it only when they listen to it. */
    public boolean click(String key) {
        Control control = controls.get(key);
        if (control == null || !clickKeys.contains(key)) {
            return false;
        }
        fire(p -> p.click(new EventObject(control)));
        return true;
    }

    /** The user clicks an item of a toolbar; plug-ins hear it only when they listen to the toolbar. */
    public boolean itemClick(String toolbarKey, String itemKey) {
        if (!itemClickKeys.contains(toolbarKey)) {
            return false;
        }
        ItemClickEvent e = new ItemClickEvent(controls.get(toolbarKey), itemKey);
        fire(p -> p.itemClick(e));
        return true;
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(controls.get(key), key, eventName, eventArgs);
        fire(p -> p.customEvent(e));
    }

    public void clientCallBack(String name) {
        ClientCallBackEvent e = new ClientCallBackEvent(this, name);
        fire(p -> p.clientCallBack(e));
    }

    /**
     * The user opens the F7 of a base-data field: its listeners run, then the referenced entity is
     * queried with their filters (id plus number and name where the entity has them). Null when cancelled.
     */
    public DynamicObjectCollection f7(String fieldKey) {
        BasedataEdit edit = getControl(fieldKey);
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(edit, parameter);
        for (BeforeF7SelectListener listener : new ArrayList<>(edit.getBeforeF7SelectListeners())) {
            listener.beforeF7Select(e);
            if (e.isCancel()) {
                return null;
            }
        }
        List<QFilter> filters = new ArrayList<>(parameter.getListFilterParameter().getQFilters());
        filters.addAll(e.getCustomQFilters());
        String entity = meta.fields.get(fieldKey).entity;
        StringBuilder select = new StringBuilder("id");
        for (IDataEntityProperty p : EntityMetadataCache.getDataEntityType(entity).getProperties()) {
            if ("number".equals(p.getName()) || "name".equals(p.getName())) {
                select.append(',').append(p.getName());
            }
        }
        return QueryServiceHelper.query(entity, select.toString(), filters.toArray(new QFilter[0]), "id", -1);
    }

    /** The user uploads files to a control; its upload listeners hear them. */
    public void upload(String key, String... paths) {
        Control control = controls.get(key);
        UploadEvent e = new UploadEvent(control, paths);
        for (UploadListener listener : new ArrayList<>(control.getUploadListeners())) {
            listener.afterUpload(e);
        }
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the page: beforeClosed, then the parent's close callback gets the returned data. */
    @Override
    public void close() {
        BeforeClosedEvent e = new BeforeClosedEvent(this);
        fire(p -> p.beforeClosed(e));
        PAGES.remove(pageId);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (parent != null && callBack != null) {
            ClosedCallBackEvent closed = new ClosedCallBackEvent(parent, callBack.getActionId(), returnData);
            if (callBack.getPlugin() instanceof AbstractFormPlugin) {
                ((AbstractFormPlugin) callBack.getPlugin()).closedCallBack(closed);
            } else {
                parent.fire(p -> p.closedCallBack(closed));
            }
        }
    }
}
