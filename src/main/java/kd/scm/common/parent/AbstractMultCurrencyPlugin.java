package kd.scm.common.parent;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public abstract class AbstractMultCurrencyPlugin extends AbstractBillPlugIn {
    protected abstract String getPreTag();

    protected abstract String getEntryEntity();

    protected abstract long getTargetCurr();

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // TODO [quote]
    }
}
