// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity.datamodel;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

/**
 * The form's data: one object of the form's type. A value set outside beginInit/endInit marks the
 * data changed and, when it differs from the old one, fires propertyChanged. An entry field read or
 * written without a row uses the entry's current row.
 */
public abstract class AbstractFormDataModel implements IDataModel {
    protected final MainEntityType type;
    protected DynamicObject data;
    protected final Map<String, Integer> current = new HashMap<>();
    private final Consumer<Object> events;
    private int init;
    private boolean changed;

    protected AbstractFormDataModel(MainEntityType type, Consumer<Object> events) {
        this.type = type;
        this.events = events;
        this.data = new DynamicObject(type);
    }

    private String baseName(String key) {
        return key.endsWith("_id") && type.findProperty(key) == null ? key.substring(0, key.length() - 3) : key;
    }

    private int rowOf(String entry, int row) {
        return entry == null ? -1 : row >= 0 ? row : getEntryCurrentRowIndex(entry);
    }

    private DynamicObject target(String key, int row) {
        String entry = type.entryOf(baseName(key));
        if (entry == null) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        int i = rowOf(entry, row);
        return i >= 0 && i < rows.size() ? rows.get(i) : null;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, -1);
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject o = target(key, row);
        return o == null ? null : o.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject o = target(key, row);
        if (o == null) {
            throw new IllegalArgumentException("no row " + row + " for " + key);
        }
        DynamicProperty p = o.getDataEntityType().getProperty(baseName(key));
        Object old = o.get(p.getName());
        o.set(key, value);
        Object now = o.get(p.getName());
        if (init == 0) {
            changed = true;
            if (QFilter.compare(old, now) != 0) {
                ChangeData change = new ChangeData(o, rowOf(type.entryOf(p.getName()), row), old, now);
                events.accept(new PropertyChangedArgs(p, new ChangeData[] {change}));
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    /**
     * This stub ignores includeEntry and returns the whole object, entry rows included; the
     * platform loads the entry rows only when includeEntry is true.
     */
    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entry) {
        return data.getDynamicObjectCollection(entry);
    }

    @Override
    public int getEntryRowCount(String entry) {
        return getEntryEntity(entry).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entry, int row) {
        return getEntryEntity(entry).get(row);
    }

    @Override
    public int getEntryCurrentRowIndex(String entry) {
        return current.getOrDefault(entry, 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entry, int row) {
        current.put(entry, row);
    }

    @Override
    public int createNewEntryRow(String entry) {
        return insertEntryRow(entry, getEntryRowCount(entry));
    }

    /** Adds an empty row at the index, makes it current and fires afterAddRow. */
    public int insertEntryRow(String entry, int index) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        DynamicObject row = new DynamicObject(rows.getDynamicObjectType());
        rows.add(index, row);
        renumber(rows);
        setEntryCurrentRowIndex(entry, index);
        events.accept(new AfterAddRowEventArgs((EntryProp) type.getProperty(entry), new RowDataEntity[] {new RowDataEntity(index, row)}));
        return index;
    }

    /** Adds one row for each row of values, set in init mode, then fires afterAddRow once. */
    public int[] batchCreateNewEntryRow(String entry, TableValueSetter values) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        RowDataEntity[] added = new RowDataEntity[values.getRows().size()];
        for (int i = 0; i < added.length; i++) {
            DynamicObject row = rows.addNew();
            values.getRows().get(i).forEach(row::set);
            added[i] = new RowDataEntity(rows.size() - 1, row);
        }
        renumber(rows);
        events.accept(new AfterAddRowEventArgs((EntryProp) type.getProperty(entry), added));
        int[] indexes = new int[added.length];
        for (int i = 0; i < added.length; i++) {
            indexes[i] = added[i].getRowIndex();
        }
        return indexes;
    }

    /**
     * Removing rows fires no events in this stub, unlike the platform, which raises
     * beforeDeleteRow and afterDeleteRow to the form's plug-ins.
     */
    public void deleteEntryRows(String entry, int[] rowIndexes) {
        DynamicObjectCollection rows = getEntryEntity(entry);
        for (int i = rowIndexes.length - 1; i >= 0; i--) {
            rows.remove(rowIndexes[i]);
        }
        renumber(rows);
        setEntryCurrentRowIndex(entry, Math.max(0, Math.min(getEntryCurrentRowIndex(entry), rows.size() - 1)));
    }

    @Override
    public void deleteEntryData(String entry) {
        getEntryEntity(entry).clear();
        setEntryCurrentRowIndex(entry, 0);
    }

    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).set("seq", i + 1);
        }
    }

    @Override
    public void beginInit() {
        init++;
    }

    @Override
    public void endInit() {
        init = Math.max(0, init - 1);
    }

    @Override
    public boolean isDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    /**
     * This stub does nothing here, while the platform writes the model's data into the page cache.
     */
    @Override
    public void updateCache() {
    }
}
