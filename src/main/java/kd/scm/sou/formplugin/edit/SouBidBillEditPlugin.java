/*
 * Drives the edit form of a bid bill, a price-bidding bill with material rows (materialentry) and
 * supplier rows (supquoentry), by reacting to form events from the bill framework. Lookups on org,
 * supplier, material and unit are narrowed in beforeF7Select. Operations such as entering the bid
 * hall, qualification review and deposit receipt open other forms; their close callbacks reload
 * the model from the database and refresh the affected fields and the status tab. Field edits run
 * row calculations through the shared static calculator, keep basic quantities and the top price
 * (maxamount) in line, and confirm tax-type switches. Two page-cache keys, codeChangeTaxType and
 * taxTypeOldValue, carry state between propertyChanged and confirmCallBack so that a refused
 * switch can be undone without prompting again. Copying a bill clears all bid results and supplier
 * rows.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.ExchrateUtil;
import kd.scm.common.util.MaterialUtil;
import kd.scm.common.util.OrgUtil;
import kd.scm.common.util.cal.CalImpl;
import kd.scm.common.util.cal.CalImportImpl;
import kd.scm.common.util.cal.ICal;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouContactChangeUtil;
import kd.scm.sou.common.SouPermUtil;

/**
 * description: 竞价发布插件
 */
public class SouBidBillEditPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener {
    /**
     * The first group of keys is compared with operation keys in beforeDoOperation and
     * afterDoOperation. MYTRACKDOWN and BIDALERTDATE further down work the same way.
     */
    private static final String BIDHALL = "bidhall";
    private static final String SUPAUDIT = "supaudit";
    private static final String BIDCASH = "bidcash";
    private static final String BIDSTART = "bidstart";
    private static final String COPY = "copy";
    /**
     * Action ids passed to CloseCallBack when other forms are opened. closedCallBack switches on
     * them to choose which fields to refresh. QUALIFYACTIONID is also checked in confirmCallBack.
     */
    private static final String BIDHALLACTIONID = "bidHallActionId";
    private static final String QUALIFYACTIONID = "qualifyActionId";
    private static final String RECDEPOSITACTIONID = "recdepositActionId";
    /**
     * Callback id of the confirm box shown when the tax type changes on a bill that already has
     * material rows. Only confirmCallBack reads it.
     */
    private static final String KEY_CHANGETAXTAPE = "key_changetaxtape";
    private static final String MYTRACKDOWN = "mytrackdown";
    private static final String BIDALERTDATE = "bidalertdate";

    /**
     * Static, so one CalImpl serves every instance of this plugin. Each call below passes the
     * current model and the entry name explicitly.
     */
    private static ICal cal = new CalImpl();


    @Override
    public void initialize() {
        super.initialize();
    }

    @Override
    public void registerListener(EventObject e) {
        // Registers this plugin for the four F7 lookups. beforeF7Select then tells them apart by
        // property name, so each name registered here needs a case there or it falls to default.
        super.registerListener(e);
        BasedataEdit org = this.getControl("org");
        org.addBeforeF7SelectListener(this);
        BasedataEdit supplier = this.getControl("entrysupplier");
        supplier.addBeforeF7SelectListener(this);
        BasedataEdit material = this.getControl("material");
        material.addBeforeF7SelectListener(this);
        BasedataEdit unit = this.getControl("unit");
        unit.addBeforeF7SelectListener(this);
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        // The cast assumes every one of these lookups opens as a list. Filters added to its
        // QFilter list narrow the rows the user can pick.
        ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
        switch (name) {
            case "org":
                // The org lookup only lists organisations for which the current user has purchase
                // view permission on this bill's entity type.
                List<Long> permissionOrgs = OrgUtil.getAllPurViewPermissionOrgs(this.getModel().getDataEntityType().getName());
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", permissionOrgs));
                break;
            case "entrysupplier":
                // Supplier and material lookups get their filters from GroupStandardUtil, which
                // works directly on the show parameter.
                GroupStandardUtil.getSupplierGroupStandard(showParameter);
                break;
            case "material":
                GroupStandardUtil.getMaterialGroupStandard(showParameter, "sou");
                break;
            case "unit":
                // The unit list is built from the material of the row being edited, so a unit can
                // only be chosen after a material.
                int rowIdx = beforeF7SelectEvent.getRow();
                DynamicObject material = (DynamicObject) this.getModel().getValue("material", rowIdx);
                // With no material there is nothing to filter by. The tip is shown and the lookup
                // is cancelled before it opens.
                if (material == null) {
                    this.getView().showTipNotification(ResManager.loadKDString("请先选择物料信息。", "SouBidBillEditPlugin_24", "scm-sou-formplugin", new Object[0]));
                    beforeF7SelectEvent.setCancel(true);
                    return;
                }
                List<Object> ids = new ArrayList<>();
                // Seeds the allowed ids with the material's base unit. The searches below widen
                // the list from it.
                ids.add(material.getLong("baseunit_id"));
                QFilter qFilter = new QFilter("srcmuid", "in", ids);
                qFilter.or("desmuid", "in", ids);
                // Loads every conversion record that has the base unit on either side, and adds
                // both ends of each. For example, base unit U with conversions U↔V and W↔U gives
                // ids U, U, V, W, U. Repeated ids only repeat values inside the "in" filter.
                Map<Object, DynamicObject> result = BusinessDataServiceHelper.loadFromCache("bd_measureunitconv", "srcmuid,desmuid,numerator, denominator, converttype", new QFilter[]{qFilter});
                result.forEach((key, info) -> {
                    ids.add(info.getLong("srcmuid_id"));
                    ids.add(info.getLong("desmuid_id"));
                });
                // Adds the extra units registered for this material in the multi-measure-unit
                // records.
                QFilter[] filters = new QFilter[]{new QFilter("materialid", "=", material.getPkValue())};
                String selectFields = "id,measureunitid.id";
                Map<Object, DynamicObject> multimeasureunits = BusinessDataServiceHelper.loadFromCache("bd_multimeasureunit",
                        selectFields, filters);
                multimeasureunits.forEach((key, info) -> {
                    ids.add(info.getLong("measureunitid.id"));
                });
                // The final filter allows only the collected unit ids, as a single-choice list.
                showParameter.getListFilterParameter().getQFilters().add(new QFilter("id", "in", ids));
                // 设置为单选
                showParameter.setMultiSelect(false);
                break;
            default:
                break;
        }
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The dirty flag is cleared before the tab and combo resets, so binding data alone does
        // not mark the bill as changed.
        getModel().setDataChanged(false);
        // Activates the tab for the current bid status, then replaces the tax-type choices,
        // because the choice list depends on configuration and not on the stored data.
        resetStatus();
        resetTaxType();
    }


    /**
     * Runs on every load. The util call writes fresh bid statuses, so the model is reloaded by
     * primary key (see below) before exchange-rate fields are filled on the reloaded data.
     */
    public void afterLoadData(EventObject e) {
        this.getModel().setDataChanged(false);
        SouBidBillUtil.updateBidStatus();
        // The statuses were stored after the model was loaded, so it is read again to show them.
        ((BillModel) this.getModel()).load(this.getModel().getDataEntity().getPkValue());
        //设置汇率和日期
        setExRateAndDate();
    }

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        // A new bill starts clean and takes its person and phone from the current user's buyer
        // record.
        this.getModel().setDataChanged(false);
        setBizPerson();
    }

    /**
     * @Description 设置汇率和日期
     * @Return void
     */
    private void setExRateAndDate() {
        // The exchange-rate table is only filled when an org is set and no table is chosen yet. A
        // null map from the util returns at once, so ratedate is not set in that case either.
        DynamicObject org = (DynamicObject) this.getModel().getValue("org");
        if (org != null) {
            long bizOrg = org.getLong("id");
            //获取币种和汇率体系
            DynamicObject exchtype = (DynamicObject) getModel().getValue("exchtype");
            if (null == exchtype) {
                Map<String, Long> map = ExchrateUtil.getCurrencyAndExRateTable(bizOrg);
                if (map == null) {
                    return;
                }
                // Only the table id is taken from the map, under the key exchangeRateTableID. Any
                // other entries in it are not used here.
                getModel().setValue("exchtype", map.get("exchangeRateTableID"));
            }
        }
        // 汇率日期
        Date createTime = (Date) getModel().getValue("createtime");
        // ratedate follows the bill's createtime. An unsaved bill with no createtime gets the
        // server time instead.
        if (createTime == null) {
            createTime = TimeServiceHelper.now();
        }
        getModel().setValue("ratedate", createTime);
    }

    private void setBizPerson() {
        // Finds buyer records (pur_bizperson) linked to the logged-in user with enable "1" and
        // status "C", sorted by id. The first one fills person and phone.
        long currUserId = RequestContext.get().getCurrUserId();
        QFilter userFilter = new QFilter("user", "=", currUserId);
        QFilter enableFilter = new QFilter("enable", "=", "1");
        QFilter statusFilter = new QFilter("status", "=", "C");

        DynamicObjectCollection personDyns = QueryServiceHelper.query(
                "pur_bizperson",
                "id,user,group,phone",
                new QFilter[]{userFilter, enableFilter, statusFilter},
                "id");
        // When no record matches, person and phone keep whatever values they already had.
        if (personDyns != null && !personDyns.isEmpty()) {
            this.getModel().setValue("person", personDyns.get(0).getLong("id"));
            this.getModel().setValue("phone", personDyns.get(0).get("phone"));
        }

    }

    private void resetTaxType() {
        // Replaces the combo items of the taxtype control at runtime. Stored values outside the
        // new list are not touched here.
        ComboEdit taxtypeControl = this.getView().getControl("taxtype");
        List<ComboItem> comboItems = getTaxTypeComboItems();
        taxtypeControl.setComboItems(comboItems);
    }

    /**
     * Always offers two tax types, in a fixed order. A third is added only when
     * ApiConfigUtil.hasEASConfig() returns true.
     */
    private List<ComboItem> getTaxTypeComboItems() {
        List<ComboItem> comboItems = new ArrayList<>();
        //含税价格，不含税金额
        ComboItem taxsExpriceIntax = createComboItem(TaxTypeEnum.TAXSEXPRICE_INTAX);

        //不含税价格，含税金额
        ComboItem taxsExpriceExtax = createComboItem(TaxTypeEnum.TAXSEXPRICE_EXTAX);
        comboItems.add(taxsExpriceIntax);
        comboItems.add(taxsExpriceExtax);
        // 接入EAS的情况
        if (ApiConfigUtil.hasEASConfig()) {
            ComboItem taxsInpriceIntax = createComboItem(TaxTypeEnum.TAXSINPRICE_INTAX);
            comboItems.add(taxsInpriceIntax);
        }
        return comboItems;
    }

    /**
     * The caption comes from the enum's name and the stored value from its val.
     */
    private ComboItem createComboItem(TaxTypeEnum commondimension) {
        return new ComboItem(new LocaleString(commondimension.getName()),
                commondimension.getVal());
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // Reads the operation key from the source operation. Only save and the bid-hall key are
        // checked. Every other key passes through unchanged.
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        // 保存单据时，默认带出创建人为当前登录用户
        if ("save".equals(operate)) {
            // Fills the creator and create time only when they are empty, so saving an existing
            // bill keeps its original creator and createtime.
            if (null == this.getModel().getValue("creator")) {
                this.getModel().setValue("creator_id", RequestContext.get().getUserId());
            }

            if (null == this.getModel().getValue("createtime")) {
                this.getModel().setValue("createtime", new Date());
            }
            // 进入投标大厅
        } else if (BIDHALL.equals(operate)) {
            //只有审核状态下的竞价单才可进入竞价大厅
            long pkId = (long) this.getModel().getValue("id");
            // The status is read from the database, not the form, so the check uses the last saved
            // billstatus. A bill with no stored row (query null) is not blocked here.
            DynamicObject query = QueryServiceHelper.queryOne("sou_bidbill", "id,billstatus",
                    new QFilter[]{new QFilter("id", "=", pkId)});
            if (query != null) {
                // Cancelling the args stops the operation, so afterDoOperation will not open the
                // bid hall.
                if (!BillStatusEnum.AUDIT.getVal().equals(query.getString("billstatus"))) {
                    this.getView().showErrorNotification(ResManager.loadKDString("审核状态的竞价发布单才能进入竞价大厅。",
                            "SouBidBillEditPlugin_23", "scm-sou-formplugin", new Object[0]));
                    args.setCancel(true);
                    return;
                }
            }

        }
    }


    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);

        String operateKey = afterDoOperationEventArgs.getOperateKey();
        // A copy resets bid data whatever the result. On success the COPY case below runs
        // initializeData again, writing the same cleared values a second time.
        if (COPY.equals(operateKey)) {
            initializeData();
        }
        // Everything in this switch runs only when the operation reports success.
        if (afterDoOperationEventArgs.getOperationResult() != null &&
                afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operateKey) {
                // 开标、审核时切换页签
                case BIDSTART:
                case "audit":
                    // The tab key is the lowercase bid status plus "tab". For example, status G
                    // selects gtab, and an empty status gives "tab".
                    BillFormUtil.activeTab(getView(), "status_tabap", getStatusTabVal() + "tab");
                    break;
                case "unaudit":
                    // After unaudit the plain "tab" page is shown, whatever the bid status.
                    BillFormUtil.activeTab(getView(), "status_tabap", "tab");
                    break;
                // 控制报名
                case BIDALERTDATE:
                    bidAlertDate();
                    break;
                // 供应商资格审
                case SUPAUDIT:
                    supAudit();
                    break;
                // 收保证金
                case BIDCASH:
                    recDeposit();
                    break;
                // 进入竞价大厅
                case BIDHALL:
                    // Reloads first so the bid hall opens with current data. When the hall closes,
                    // closedCallBack receives BIDHALLACTIONID.
                    refreshModelAndView();
                    SouBidBillUtil.openBidHall("sou_bidbill", this.getView(), this.getModel().getDataEntity(), new CloseCallBack(this, BIDHALLACTIONID));
                    break;
                case MYTRACKDOWN:
                    trackDown();
                    break;
                case COPY:
                    initializeData();
                    break;
                case "save":
                    // After a save the cache is updated and the fs_otherinfo panel is redrawn so
                    // saved values show. submit does the same in itemClick.
                    this.getModel().updateCache();
                    this.getView().updateView("fs_otherinfo");
                    break;
                default:
                    break;
            }
        }

        // Inserting or deleting material rows recomputes the summed quantity, whether or not the
        // operation reported success.
        switch (operateKey) {
            case "deleteentry":
            case "insertentry":
                cal.calSumQty(this.getModel(), "materialentry");
                break;
            default:
                break;

        }
    }


    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        String opKey = evt.getOperationKey();
        switch (opKey) {
            // For the submit button, the cache update and panel refresh run when the item is
            // clicked, not after the operation.
            case "submit":
                this.getModel().updateCache();
                this.getView().updateView("fs_otherinfo");
                break;
            default:
                break;
        }
    }

    /**
     * 设置报名截至日期
     */
    protected void bidAlertDate() {
        // Delegates to SouBidBillUtil with callback id "bidAlertDate". No case in closedCallBack
        // matches it, so only the common reload, refresh and tab steps run when that form closes.
        SouBidBillUtil.bidAlertDate(this.getView(), this.getModel().getDataEntity(), new CloseCallBack(this, "bidAlertDate"));
    }

    /**
     * 获取当前竞价状态对应的页签前缀
     *
     * @return 小写的竞价状态，为空时返回空串
     */
    protected String getStatusTabVal() {
        // Used by every caller that activates a status tab. A null bidstatus returns "", so the
        // plain "tab" key is used.
        DynamicObject inquiryObject = this.getModel().getDataEntity();
        String bidStatus = inquiryObject.getString("bidstatus");
        return bidStatus == null ? "" : bidStatus.toLowerCase();
    }

    private void initializeData() {
        // Called after the copy operation and from afterCopyData. It works on the model, so each
        // setValue goes through the model's normal change handling.
        IDataModel dataModel = this.getModel();

        // Clears the bid status, the supplier rows, the bid results and the per-row winning
        // prices, so that a copied bill starts again like a new bill, without the source bill's
        // bidding history.
        dataModel.setValue("bidstatus", null);
        dataModel.deleteEntryData("supquoentry");
        dataModel.deleteEntryData("quoentry");
        dataModel.setValue("enrollnum", null);
        dataModel.setValue("bidnum", null);
        dataModel.setValue("bidamount", null);
        dataModel.setValue("bidprofit", null);
        dataModel.setValue("supplier", null);
        dataModel.setValue("pausetime", null);
        dataModel.setValue("bidrestoftime", null);
        dataModel.setValue("pausestarttime", null);
        dataModel.setValue("pauseamt", null);
        dataModel.setValue("audit", null);
        dataModel.setValue("terminate", null);
        // The two push flags are reset to 0 rather than null.
        dataModel.setValue("pushnotice", 0);
        dataModel.setValue("pushresult", 0);

        // Winning prices live on each material row, so every row is cleared by index, from 0 to
        // the row count minus one.
        int rowCount = dataModel.getEntryRowCount("materialentry");
        for (int i = 0; i < rowCount; i++) {
            dataModel.setValue("winprice", null, i);
            dataModel.setValue("wintaxprice", null, i);
        }

        // businesstype is only re-enabled when the entity type defines that property, so forms
        // without it are not affected.
        DataEntityPropertyCollection properties = this.getModel().getDataEntity().getDataEntityType().getProperties();
        if (properties.containsKey("businesstype")) {
            this.getView().setEnable(Boolean.TRUE, "businesstype");
        }
    }

    /**
     * description: 根据传入不同的pageKey处理
     *
     * @param pageKey
     * @param actionId
     */
    private void openDealPage(String pageKey, String actionId) {
        // 传入当前单据的id
        Map<String, Object> paramMap = new HashMap<>(1);
        // The opened form receives this bill's primary key as bidBillId. The given actionId comes
        // back to closedCallBack when it closes.
        paramMap.put("bidBillId", this.getModel().getDataEntity().getPkValue());
        this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap,
                new CloseCallBack(this, actionId), ShowType.Modal));
        // 激活页签
        BillFormUtil.activeTab(getView(), "status_tabap", getStatusTabVal() + "tab");

    }


    /**
     * description:供应商资格审核
     */
    private void supAudit() {
        // Checks run in a fixed order, and the first one that fails shows a tip and returns: check
        // type 3, state for type 1, state for type 2, no supplier rows, no supplier row awaiting
        // review. Only when all pass does the qualification form open.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        Object bidStatus = model.getValue("bidstatus");
        Object checkType = model.getValue("checktype");
        DynamicObjectCollection col = model.getEntryEntity("supquoentry");
        // checktype "3" ends at once. Values other than 1, 2 and 3 skip both state checks below.
        if (checkType != null && "3".equals(checkType)) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("资格免审，无须审查。", "SouBidBillEditPlugin_5", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }

        if ("1".equals(checkType)) {
            // 资格前审，报名截止后才能资审
            this.getView().invokeOperation("refresh");
            // 重新获取最新的状态
            bidStatus = model.getValue("bidstatus");
            if (!BidStatusEnum.DEADLINE.getVal().equals(bidStatus)) {
                view.showTipNotification(new LocaleString(ResManager.loadKDString("不是报名截止的竞价单不允许资审。", "SouBidBillEditPlugin_7", "scm-sou-formplugin", new Object[0])).toString());
                return;
            }
        }

        if ("2".equals(checkType)) {
            // 资格后审，业务状态为竞价中或者评标中可审查
            if (!BidStatusEnum.BIDDING.getVal().equals(bidStatus) && !BidStatusEnum.EVALUATING.getVal().equals(bidStatus)) {
                view.showTipNotification(new LocaleString(ResManager.loadKDString("资格后审只能在竞价中或评标中进行。", "SouBidBillEditPlugin_8", "scm-sou-formplugin", new Object[0])).toString());
                return;
            }
        }

        if (col.size() == 0) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("无供应商报名，不允许资审。", "SouBidBillEditPlugin_9", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        int count = 0;
        // Counts supplier rows in BEEXAMINING state. For example, three rows with one awaiting
        // review give count 1, so the form opens.
        for (DynamicObject supplierEntry : col) {
            String supentrystatus = supplierEntry.getString("supentrystatus");
            if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)) {
                count++;
            }
        }
        if (count == 0) {
            view.showTipNotification(ResManager.loadKDString("没有可资审的供应商，请检查参与供应商是否为待资审状态。", "SouBidBillEditPlugin_21", "scm-sou-formplugin", new Object[0]));
            return;
        }
        openDealPage("sou_qualify", QUALIFYACTIONID);
    }

    /**
     * description: 收保证金
     */
    private void recDeposit() {
        // Like supAudit, each check returns with a tip on the first failure, and only a bill that
        // passes them all opens the deposit form.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // Rows are read from getDataEntity(true), the full data entity with its entry rows.
        DynamicObjectCollection col = model.getDataEntity(true).getDynamicObjectCollection("supquoentry");
        if (col.size() == 0) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("请在供应商报名以后再收保证金。", "SouBidBillEditPlugin_10", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }
        Object bidStatus = model.getValue("bidstatus");
        // Deposits can only be taken while the bid status is ENROLMENT, DEADLINE or BEENEXAMINED.
        if (!(bidStatus.equals(BidStatusEnum.ENROLMENT.getVal()) || bidStatus.equals(BidStatusEnum.DEADLINE.getVal())
                || bidStatus.equals(BidStatusEnum.BEENEXAMINED.getVal()))) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("不是报名中，报名截止和已资审的竞价单不允许收保证金。", "SouBidBillEditPlugin_11", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }

        // A deposit amount equal to zero means there is nothing to collect.
        BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(model.getValue("cashdeposit"));
        if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("保证金为零，无须收保证金。", "SouBidBillEditPlugin_12", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }

        int count = 0;
        // At least one supplier row must be in BEENEXAMINED state. The rows are counted but not
        // passed on; only the bill id reaches the deposit form.
        for (DynamicObject dyna : col) {
            String supentrystatus = dyna.getString("supentrystatus");
            if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
                count++;
            }
        }
        if (count == 0) {
            view.showTipNotification(new LocaleString(ResManager.loadKDString("供应商当前状态不是资审通过，无法收保证金。", "SouBidBillEditPlugin_14", "scm-sou-formplugin", new Object[0])).toString());
            return;
        }

        openDealPage("sou_rcvdeposit", RECDEPOSITACTIONID);
    }


    /**
     * Runs before the rows are removed, so their taxamount values can still be read. Only
     * deletions from materialentry with at least one index change the total.
     */
    public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
        //校验下参数，是否正确
        String entryName = e.getEntryProp().getName();
        int[] rowIndexs = e.getRowIndexs();
        if (rowIndexs == null || rowIndexs.length <= 0) {
            return;
        }
        if (!"materialentry".equals(entryName)) {
            return;
        }
        IDataModel model = this.getModel();
        // 这里采用这种方法，主要处理的删除选中行和删除全部行都能正确获取到金额值。
        BigDecimal deleteAllAmount = BigDecimal.ZERO;
        // Sums taxamount over the rows being deleted. For example, sumtaxamount 300 with rows of
        // 100 and 50 removed becomes 150. afterDoOperation later recomputes totals for
        // deleteentry.
        for (int rowIndex : rowIndexs) {
            deleteAllAmount = deleteAllAmount.add((BigDecimal) model.getValue("taxamount", rowIndex));
        }
        // 总金额减去删除的金额
        BigDecimal totalAllAmount = (BigDecimal) model.getValue("sumtaxamount");
        totalAllAmount = totalAllAmount.subtract(deleteAllAmount);
        model.setValue("sumtaxamount", totalAllAmount);
    }


    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        // Handles every field change. Each entry of the change set is processed in turn, and
        // maxamount is reset after each one unless a case returns early.
        String propertyName = e.getProperty().getName();
        IDataModel dataModel = this.getModel();
        // The flag is read once, before the loop. The taxtype case uses it to recognise a change
        // made by confirmCallBack itself.
        String codeChangeTaxType = this.getPageCache().get("codeChangeTaxType");
        for (ChangeData changeData : e.getChangeSet()) {
            int rowIndex = changeData.getRowIndex();
            //获取当前选中行
            int currentRowIndex = dataModel.getEntryCurrentRowIndex("materialentry");
            // When a materialentry row changes and is not the current row, that row is selected in
            // the grid.
            if (rowIndex >= 0 && currentRowIndex != rowIndex && "materialentry".equals(changeData.getDataEntity().getDataEntityType().getName())) {
                EntryGrid grid = this.getControl("materialentry");
                //选中变更所在行
                grid.selectRows(rowIndex, true);
            }
            Object value = dataModel.getValue(propertyName, rowIndex);
            //联动计算分录数量和金额
            cal.proChanged(dataModel, "materialentry", propertyName);
            switch (propertyName) {
                case "supcontacter":
                    if (value instanceof DynamicObject) {
                        SouContactChangeUtil.ContactChange(dataModel, (DynamicObject) value);
                    }
                    break;
                case "biztype":
                    // A biztype of "1" drops all supplier rows.
                    if (value != null && "1".equals(value.toString())) {
                        dataModel.deleteEntryData("supquoentry");
                    }
                    break;
                case "unit":
                    if (value instanceof DynamicObject) {
                        DynamicObject dyn = (DynamicObject) value;
                        //改变单位时，重新设置数量精度
                        if (changeData.getNewValue() != null) {

                            // The new unit's precision sets the scale of qty. The rounded value is
                            // written back to the row and used for the base-quantity conversion.
                            int scale = dyn.getInt("precision");

                            BigDecimal qty = (BigDecimal) dataModel.getValue("qty");
                            // For example, qty 2.345 with a unit precision of 2 becomes 2.35. The
                            // base quantity is then recomputed from the rounded value.
                            qty = qty.setScale(scale, RoundingMode.HALF_UP);
                            dataModel.setValue("qty", qty, rowIndex);
                            //设置换算基本数量
                            processBaseQty(dyn.getLong("id"), qty, rowIndex);
                        }
                    }
                    break;
                case "qty": {
                    // The new quantity comes from the change data and the unit from the same row,
                    // so the basic quantity tracks each quantity edit.
                    value = changeData.getNewValue();
                    Long unitId = (Long) dataModel.getValue("unit_id", rowIndex);
                    //设置换算基本数量
                    processBaseQty(unitId, (BigDecimal) value, rowIndex);
                    break;
                }
                case "taxtype":
                    // "1" means confirmCallBack restored the old tax type after the user refused.
                    // The flag is reset to "0" and no new prompt is shown.
                    if ("1".equals(codeChangeTaxType)) {
                        getPageCache().put("codeChangeTaxType", "0");
                        break;
                    }
                    String oldValue = String.valueOf(changeData.getOldValue());
                    String newValue = String.valueOf(changeData.getNewValue());
                    // The old value is kept as a string in the page cache so that answering No in
                    // confirmCallBack can write it back.
                    getPageCache().put("taxTypeOldValue", oldValue);
                    // An unchanged value returns from the whole handler, so maxamount is not reset
                    // for this change.
                    if (StringUtils.equals(oldValue, newValue)) {
                        return;
                    }
                    DynamicObjectCollection entryDyoCol = (DynamicObjectCollection) this.getModel().getDataEntity(true).get("materialentry");
                    // The prompt is only shown when material rows exist. With no rows the new tax
                    // type stands without a question.
                    if (null != entryDyoCol && entryDyoCol.size() > 0) {
                        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(KEY_CHANGETAXTAPE, this);
                        String confirmTip = ResManager.loadKDString("切换计税类型会清空当前分录价格，是否继续？", "SouBidBillEditPlugin_15", "scm-sou-formplugin", new Object[0]);
                        this.getView().showConfirm(confirmTip, MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmCallBacks);
                        break;
                    }
                    break;
                case "material":
                    if (value instanceof DynamicObject) {
                        // MaterialUtil fills the row from the chosen material. After that, the
                        // basic quantity is recomputed only when a qty exists and the row has a
                        // unit id other than 0.
                        MaterialUtil.materialChanged(dataModel, propertyName, (DynamicObject) value, "materialentry", rowIndex);
                        BigDecimal qty = (BigDecimal) dataModel.getValue("qty");
                        Long unitId = (Long) dataModel.getValue("unit_id", rowIndex);
                        if (qty != null && unitId != 0) {
                            //设置换算基本数量
                            processBaseQty(unitId, qty, rowIndex);
                        }
                    }
                    break;
                case "person":
                    if (value instanceof DynamicObject) {
                        // Looks up the chosen person's user phone by number. The first result
                        // fills the phone field.
                        String number = ((DynamicObject) value).get("number").toString();
                        DynamicObject[] dynamicObjects = getPersonInfo(number);
                        dataModel.setValue("phone", dynamicObjects[0].get("user.phone"));
                    }
                    // Clearing the person clears the phone too.
                    if (value == null) {
                        dataModel.setValue("phone", null);
                    }
                    break;
                case "reducepct":
                case "reducetype":
                    // Both fields are read again whichever one changed. Only reducetype "A" limits
                    // reducepct: a value of 100 or more shows a tip and is reset to zero, so the
                    // rule is 0 to below 100.
                    Object reducetype = dataModel.getValue("reducetype");
                    Object reducepct = dataModel.getValue("reducepct");
                    if ("A".equals(reducetype)) {
                        BigDecimal reducePercent = (BigDecimal) reducepct;
                        BigDecimal hundred = BigDecimal.valueOf(100L);
                        if (reducePercent.compareTo(hundred) > 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("降价方式为按比例时，降价幅度不能超过100。", "SouBidBillEditPlugin_16", "scm-sou-formplugin", new Object[0]));
                            dataModel.setValue("reducepct", BigDecimal.ZERO);
                        } else if (reducePercent.compareTo(hundred) == 0) {
                            this.getView().showTipNotification(ResManager.loadKDString("降价方式为按比例时，降价幅度不能等于100。", "SouBidBillEditPlugin_17", "scm-sou-formplugin", new Object[0]));
                            dataModel.setValue("reducepct", BigDecimal.ZERO);
                        }
                    }
                    break;
                case "entrysupplier":
                    DynamicObject dataEntity = this.getModel().getDataEntity(true);
                    DynamicObjectCollection col = dataEntity.getDynamicObjectCollection("supquoentry");
                    // A cleared supplier returns from the whole handler, so maxamount is not reset
                    // for this change.
                    DynamicObject newObj = (DynamicObject) changeData.getNewValue();
                    if (null == newObj) {
                        return;
                    }
                    DynamicObject oldObj = null;
                    int count = 0;
                    if (col != null && col.size() > 0) {
                        // The scan includes the changed row, which already holds the new supplier,
                        // so one match is that row itself. A second match means a duplicate. For
                        // example, rows A, B, A reach count 2 on the third row, and the changed
                        // row is cleared.
                        for (DynamicObject supplier : col) {
                            oldObj = supplier.getDynamicObject("entrysupplier");
                            if (oldObj != null && oldObj.getPkValue().equals(newObj.getPkValue())) {
                                if (++count == 2) {
                                    this.getView().showConfirm(ResManager.loadKDString("不允许有相同的供应商录入。", "SouBidBillEditPlugin_18", "scm-sou-formplugin", new Object[0]), MessageBoxOptions.OK);
                                    this.getModel().setValue("entrysupplier", null, rowIndex);
                                    // beginInit and endInit are called back to back right after
                                    // the supplier is cleared.
                                    this.getModel().beginInit();
                                    this.getModel().endInit();
                                    break;
                                }
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
            //设置最高限价
            dataModel.setValue("maxamount", dataModel.getValue("sumtaxamount"));
        }
    }

    /**
     * Converts qty from the given unit into the row's basic unit using the material's conversions,
     * and writes the result to basicqty. Nothing happens when the entry type lacks basicunit or
     * basicqty.
     */
    private void processBaseQty(Long srcUnitId, BigDecimal qty, int rowIndex) {
        IDataModel model = this.getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("materialentry");
        DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
        if (properties.containsKey("basicunit") && properties.containsKey("basicqty")) {
            Long materialId = (Long) model.getValue("material_id", rowIndex);
            Long baseId = (Long) model.getValue("basicunit_id", rowIndex);
            BigDecimal desmuCount = BaseDataServiceHelper.getDesmuCount(materialId, srcUnitId, qty, baseId);
            this.getModel().setValue("basicqty", desmuCount, rowIndex);
        }
    }


    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        if (StringUtils.equals(KEY_CHANGETAXTAPE, messageBoxClosedEvent.getCallBackId())) {
            if (messageBoxClosedEvent.getResult() == MessageBoxResult.Yes) {
                clearEntryPrice();
            } else {
                this.getPageCache().put("codeChangeTaxType", "1");
                IDataModel model = this.getModel();
                model.setValue("taxtype", this.getPageCache().get("taxTypeOldValue"));
                this.getView().updateView("taxtype");
            }
        }
        // After the qualification callback id arrives here, the whole view is redrawn.
        if (StringUtils.equals(QUALIFYACTIONID, messageBoxClosedEvent.getCallBackId())) {
            this.getView().updateView();
        }
    }

    //清除分录价格数据

    private void clearEntryPrice() {
        // Values are written straight onto the data entity, so no propertyChanged linkage runs:
        // maxamount, which follows sumtaxamount, is zeroed here too. updateView is needed to show
        // the zeroed prices.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        // Header total and top price are zeroed with the six price and amount fields of every
        // material row.
        dataEntity.set("sumtaxamount", BigDecimal.ZERO);
        DynamicObjectCollection dyoCol = (DynamicObjectCollection) dataEntity.get("materialentry");
        dataEntity.set("maxamount", BigDecimal.ZERO);
        dyoCol.forEach(dyo -> {
            dyo.set("price", BigDecimal.ZERO);
            dyo.set("taxprice", BigDecimal.ZERO);
            dyo.set("amount", BigDecimal.ZERO);
            dyo.set("dctamount", BigDecimal.ZERO);
            dyo.set("tax", BigDecimal.ZERO);
            dyo.set("taxamount", BigDecimal.ZERO);
        });
        this.getView().updateView();
    }

    /**
     * Loads pur_bizperson rows whose number is in the given value, selecting only user.phone. The
     * filter map has the shape {number: {in: number}}.
     */
    private DynamicObject[] getPersonInfo(String number) {
        String selectFields = "user.phone";
        Map<String, Map<String, Object>> paramMap = new HashMap<>(1);
        Map<String, Object> numberFilter = new HashMap<>(1);
        numberFilter.put("in", number);
        paramMap.put("number", numberFilter);
        return ORMUtil.load("pur_bizperson", selectFields, paramMap);
    }

    /**
     * description: 弹窗回调
     *
     * @param closedCallBackEvent 回调参数
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // The model is reloaded from the database for every action id before any field is redrawn,
        // so the closed form's stored changes become visible.
        super.closedCallBack(closedCallBackEvent);

        IFormView view = this.getView();
        String actionId = closedCallBackEvent.getActionId();
        BillModel model = (BillModel) this.getModel();
        model.load(model.getPKValue());
        switch (actionId) {
            // The bid hall can change results, pause data and state, so each of these header
            // fields is redrawn.
            case BIDHALLACTIONID:
                view.updateView("bidstatus");
                view.updateView("bidamount");
                view.updateView("bidnum");
                view.updateView("bidprofit");
                view.updateView("supplier");
                view.updateView("pausetime");
                view.updateView("bidrestoftime");
                view.updateView("pausestarttime");
                view.updateView("pauseamt");
                view.updateView("audit");
                view.updateView("terminate");
                break;
            // A qualification review can change supplier rows and the bid status, so the status
            // tab is activated again for the new status.
            case QUALIFYACTIONID:
                view.updateView("supquoentry");
                view.updateView("bidstatus");
                BillFormUtil.activeTab(view, "status_tabap", getStatusTabVal() + "tab");
                break;
            case RECDEPOSITACTIONID:
                view.updateView("supquoentry");
                break;
            default:
                break;
        }
        // For every action, including unknown ids, the bill is refreshed and the status tab is
        // reactivated. Clearing the dirty flag last stops the reload from counting as a user edit.
        this.getView().invokeOperation("refresh");
        BillFormUtil.activeTab(getView(), "status_tabap", getStatusTabVal() + "tab");
        model.setDataChanged(false);
    }


    /**
     * description: 重置状态
     */

    private void resetStatus() {
        // Picks the tab matching the bid status. A bill with no status shows the plain "tab" page.
        DynamicObject dataEntity = this.getModel().getDataEntity();
        if (dataEntity == null) {
            return;
        }
        String bidStatus = dataEntity.getString("bidstatus");
        if (bidStatus == null) {
            BillFormUtil.activeTab(this.getView(), "status_tabap", "tab");
            return;
        }
        // During bidding the gtab and htab pages are hidden before the bidding tab is activated.
        if (bidStatus.equals(BidStatusEnum.BIDDING.getVal())) {
            this.getView().getControl("status_tabap").getView().setVisible(Boolean.FALSE, "gtab");
            this.getView().getControl("status_tabap").getView().setVisible(Boolean.FALSE, "htab");
        }

        BillFormUtil.activeTab(this.getView(), "status_tabap", bidStatus.toLowerCase() + "tab");

    }

    /**
     * 复制单据
     *
     * @param e
     */
    @Override
    public void afterCopyData(EventObject e) {
        super.afterCopyData(e);
        // 重置状态页签
        Tab statusTab = this.getView().getControl("status_tabap");
        if (statusTab != null) {
            statusTab.activeTab("null");
        }
        initializeData();
    }


    /**
     * description: 下游追溯
     */
    private void trackDown() {
        // Permission checks only collect messages and the bill types to hide. The audit check then
        // stops early with an error. Otherwise the tracker form opens in a new main tab with the
        // bill ids found.
        long pkId = (long) this.getModel().getValue("id");
        List<String> errMsgList = new ArrayList<>();
        List<String> noPermBill = new ArrayList<>();
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_bidbill", "sou_bidbillcfm")) {
            noPermBill.add("sou_bidbillcfm");
            errMsgList.add(ResManager.loadKDString("没有“竞价定标”的“查询”权限。", "SouBidBillEditPlugin_20", "scm-sou-formplugin", new Object[0]));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_bidbill", "sou_notice")) {
            noPermBill.add("sou_notice");
            errMsgList.add(ResManager.loadKDString("没有“公告管理”的“查询”权限。", "SouBidBillEditPlugin_19", "scm-sou-formplugin", new Object[0]));
        }

        // Status is read from the database. A missing row or any status other than AUDIT stops the
        // trace.
        DynamicObject query = QueryServiceHelper.queryOne("sou_bidbill", "id,billstatus",
                new QFilter[]{new QFilter("id", "=", pkId)});
        // Only audited bills have downstream documents. A bill not saved yet has none either.
        if (query == null || !BillStatusEnum.AUDIT.getVal().equals(query.getString("billstatus"))) {
            this.getView().showErrorNotification(ResManager.loadKDString("当前竞价项目不是审核状态，无下游环节。",
                    "SouBidBillEditPlugin_22", "scm-sou-formplugin", new Object[0]));
            return;
        }

        // Joins the missing-permission messages with a full-width comma.
        String errMsg = String.join("，", errMsgList);

        Long pkValue = (Long) this.getModel().getDataEntity().getPkValue();
        Map<String, HashSet<Long>> result = getTrackDownBill(pkValue);
        // Drops the bill types the user may not view, so the tracker only receives ids it is
        // allowed to show.
        result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));

        // An error is shown instead of the tracker only when permissions were missing and nothing
        // is left to show.
        if (!noPermBill.isEmpty() && result.isEmpty()) {
            this.getView().showErrorNotification(errMsg);
            return;
        }

        Map<String, Object> customParams = new HashMap<>();
        customParams.put("param", result);
        // The permission message is passed only when something was withheld, so the tracker can
        // show it next to the results.
        if (!errMsgList.isEmpty()) {
            customParams.put("permMsg", errMsg);
        }
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
        this.getView().showForm(formParam);
    }

    /**
     * description: 获取下游追溯单据
     *
     * @param pk
     * @return
     */
    private Map<String, HashSet<Long>> getTrackDownBill(long pk) {
        // Puts the bid bill's own id under sou_bidbillcfm. Notice ids come from the linked target
        // bills found by BFTrackerServiceHelper for this bill.
        Map<String, HashSet<Long>> resultMap = new HashMap<>();

        HashSet<Long> bidBillCfmSet = new HashSet<>();
        bidBillCfmSet.add(pk);
        resultMap.put("sou_bidbillcfm", bidBillCfmSet);

        Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_bidbill", new Long[]{pk});
        // The sou_notice key is added only when the tracker returns notices, so a bill without
        // linked notices gives a map with a single key.
        if (noticeResult != null && noticeResult.get("sou_notice") != null) {
            resultMap.put("sou_notice", noticeResult.get("sou_notice"));
        }

        return resultMap;
    }

    /**
     * description: 刷新页面
     *
     * @return void
     */
    private void refreshModelAndView() {
        BillModel model = (BillModel) this.getModel();
        IFormView view = this.getView();
        // Reloads from the database by primary key and redraws only bidstatus before the bid hall
        // opens.
        model.load(model.getPKValue());
        view.updateView("bidstatus");
    }

    public void afterImportData(ImportDataEventArgs e) {
        // Runs only when the entity has materialentry. Each imported row is completed and
        // recalculated in order, and totals are summed once after the loop.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DataEntityPropertyCollection properties = dataEntity.getDataEntityType().getProperties();
        if (properties.containsKey("materialentry")) {

            CalImportImpl calImport = new CalImportImpl();
            DynamicObjectCollection billentrys = (DynamicObjectCollection) this.getModel().getValue("materialentry");

            for (int i = 0; i < billentrys.size(); i++) {
                DynamicObject unitDyn = billentrys.get(i).getDynamicObject("unit");
                // A row imported without a unit gets one from its material through MaterialUtil,
                // but only when the header org and the row material are both set.
                if (unitDyn == null && null != this.getModel().getDataEntity().getDynamicObject("org") && null != billentrys.get(i).getDynamicObject("material")) {
                    MaterialUtil.materialChanged(this.getModel(), "unit", billentrys.get(i).getDynamicObject("material"), "materialentry", i);
                }
                // The calculator calls below take no row index. Setting the current row first
                // chooses the row they compute, so this must stay before them.
                this.getModel().setEntryCurrentRowIndex("materialentry", i);
                calImport.calByEntryQtyChange(this.getModel(), "materialentry");
                // The tax-exclusive tax type derives the amounts from the price. Every other type
                // derives them from the tax-included price.
                if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(this.getModel().getValue("taxtype"))) {
                    calImport.calByEntryPriceChange(this.getModel(), "materialentry");
                } else {
                    calImport.calByEntryTaxPriceChange(this.getModel(), "materialentry");
                }
            }
            calImport.calSumAtLast(this.getModel(), "materialentry");
        }
    }
}
