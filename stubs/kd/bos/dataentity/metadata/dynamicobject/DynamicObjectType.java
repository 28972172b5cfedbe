// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.dataentity.metadata.dynamicobject;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

/** A data type: its name and properties. An open type (query rows) takes any name it is given. */
public class DynamicObjectType {
    private final String name;
    private final Map<String, DynamicProperty> props = new LinkedHashMap<>();
    private final boolean open;

    public DynamicObjectType(String name) {
        this(name, false);
    }

    public DynamicObjectType(String name, boolean open) {
        this.name = name;
        this.open = open;
    }

    public String getName() {
        return name;
    }

    public boolean isOpen() {
        return open;
    }

    public void addProperty(DynamicProperty p) {
        props.put(p.getName(), p);
    }

    public DynamicProperty getProperty(String name) {
        return props.get(name);
    }

    public DataEntityPropertyCollection getProperties() {
        DataEntityPropertyCollection c = new DataEntityPropertyCollection();
        c.addAll(props.values());
        return c;
    }
}
