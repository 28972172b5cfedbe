/*
 * Runs the quote bill's edit form: it keeps multi-currency amounts and header totals in step as
 * fields change, refills prices when a supplier is picked, and narrows the supplier and contact
 * pick lists. Field edits come in through propertyChanged, which handles each change row in turn:
 * it moves grid selection to the changed row, runs the currency calculator with its needChange
 * flag off, then routes quotecurr and supplier changes. The supplier pick list and the supplier
 * change both load the inquiry bill whose billno equals the quote's inquiryno. After data binding
 * and after audit, setVisable decides whether quoteunaudit shows, and batch fill is limited to
 * rows of the current round.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeBatchFillEntryArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupInquiryStatusEnum;
import kd.scm.common.parent.AbstractMultCurrencyPlugin;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.BillPushAssistUtil;
import kd.scm.common.util.cal.Cal4MultCurrencyObj;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.sdk.scm.quo.extpoint.IQuoInquiryVerify;

/**
 * 报价单编辑界面插件
 */
public class SouQuoteEdit extends AbstractMultCurrencyPlugin {

    /**
     * Number of totals the sum calculator must return for changeQuoteCurr to use them: tax, amount
     * and tax-inclusive amount, in that order.
     */
    private static final int ARRAY_LENGTH = 3;
    /** 多币种计算 */
    private MultCurrencyCalImpl currCal = new MultCurrencyCalImpl();

    /** 汇总计算 */
    private Cal4MultCurrencyObj sumCal = new Cal4MultCurrencyObj();

    /**
     * Only the last supplier change row is kept in supplierData, and changeSupplier runs once
     * after the loop, followed by a full view refresh.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {

        String propertyName = e.getProperty().getName();
        IDataModel model = this.getModel();

        ChangeData supplierData = null;

        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            int currentRowIndex = model.getEntryCurrentRowIndex(this.getEntryEntity());
            // Header fields report row index -1 and are skipped; only materialentry rows other
            // than the focused one get selected.
            if (rowIndex >= 0 && currentRowIndex != rowIndex && this.getEntryEntity()
                    .equals(changeData.getDataEntity().getDataEntityType().getName())) {
                EntryGrid grid = this.getControl(this.getEntryEntity());
                grid.selectRows(rowIndex, true);
            }

            // The flag is cleared before proChanged and restored after it, so the setValue calls
            // proChanged makes re-enter propertyChanged without running the calculation again.
            if (currCal.isNeedChange()) {
                currCal.needChange(false);
                currCal.proChanged(this.getModel(), this.getEntryEntity(), e.getProperty().getName());
                currCal.needChange(true);
            }

            switch (propertyName) {
                case "quotecurr":
                    // This runs once per change row, so a change that touches several rows
                    // recomputes the totals each time.
                    changeQuoteCurr(e);
                    break;

                case "supplier":
                    supplierData = changeData;
                    break;
                default:
                    break;
            }

        }

        if (StringUtils.equals(propertyName, "supplier")
                && supplierData != null) {
            this.changeSupplier(supplierData);
            this.getView().updateView();
        }

    }

    @Override
    public void initialize() {
        this.getView().getPageCache().put("BOS.setRowDataByNumberAutoAddRow", "false");
    }

    /**
     * 供应商F7选择时触发
     * 
     * @param changeData
     */
    private void changeSupplier(ChangeData changeData) {
        // Starts as a list holding only the quote bill; it is replaced by the list the auto-fill
        // service returns.
        List<DynamicObject> bills = new ArrayList<>(1);
        DynamicObject newValue = (DynamicObject) changeData.getNewValue();
        if (newValue != null) {
            List<Long> supIdList = new ArrayList<>();
            supIdList.add(newValue.getLong("id"));

            // The header business partner follows the chosen supplier before any price work, so it
            // is set even if no inquiry matches inquiryno.
            this.getModel().getDataEntity().set("bizpartner", newValue.getDynamicObject("bizpartner"));
            QFilter qFilter = new QFilter("billno", "=", this.getModel().getValue("inquiryno"));
            DynamicObject[] inquiries = BusinessDataServiceHelper.load("sou_inquiry",
                    "billno,isautofillprice,turns,materialentry.newestturns",
                    new QFilter[]{qFilter});
            DynamicObject dataEntity = this.getModel().getDataEntity(true);
            bills.add(dataEntity);
            // Round information for this supplier on the inquiry is written into the quote before
            // prices are filled, so the fill works on current round data.
            BillPushAssistUtil.processTurnsCountInfo("sou_inquiry", new DynamicObject[]{dataEntity},
                    dataEntity.getString("inquiryno"), supIdList);
            // 获取自动带出价格的询价单编号
            Map<String, String> autoBillNoMap = (Map<String, String>) DispatchServiceHelper.invokeBizService(
                    "scm", "quo", "IQuoteAutoFillService", "getAutoFillNoMap",
                    new Object[]{Arrays.asList(inquiries)});
            // The map from getAutoFillNoMap tells this call which inquiries allow auto-filled
            // prices; it fills the last prices for the supplier id into the bills and returns the
            // list that replaces bills.
            bills = (List<DynamicObject>) DispatchServiceHelper.invokeBizService("scm", "quo",
                    "IQuoteAutoFillService", "autoFillLastPriceMap",
                    new Object[]{bills, autoBillNoMap, newValue.getLong("id")});
            // Referenced base data is reloaded on the returned bills so the filled reference
            // fields hold complete objects.
            BusinessDataServiceHelper.loadRefence(bills.toArray(), dataEntity.getDynamicObjectType());
        }
    }

    /**
     * 修改货币时
     * 
     * @param e
     */
    private void changeQuoteCurr(PropertyChangedArgs e) {
        // The base class applies the currency change to the entry rows first, so the totals below
        // are summed from updated amounts.
        super.propertyChanged(e);

        // 获取表单主数据对象
        DynamicObject bill = this.getModel().getDataEntity(true);

        BigDecimal[] sum = this.sumCal.calAndGetSum(bill, this.getEntryEntity(), "exrate",
                "entryquotation");
        // Totals are written only when exactly three values come back; otherwise the header totals
        // keep their old values.
        if (sum != null && sum.length == ARRAY_LENGTH) {
            this.getModel().setValue("sumtax", sum[0]);
            this.getModel().setValue("sumamount", sum[1]);
            this.getModel().setValue("sumtaxamount", sum[sum.length - 1]);
        }

    }

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);

        // Each listener is added only when the control exists in the form layout.
        BasedataEdit contacter = this.getControl("contacter");
        BasedataEdit supplier = this.getControl("supplier");
        if (contacter != null) {
            contacter.addBeforeF7SelectListener(this::beforeF7Select);
        }
        if (supplier != null) {
            supplier.addBeforeF7SelectListener(this::beforeF7Select);
        }

    }

    /**
     * One handler serves both fields, chosen by property name.
     */
    public void beforeF7Select(BeforeF7SelectEvent e) {

        String field = e.getProperty().getName();
        switch (field) {
            case "contacter":
                this.contacterF7Select(e);
                break;
            case "supplier":
                // 供应商基础资料分组标准
                ListShowParameter showParameter = (ListShowParameter) e.getFormShowParameter();
                // The supplier grouping standard is applied to the list before supplierF7Select
                // adds its id filter.
                GroupStandardUtil.getSupplierGroupStandard(showParameter);
                this.supplierF7Select(e);
                break;
            default:
                break;
        }

    }

    /**
     * 供应商F7
     * 
     * @param e
     */
    private void supplierF7Select(BeforeF7SelectEvent e) {
        // The supplier list is narrowed to suppliers that can still quote on the inquiry. If no
        // inquiry matches inquiryno, or the inquiry sets no limit (null), no filter is added and
        // the F7 shows all suppliers; an empty id list gives a filter that matches none.
        QFilter qFilter = new QFilter("billno", "=", this.getModel().getValue("inquiryno"));
        DynamicObject[] inquiries = BusinessDataServiceHelper.load("sou_inquiry",
                "billno,isautofillprice,turns,supscope,entryentity.supplier,entryentity.supentrystatus,"
                        + "entryentity.supplierbizstatus,entryentity.canshow,entryentity.entryturns,entryentity.deadline",
                new QFilter[] {qFilter});
        // When several inquiries share the number, only the first loaded one is used.
        if (inquiries.length > 0) {
            List<Long> supplierIds = this.getAbleSupplierIds(inquiries[0]);
            if (supplierIds != null) {
                e.getCustomQFilters().add(new QFilter("id", "in", supplierIds));
            }
        }
    }

    private void contacterF7Select(BeforeF7SelectEvent e) {
        // 联系人,F7需根据供应商过滤
        DynamicObject supplier = this.getModel().getDataEntity().getDynamicObject("supplier");
        // Without a supplier the pick list is cancelled and a notice is shown, since contacts are
        // filtered by the supplier's business partner.
        if (supplier == null) {
            this.getView().showErrorNotification(
                    ResManager.loadKDString("请选择供应商。", "SouQuoteEdit_1", "scm-sou-formplugin", new Object[0]));

            e.setCancel(true);
            return;
        }
        List<QFilter> customQFilters = e.getCustomQFilters();
        FormShowParameter formShowParameter = e.getFormShowParameter();
        // The contact list form receives isPurchaser as a custom parameter.
        formShowParameter.setCustomParam("isPurchaser", "true");
        long bizpartner = supplier.getLong("bizpartner_id");
        // A supplier with no business partner has id 0, and -1 is used in the filter in its place.
        QFilter qFilter = new QFilter("bizpartner", "=", (bizpartner != 0 ? bizpartner : -1L));
        customQFilters.add(qFilter);
    }

    /**
     * 查询询价单需要报价的供应商
     *
     * @param bill 询价单
     * @return
     */
    private List<Long> getAbleSupplierIds(DynamicObject bill) {
        // Returns distinct supplier ids from the inquiry entries, minus those that isRemove
        // rejects. A supplier with no entry in the map from getQuoMaxEntry is kept. When supscope
        // and turns are both "1", the result is null, so the caller applies no filter.
        if (bill == null) {
            // A null inquiry gives an empty list, which the caller turns into a filter that
            // matches no supplier.
            return Collections.emptyList();
        }
        String turns = bill.getString("turns");
        String supscope = bill.getString("supscope");
        if ("1".equals(supscope) && "1".equals(turns)) {
            return null;
        }
        // An anonymous instance is enough because only the interface's own getQuoMaxEntry is used.
        IQuoInquiryVerify iQuoInquiryVerify = new IQuoInquiryVerify() {};
        DynamicObjectCollection entryentity = bill.getDynamicObjectCollection("entryentity");
        Set<Long> set = new HashSet<>();
        entryentity.stream().forEach(row -> set.add(row.getLong("supplier_id")));
        Map<String, DynamicObject> entryTrunsMap = new HashMap<>();
        // getQuoMaxEntry fills entryTrunsMap, which the loop below reads with the supplier id as a
        // string key.
        iQuoInquiryVerify.getQuoMaxEntry(bill, Arrays.asList(set.toArray(new Long[0])), entryTrunsMap);
        // Removal goes through the iterator, because removing from the set while looping over it
        // directly would fail.
        Iterator<Long> iterator = set.iterator();
        while (iterator.hasNext()) {
            Long supplierId = iterator.next();
            DynamicObject entry = entryTrunsMap.get(String.valueOf(supplierId));
            if (entry != null) {
                if (this.isRemove(entry)) {
                    iterator.remove();
                }
            }
        }
        // If every supplier was removed, this is empty, and the caller's filter then matches no
        // supplier.
        return Arrays.asList(set.toArray(new Long[0]));
    }

    /**
     * true 移除
     * 
     * @param entry
     * @return
     */
    private boolean isRemove(DynamicObject entry) {
        // A supplier whose entry status is NOTQUOTEDPRICE is removed from the pick list.
        if (SupInquiryStatusEnum.NOTQUOTEDPRICE.getVal().equals(entry.getString("supentrystatus"))) {
            return true;
        }
        Object enddate = entry.get("deadline");
        // A missing deadline, or one already passed, removes the supplier; a deadline equal to the
        // current time is kept, because after is then false.
        if (enddate == null || TimeServiceHelper.now().after((Date) enddate)) {
            return true;
        }
        return false;
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        this.setVisable();
    }

    private void setVisable() {
        final DynamicObject dataEntity = this.getModel().getDataEntity(true);
        String origin = dataEntity.getString("origin");
        String billstatus = dataEntity.getString("billstatus");
        DynamicObjectCollection materialentry = dataEntity.getDynamicObjectCollection("materialentry");
        // Only the first material row's status is checked.
        if (materialentry.size() > 0) {
            DynamicObject row = materialentry.get(0);
            String entrystatus = row.getString("entrystatus");
            // The button is shown only when that row is COMMON, origin is "2" and the bill is
            // audited; nothing here hides it, so a shown button stays shown.
            if (BillEntryStatusEnum.COMMON.getVal().equals(entrystatus) && "2".equals(origin)
                    && BillStatusEnum.AUDIT.getVal().equals(billstatus)) {
                this.getView().setVisible(Boolean.TRUE, new String[]{"quoteunaudit"});
            }
        }

    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);
        // Audit changes billstatus, so visibility is checked again after that operation only.
        String operate = ((AbstractOperate) e.getSource()).getOperateKey();
        if ("audit".equals(operate)) {
            this.setVisable();
        }
    }

    @Override
    protected String getPreTag() {
        return "";
    }

    @Override
    protected String getEntryEntity() {
        // The base class and both calculators read entry rows from materialentry.
        return "materialentry";
    }

    // 目标币别id
    @Override
    protected long getTargetCurr() {
        // The target currency is the header's curr_id.
        return this.getModel().getDataEntity().getLong("curr_id");
    }

    /**
     * 批量带出，设置过滤条件，本轮才能允许带出
     * 
     * @param e
     */
    @Override
    public void beforeBatchFillEntry(BeforeBatchFillEntryArgs e) {
        DynamicObject entity = this.getModel().getDataEntity();
        String turns = entity.getString("turns");
        // The new condition is joined with and to any predicate already set, so earlier filters
        // still apply.
        e.setPredicate(e.getPredicate().and(rowItem -> {
            int row = rowItem.getRow();
            DynamicObject materialentry = this.getModel().getEntryRowEntity("materialentry", row);
            String newestturns = materialentry.getString("newestturns");
            // A row is filled only if its newestturns is empty or equals the header's turns; with
            // turns "2", a row whose newestturns is "1" is skipped.
            return "".equals(newestturns) || StringUtils.equals(turns, newestturns);
        }));
    }

}
