// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity;

import standin.Meta;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String name) {
        return Meta.type(name);
    }
}
