// Stand-in for the platform API (kd.bos): not the real platform.
package standin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.container.Tab;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.bill.BillModel;

/**
 * One open form: its view (IFormView), its model and plug-ins, and what a user does on it. Every
 * effect the user would see goes to log(), one line each, kind first.
 */
public class FormRun implements IFormView {
    private final FormShowParameter parameter;
    private final FormRun opener;
    private final boolean list;
    private final String formId;
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final Map<String, String> cache = new HashMap<>();
    private final List<String> log = new ArrayList<>();
    private BillModel model;
    private FormRun child;
    private ConfirmCallBackListener confirm;
    private Object returnData;
    private String focusEntry;
    private String orderBy;
    private Object[] listSelection = new Object[0];
    private String download;

    FormRun(FormShowParameter parameter, FormRun opener, boolean list) {
        this.parameter = parameter;
        this.opener = opener;
        this.list = list;
        this.formId = parameter.getFormId();
    }

    FormRun start(Object pk) {
        String entity = Meta.entityOf(formId);
        MainEntityType type = Meta.file(entity) == null ? new MainEntityType(formId) : Meta.type(entity);
        model = new BillModel(type, this::modelEvent);
        for (String name : Meta.plugins(formId, list)) {
            try {
                AbstractFormPlugin p = (AbstractFormPlugin) Class.forName(name).getDeclaredConstructor().newInstance();
                p.setView(this);
                plugins.add(p);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plug-in " + name, e);
            }
        }
        EventObject e = new EventObject(this);
        fire(p -> p.initialize());
        fire(p -> p.registerListener(e));
        if (list) {
            SetFilterEvent filter = new SetFilterEvent(this);
            fire(p -> ((AbstractListPlugin) p).setFilter(filter));
            orderBy = filter.getOrderBy();
        } else if (pk == null) {
            fire(p -> p.afterCreateNewData(e));
        } else {
            model.load(pk);
            fire(p -> p.afterLoadData(e));
        }
        bind();
        return this;
    }

    private void bind() {
        EventObject e = new EventObject(this);
        fire(p -> p.beforeBindData(e));
        fire(p -> p.afterBindData(e));
    }

    private void fire(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    private void modelEvent(Object e) {
        if (e instanceof PropertyChangedArgs) {
            fire(p -> p.propertyChanged((PropertyChangedArgs) e));
        } else if (e instanceof AfterAddRowEventArgs) {
            fire(p -> p.afterAddRow((AfterAddRowEventArgs) e));
        }
    }

    public void addLog(String line) {
        log.add(line);
    }

    /** Every effect the user saw, in order. */
    public List<String> log() {
        return log;
    }

    public List<AbstractFormPlugin> plugins() {
        return plugins;
    }

    // ---- what the user does ----

    public FormRun set(String field, Object value) {
        model.setValue(field, value);
        return this;
    }

    public FormRun set(String field, Object value, int row) {
        model.setValue(field, value, row);
        return this;
    }

    public FormRun operate(String opKey) {
        invokeOperation(opKey);
        return this;
    }

    /** A toolbar click: beforeItemClick, itemClick, then the item's operation. */
    public FormRun click(String itemKey, String opKey) {
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey, opKey);
        fire(p -> p.beforeItemClick(before));
        if (before.isCancel()) {
            return this;
        }
        ItemClickEvent click = new ItemClickEvent(this, itemKey, opKey);
        fire(p -> p.itemClick(click));
        if (opKey != null && !opKey.isEmpty()) {
            invokeOperation(opKey);
        }
        return this;
    }

    /** Opens a field's F7 list: the list parameter with its filters, or null when cancelled. */
    public ListShowParameter f7(String field, int row) {
        String entry = model.getDataEntityType().entryOf(field);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        BasedataProp prop = (BasedataProp) model.getDataEntityType().findProperty(field);
        ListShowParameter lp = new ListShowParameter();
        lp.setFormId("bos_listf7");
        BeforeF7SelectEvent e = new BeforeF7SelectEvent(getControl(field), prop, row, lp);
        ((BasedataEdit) getControl(field)).fireBeforeF7Select(e);
        return e.isCancel() ? null : lp;
    }

    public FormRun hyperlink(String grid, String field, int row) {
        model.setEntryCurrentRowIndex(grid, row);
        ((EntryGrid) getControl(grid)).fireHyperLink(field, row);
        return this;
    }

    public FormRun selectRows(String grid, int... rows) {
        EntryGrid g = getControl(grid);
        g.selectRows(rows, rows.length > 0 ? rows[0] : -1);
        focusEntry = grid;
        g.fireSelectRows();
        return this;
    }

    /** Answers the last confirm. */
    public FormRun answer(MessageBoxResult result) {
        ConfirmCallBackListener l = confirm;
        confirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, l.getCallBackId(), result);
        if (l.getPlugin() instanceof AbstractFormPlugin) {
            ((AbstractFormPlugin) l.getPlugin()).confirmCallBack(e);
        } else {
            fire(p -> p.confirmCallBack(e));
        }
        return this;
    }

    /** A platform entry import: each row added with its values in init mode, then afterImportData. */
    public FormRun importEntry(String entry, List<Map<String, Object>> rows) {
        model.beginInit();
        for (Map<String, Object> values : rows) {
            int row = model.createNewEntryRow(entry);
            values.forEach((field, value) -> model.setValue(field, value, row));
        }
        model.endInit();
        kd.bos.entity.datamodel.events.ImportDataEventArgs e = new kd.bos.entity.datamodel.events.ImportDataEventArgs(this);
        fire(p -> p.afterImportData(e));
        return this;
    }

    /** The form the last showForm opened. */
    public FormRun child() {
        return child;
    }

    /** Closes the child form with this return data. */
    public FormRun closeChild(Object data) {
        child.returnData = data;
        child.close();
        return this;
    }

    /** Batch fill: the row's value down the rows below it that beforeBatchFillEntry lets through. */
    public FormRun batchFill(String field, int row) {
        String entry = model.getDataEntityType().entryOf(field);
        Object value = model.getValue(field, row);
        BeforeBatchFillEntryArgs e = new BeforeBatchFillEntryArgs();
        fire(p -> p.beforeBatchFillEntry(e));
        for (int i = row + 1; i < model.getEntryRowCount(entry); i++) {
            if (e.getPredicate().test(new RowDataEntity(i, model.getEntryRowEntity(entry, i)))) {
                model.setValue(field, value, i);
            }
        }
        return this;
    }

    /** Clicks the entry export item (exportentry): the file the form gave to download. */
    public String exportEntry() {
        click("exportentry", null);
        return download;
    }

    /** Clicks the entry import item (importentry) and gives the file in the upload dialog it opens. */
    public FormRun importEntry(String file) {
        click("importentry", null);
        return closeChild(file);
    }

    void selectListRows(Object... pks) {
        listSelection = pks;
    }

    /** The list's rows, as its filter orders them. */
    public List<DynamicObject> listRows() {
        return Query.load(Meta.entityOf(formId), null, orderBy);
    }

    // ---- the view ----

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null) {
            c = newControl(key);
            if (c == null) {
                return null;
            }
            c.init(key, this);
            controls.put(key, c);
            if (c instanceof BillList) {
                ((BillList) c).getSelectedRows().addAll(Arrays.asList(listSelection));
            }
        }
        return (T) c;
    }

    private Control newControl(String key) {
        String kind = Meta.controlKind(formId, key);
        if (kind == null) {
            if (list && "billlistap".equals(key)) {
                return new BillList();
            }
            if (model.getDataEntityType().getProperty(key) instanceof EntryProp) {
                return new EntryGrid();
            }
            String field = model.getDataEntityType().findProperty(key) == null ? null : Meta.fieldKind(model.getDataEntityType().getName(), key);
            if (field == null) {
                return null;
            }
            return field.equals("combo") ? new ComboEdit() : field.startsWith("basedata") || field.startsWith("assistant") ? new BasedataEdit() : new FieldEdit();
        }
        switch (kind.split(":")[0]) {
            case "tab": return new Tab();
            case "label": return new Label();
            case "richtext": return new RichTextEditor();
            case "grid": return new EntryGrid();
            case "chart": return new PointLineChart();
            case "attachment": return new AttachmentPanel();
            default: return new Control();
        }
    }

    @Override
    public Control getFlexControl(String key, int row) {
        String entry = model.getDataEntityType().entryOf(key);
        if (entry != null) {
            model.setEntryCurrentRowIndex(entry, row);
        }
        return getControl(key);
    }

    @Override
    public IPageCache getPageCache() {
        return new IPageCache() {
            public String get(String key) {
                return cache.get(key);
            }

            public void put(String key, String value) {
                cache.put(key, value);
            }

            public void remove(String key) {
                cache.remove(key);
            }
        };
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    @Override
    public void showTipNotification(String msg) {
        // In this stub this method, like the error, success and message methods below, only
        // appends a line to the log, unlike the platform, which shows the text to the user on the
        // page.
        log.add("tip: " + msg);
    }

    @Override
    public void showErrorNotification(String msg) {
        log.add("error: " + msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        log.add("success: " + msg);
    }

    @Override
    public void showMessage(String msg) {
        log.add("message: " + msg);
    }

    @Override
    public void showMessage(String title, String msg, MessageTypes type) {
        log.add("message: " + (title == null || title.isEmpty() ? "" : title + ": ") + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        // Only logged in this stub: no dialog appears and no answer arrives until a caller invokes
        // answer(), whereas on the platform the user's choice in the dialog brings the callback.
        log.add("confirm: " + msg);
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options);
        confirm = listener;
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmTypes types, ConfirmCallBackListener listener) {
        showConfirm(msg, options, listener);
    }

    @Override
    public void setVisible(Boolean visible, String... keys) {
        // This method and setEnable below only add a log line in this stub and change no control,
        // unlike the platform, which hides, shows, enables or disables the controls on the page.
        log.add("visible " + visible + ": " + String.join(",", keys));
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        log.add("enable " + enable + ": " + String.join(",", keys));
    }

    @Override
    public void updateView() {
        // Only logged in this stub; the platform refreshes what the page shows from the model
        // here.
        log.add("updateView");
    }

    @Override
    public void updateView(String key) {
        log.add("updateView: " + key);
    }

    @Override
    public void updateView(String key, int row) {
        log.add("updateView: " + key + " " + row);
    }

    /** Opens the form; it is a working form when it has metadata here. */
    @Override
    public void showForm(FormShowParameter p) {
        Map<String, Object> shown = new TreeMap<>(p.getCustomParams());
        shown.replaceAll((k, v) -> v instanceof Date ? new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(v) : v);
        log.add("showForm: " + p.getFormId() + " " + shown);
        // Unlike the platform, which opens the form on the client, this stub starts the child form
        // at once, plug-ins and all, before showForm returns.
        child = new FormRun(p, this, false).start(p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null);
    }

    @Override
    public void download(String url) {
        // This stub keeps the URL for exportEntry() instead of sending the file to the user's
        // browser as the platform does.
        log.add("download: " + url);
        download = url;
    }

    @Override
    public void returnDataToParent(Object data) {
        returnData = data;
    }

    /** Closes the form; the opener hears it through the close callback it gave. */
    @Override
    public void close() {
        log.add("close");
        CloseCallBack cb = parameter.getCloseCallBack();
        if (opener != null && cb != null) {
            ((AbstractFormPlugin) cb.getPlugin()).closedCallBack(new ClosedCallBackEvent(opener, cb.getActionId(), returnData));
        }
    }

    /** Runs an operation: beforeDoOperation, the platform's own work, afterDoOperation. */
    @Override
    public OperationResult invokeOperation(String opKey) {
        // This stub runs no validators or operation plug-ins as the platform does: only
        // beforeDoOperation, the fixed work in platformWork and afterDoOperation, and it reports
        // success whenever the operation is not cancelled.
        AbstractOperate op = new AbstractOperate(opKey) {
        };
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(op);
        fire(p -> p.beforeDoOperation(before));
        if (before.isCancel()) {
            return new OperationResult(false);
        }
        platformWork(opKey);
        OperationResult result = new OperationResult(true);
        fire(p -> p.afterDoOperation(new AfterDoOperationEventArgs(op, opKey, result)));
        return result;
    }

    private void platformWork(String opKey) {
        if (list) {
            if ("refresh".equals(opKey)) {
                bind();
            }
            return;
        }
        String status = null;
        switch (opKey) {
            case "submit": status = "B"; break;
            case "audit": status = "C"; break;
            case "unaudit": status = "A"; break;
            case "save": break;
            case "refresh":
                model.load(model.getPKValue());
                fire(p -> p.afterLoadData(new EventObject(this)));
                bind();
                return;
            case "copy":
                model.copyData();
                fire(p -> p.afterCopyData(new EventObject(this)));
                bind();
                return;
            case "newentry":
                model.createNewEntryRow(focusEntry());
                return;
            case "insertentry":
                model.insertEntryRow(focusEntry(), Math.min(model.getEntryCurrentRowIndex(focusEntry()) + 1, model.getEntryRowCount(focusEntry())));
                return;
            case "deleteentry":
                EntryGrid grid = getControl(focusEntry());
                int[] rows = grid.getSelectRows().length > 0 ? grid.getSelectRows() : new int[] {model.getEntryCurrentRowIndex(focusEntry())};
                grid.selectRows(new int[0], -1);
                fire(p -> p.beforeDeleteRow(new BeforeDeleteRowEventArgs((EntryProp) model.getDataEntityType().getProperty(focusEntry()), rows)));
                model.deleteEntryRows(focusEntry(), rows);
                return;
            default:
                return;
        }
        if (status != null && model.getDataEntityType().getProperty("billstatus") != null) {
            model.getDataEntity().set("billstatus", status);
        }
        kd.bos.servicehelper.operation.SaveServiceHelper.save(new DynamicObject[] {model.getDataEntity()});
        model.setDataChanged(false);
    }

    private String focusEntry() {
        if (focusEntry == null) {
            focusEntry = model.getDataEntityType().getAllEntities().keySet().stream().skip(1).findFirst().orElse(null);
        }
        return focusEntry;
    }
}
