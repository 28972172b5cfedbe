package kd.scm.sou.formplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.plugin.AbstractFormPlugin;

public abstract class AbstractSouBidHall extends AbstractFormPlugin {
    protected abstract void initCurrQuoInfo(DynamicObject souBidBill);

    protected abstract void refresh(DynamicObject souBidBill, boolean force);

    protected abstract void setSupQuoInfo(DynamicObject souBidBill);

    protected abstract void viewAllQuo();

    protected abstract void updateSupplierInfo(DynamicObject souBidBill);

    protected void setBidRuleInfo(DynamicObject souBidBill) {
        // TODO [hall]
    }

    protected void setDelayRuleInfo(int lastTime, int delayTime) {
        // TODO [hall]
    }

    protected DynamicObject needFresh(boolean force) {
        return null; // TODO [hall]
    }

    protected void bindData(DynamicObject souBidBill) {
        // TODO [hall]
    }
}
