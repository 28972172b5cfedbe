package kd.scm.common.parent;

import java.math.BigDecimal;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.scm.common.util.ExchangeCurrUtil;

/**
 * Base of a bill whose entry rows quote in their own currency: the row fields are the pre tag
 * followed by quotecurr, exrate and entryquotation; the bill's rate table is its exchtype.
 */
public abstract class AbstractMultCurrencyPlugin extends AbstractBillPlugIn {
    protected abstract String getPreTag();

    protected abstract String getEntryEntity();

    protected abstract long getTargetCurr();

    /**
     * A row's quote currency change sets the row's rate to the target currency from the bill's
     * rate table: for an indirect quotation ("1") the rate from the target currency to the row's.
     * Without a stored rate the rate is zero and a tip says so.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String pre = getPreTag();
        if (!(pre + "quotecurr").equals(e.getProperty().getName())) {
            return;
        }
        long table = getModel().getDataEntity().getLong("exchtype_id");
        for (ChangeData change : e.getChangeSet()) {
            DynamicObject row = change.getDataEntity();
            long curr = row.getLong(pre + "quotecurr_id");
            BigDecimal rate = "1".equals(row.getString(pre + "entryquotation"))
                    ? ExchangeCurrUtil.getExchangeRate(getTargetCurr(), curr, table)
                    : ExchangeCurrUtil.getExchangeRate(curr, getTargetCurr(), table);
            if (rate == null && curr != 0L) {
                getView().showTipNotification(ResManager.loadKDString("汇率表中没有报价币别与本位币的汇率。",
                        "AbstractMultCurrencyPlugin_0", "scm-sou-formplugin", new Object[0]));
            }
            getModel().setValue(pre + "exrate", rate == null ? BigDecimal.ZERO : rate, change.getRowIndex());
        }
    }
}
