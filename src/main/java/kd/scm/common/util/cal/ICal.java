/*
 * Row calculator contract: recalculate after a field change, and total quantities.
 */
package kd.scm.common.util.cal;

import kd.bos.entity.datamodel.IDataModel;

public interface ICal {
    void proChanged(IDataModel model, String entryKey, String propertyName);

    void calSumQty(IDataModel model, String entryKey);
}
