// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity.datamodel.events;

import java.util.function.Predicate;

import kd.bos.entity.datamodel.RowDataEntity;

/** Before a value is filled down an entry: the predicate picks the rows that take it. */
public class BeforeBatchFillEntryArgs {
    private Predicate<RowDataEntity> predicate = row -> true;

    public Predicate<RowDataEntity> getPredicate() {
        return predicate;
    }

    public void setPredicate(Predicate<RowDataEntity> predicate) {
        this.predicate = predicate;
    }
}
