package kd.scm.sou.formplugin;

import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Base of the bid hall forms: shows the bid bill named by the custom parameter bidBillId, binds it
 * on opening, and binds it again when the user refreshes (toolbar item "refresh") or closes the
 * view of all quotes, if its quotes changed since the last binding.
 */
public abstract class AbstractSouBidHall extends AbstractFormPlugin {
    /** Page cache key of the quotes last bound: their count and newest date. */
    private static final String QUOTE_MARK = "quotemark";

    /** Fields of the bid bill the hall shows as they are. */
    private static final String[] RULE_FIELDS = {"billno", "bidstatus", "reducetype", "reducepct", "maxamount"};

    protected abstract void initCurrQuoInfo(DynamicObject souBidBill);

    protected abstract void refresh(DynamicObject souBidBill, boolean force);

    protected abstract void setSupQuoInfo(DynamicObject souBidBill);

    protected abstract void viewAllQuo();

    protected abstract void updateSupplierInfo(DynamicObject souBidBill);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        this.refresh(null, true);
    }

    @Override
    public void itemClick(ItemClickEvent e) {
        super.itemClick(e);
        if ("refresh".equals(e.getItemKey())) {
            this.refresh(null, false);
        } else if ("viewall".equals(e.getItemKey())) {
            this.viewAllQuo();
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        if ("viewall".equals(e.getActionId())) {
            this.refresh(null, false);
        }
    }

    /** The bid bill's header rules: its fields shown on the hall. */
    protected void setBidRuleInfo(DynamicObject souBidBill) {
        IDataModel model = this.getModel();
        model.beginInit();
        for (String field : RULE_FIELDS) {
            model.setValue(field, souBidBill.get(field));
        }
        model.endInit();
    }

    /** The delay rule: a quote in the last lastTime minutes extends the bidding by delayTime minutes. */
    protected void setDelayRuleInfo(int lastTime, int delayTime) {
        Label label = this.getControl("delayrule");
        if (delayTime > 0) {
            label.setText(MessageFormat.format(ResManager.loadKDString("结束前{0}分钟内有报价，自动延时{1}分钟",
                    "AbstractSouBidHall_0", "scm-sou-formplugin", new Object[0]), lastTime, delayTime));
        } else {
            label.setText(ResManager.loadKDString("不延时", "AbstractSouBidHall_1", "scm-sou-formplugin", new Object[0]));
        }
    }

    /**
     * The bid bill named by bidBillId, loaded again; null when it is missing, or when its quotes are
     * those last bound and force is false.
     */
    protected DynamicObject needFresh(boolean force) {
        Object bidBillId = this.getView().getFormShowParameter().getCustomParam("bidBillId");
        DynamicObject bill = bidBillId == null ? null : BusinessDataServiceHelper.loadSingle(bidBillId, "sou_bidbill");
        if (bill == null) {
            return null;
        }
        DynamicObjectCollection quotes = bill.getDynamicObjectCollection("quoentry");
        Date newest = quotes.stream().map(q -> q.getDate("quotedate")).filter(Objects::nonNull).max(Date::compareTo).orElse(null);
        String mark = quotes.size() + "," + (newest == null ? "" : newest.getTime());
        if (!force && mark.equals(this.getPageCache().get(QUOTE_MARK))) {
            return null;
        }
        this.getPageCache().put(QUOTE_MARK, mark);
        return bill;
    }

    /** Shows the bid bill: rules, current quotes and chart, past quotes, then the confirmed winners. */
    protected void bindData(DynamicObject souBidBill) {
        this.setBidRuleInfo(souBidBill);
        this.initCurrQuoInfo(souBidBill);
        this.setSupQuoInfo(souBidBill);
        this.updateSupplierInfo(souBidBill);
    }
}
