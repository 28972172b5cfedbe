/*
 * Form plugin for the compare bill edit form. After binding, it shows one price column per quoting
 * supplier, filled from audited quotes on the same inquiry. It also fills the page cache: each
 * supplier id maps to its quote bill number, and each row's srcentryid maps to a JSON list of
 * supplier ids with valid quotes. propertyChanged reads the first kind of entry to refill a row
 * when its supplier changes, and beforeF7Select reads the second to limit the supplier picker, so
 * both depend on afterBindData having run first. Before operations it blocks downstream actions
 * for ended inquiries, QZGYS suppliers and failed extension checks. After successful operations it
 * runs adoption, order generation, tracing or detail forms.
 */
package kd.scm.sou.formplugin.edit;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.PriceProp;
import kd.bos.extplugin.PluginProxy;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.AttachmentPanel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.BizStatusEnum;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.ApiConfigUtil;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.common.util.ExchangeCurrUtil;
import kd.scm.common.util.JacksonJsonUtil;
import kd.scm.common.util.OpenFormUtil;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouCompareBillUtil;
import kd.scm.sou.common.SouPermUtil;
import kd.scm.sou.formplugin.SouCompareAssistantBatchPlugin;
import kd.scm.sou.formplugin.ext.AdoptionHelper;
import kd.scm.sou.formplugin.ext.AdoptionModel;
import kd.scm.sou.formplugin.ext.imp.DefaultSouComparePushNoticeVerify;
import kd.sdk.scm.sou.extpoint.ISouComparePushNoticeVerify;

/**
 * 询价比价
 */
public class SouCompareBillEdit extends SouCoreBillEditPlugin implements BeforeF7SelectListener, HyperLinkClickListener {
    /**
     * Logger for the source entry id parse failure in propertyChanged and for JSON read errors in
     * beforeF7Select.
     */
    private static Log log = LogFactory.getLog(SouCompareBillEdit.class);
    /**
     * Callback id that ties the submit confirmation shown in beforeItemClick to the check in
     * confirmCallBack; both must use this same value.
     */
    private static final String CONFIRMCALLBACK = "CONFIRMCALLBACK";
    /**
     * Action id carried by the CloseCallBack in openBotpListPage and matched in closedCallBack,
     * where the chosen conversion rule is run.
     */
    private static final String ACTION_BOTPLIST = "botpList";

    /**
     * Handles three fields. A taxamount edit copies adoption info into quoentry. A supplier change
     * on a material row reloads that row from the supplier's quote and last winning price. A qty
     * change recomputes the base quantity. Each branch reads only the first ChangeData of the
     * change set.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if ("taxamount".equals(fieldKey)) {
            setQuoEntry();
        }
        if ("supplier".equals(fieldKey)) {
            // 汇率计算实现类
            MultCurrencyCalImpl currCal = new MultCurrencyCalImpl();
            ChangeData[] changedData = e.getChangeSet();
            // Only the first changed row is read, so a batch change of several rows refills just
            // the first of them.
            int rowIndex = changedData[0].getRowIndex();
            DynamicObject newValue = (DynamicObject) changedData[0].getNewValue();
            DynamicObject oldValue = (DynamicObject) changedData[0].getOldValue();

            int currentRowIndex = this.getModel().getEntryCurrentRowIndex("materialentry");
            // When the change comes from a row other than the current one, that row is selected so
            // the grid shows the row being refilled.
            if (rowIndex >= 0 && currentRowIndex != rowIndex) {
                EntryGrid grid = this.getControl("materialentry");
                grid.selectRows(rowIndex, true);
            }

            // Goes on only when a supplier is set and its primary key differs from the old one;
            // clearing the supplier or re-picking the same one leaves the row as it is.
            if (newValue != null && (oldValue == null
                    || !StringUtils.equals(oldValue.getPkValue().toString(), newValue.getPkValue().toString()))) {

                DynamicObject rowEntity = this.getModel().getEntryRowEntity("materialentry", rowIndex);
                DynamicObject material = rowEntity.getDynamicObject("material");

                // A compare row's srcentryid holds a quote entry id. It is stored as text and
                // parsed here; an empty or non-numeric value leaves srcentryId null, which skips
                // the refill below.
                String srcentry = rowEntity.getString("srcentryid");

                Long srcentryId = null;

                try {
                    srcentryId = Long.valueOf(srcentry);
                } catch (NumberFormatException e1) {
                    log.error("SouCompareBillEdit NumberFormatException : " + e1);
                }

                // The page cache maps a supplier id to the quote bill number that cacheQuoBillNo
                // stored after binding; if the new supplier has no such entry, nothing is
                // refilled.
                final String quoBillNo = this.getPageCache().get(newValue.getString("id"));
                final Long org = this.getModel().getDataEntity().getLong("org_id");
                if (material != null && StringUtils.isNotBlank(quoBillNo) && srcentryId != null) {
                    // 根据比价单上的报价单分录ID，查找报价单分录关联的源分录ID
                    DynamicObject quoRow = QueryServiceHelper.queryOne("sou_quote", "id,materialentry.srcentryid",
                            new QFilter[]{new QFilter("materialentry.id", "=", srcentryId)});
                    // An empty quoSrcEntryId adds no source-entry filter in getQuoInfoCol, so
                    // every common-status entry of that quote bill for the material can match.
                    String quoSrcEntryId = "";
                    if (quoRow != null) {
                        quoSrcEntryId = quoRow.getString("materialentry.srcentryid");
                    }
                    DynamicObjectCollection result = this.getQuoInfoCol(quoBillNo, newValue.getString("id"),
                            material.getString("id"), quoSrcEntryId);

                    if (null != result && !result.isEmpty()) {
                        // Only the first returned quote entry is used. quotecurr is written before
                        // beginInit; the source ids, delivery date and address below are written
                        // inside the beginInit/endInit bracket.
                        this.getModel().setValue("quotecurr",
                                result.get(0).get("materialentry.quotecurr.id"), rowIndex);
                        this.getModel().beginInit();
                        this.getModel().setValue("srcbillid", result.get(0).get("id"), rowIndex);
                        this.getModel().setValue("srcentryid",
                                result.get(0).get("materialentry.id"), rowIndex);
                        this.getModel().setValue("entrydelidat",
                                result.get(0).get("materialentry.delidate"), rowIndex);
                        this.getModel().setValue("entrydeliaddr",
                                result.get(0).get("materialentry.deliaddr"), rowIndex);

                        // Prices, tax and exchange data come from the same quote entry. The
                        // adoption info is then copied into quoentry before endInit closes the
                        // bracket.
                        this.changeEntryQuoteInfo(currCal, result, rowIndex);
                        this.setQuoEntry();

                        this.getModel().endInit();

                    }

                    // 带出该供应商最近的中标价
                    this.changeLastPriceInfo(rowIndex, newValue.getLong("id"), rowEntity, material, org);

                    // The winning-price lookup runs even when no quote entry matched. The row is
                    // redrawn once so that every value written above shows together.
                    this.getView().updateView("materialentry", rowIndex);
                }
            }
        } else if ("qty".equals(fieldKey)) {
            ChangeData[] changedData = e.getChangeSet();
            int rowIndex = changedData[0].getRowIndex();

            Object value = changedData[0].getNewValue();
            // The row's current unit is the source unit of the conversion; the new quantity comes
            // from the change event, not from the model.
            Long unitId = (Long) this.getModel().getValue("unit_id", rowIndex);
            processBaseQty(unitId, (BigDecimal) value, rowIndex);
        }
    }

    /**
     * Fills lastwinprice and lastwinbillid from the newest audited compare bill (billstatus C)
     * with the same org, material and supplier. The bill must be dated within the last 24 months
     * up to now and have an exchange rate above zero. Both are cleared when no such bill exists.
     */
    private void changeLastPriceInfo(int rowIndex, Long supplierId, DynamicObject rowEntity, DynamicObject material,
                                     Long org) {
        long materialId = material.getLong("id");
        QFilter filter = new QFilter("org", QCP.equals, org);
        filter.and(new QFilter("materialentry.material", QCP.equals, materialId));
        filter.and(new QFilter("materialentry.supplier", QCP.equals, supplierId));

        // An exchange rate above zero is required in the query filter. The date window is computed
        // from the server time, not the bill date of this bill.
        filter.and("materialentry.exrate", QCP.large_than, 0);
        filter.and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal());
        Date date = TimeServiceHelper.now();
        filter.and("billdate", QCP.less_equals, date);
        filter.and("billdate", QCP.large_equals, DateUtil.getPreviousSomeMonth(date, 24));

        // Sorted by bill date descending, then by tax price ascending. The first row is therefore
        // from the newest bill and, for entries with the same date, has the lowest tax price.
        DynamicObjectCollection comparebills = QueryServiceHelper.query("sou_compare",
                "id,org,billdate, materialentry.taxprice taxprice, materialentry.supplier supplier, materialentry.quotecurr quotecurr, materialentry.material material",
                filter.toArray(), "billdate desc, materialentry.taxprice");
        if (comparebills != null && comparebills.size() > 0) {
            // A rate cache local to this call, handed to the conversion only so that rates can be
            // reused within it.
            Map<Long, BigDecimal> cacheRateMap = new HashMap<>();
            // The row's quotecurr, as set just before from the quote, is the target currency for
            // the old winning price.
            long quotecurr = rowEntity.getLong("quotecurr_id");
            DynamicObject comparebill = comparebills.get(0);
            long lastcurr = comparebill.getLong("quotecurr");
            BigDecimal lastPrice = comparebill.getBigDecimal("taxprice");
            // Converts the old bill's tax price from that bill's quote currency into this row's
            // quote currency, using the exchange type on this bill's header.
            lastPrice = ExchangeCurrUtil.exchangeTaxprice(lastcurr, quotecurr,
                    this.getModel().getDataEntity().getLong("exchtype_id"), lastPrice, cacheRateMap);

            getModel().setValue("lastwinprice", lastPrice, rowIndex);
            getModel().setValue("lastwinbillid", comparebill.getString("id"), rowIndex);
        } else {
            getModel().setValue("lastwinprice", null, rowIndex);
            getModel().setValue("lastwinbillid", null, rowIndex);
        }
    }

    /**
     * Converts the entered quantity into the material's base unit and stores it in basicqty. The
     * check for both the basicunit and basicqty properties on the entry type leaves entity shapes
     * without those fields untouched.
     */
    private void processBaseQty(Long srcUnitId, BigDecimal qty, int rowIndex) {
        IDataModel model = getModel();
        DynamicObject dataEntity = this.getModel().getDataEntity(true);
        DynamicObjectCollection entry = dataEntity.getDynamicObjectCollection("materialentry");

        DataEntityPropertyCollection properties = entry.getDynamicObjectType().getProperties();
        if (properties.containsKey("basicunit") && properties.containsKey("basicqty")) {
            Long materialId = (Long) model.getValue("material_id", rowIndex);
            Long baseId = (Long) model.getValue("basicunit_id", rowIndex);
            // getDesmuCount is given the material, the row's unit, the quantity and the base unit
            // taken from the same row.
            BigDecimal desmuCount = BaseDataServiceHelper.getDesmuCount(materialId, srcUnitId, qty, baseId);

            this.getModel().setValue("basicqty", desmuCount, rowIndex);
        }

    }

    /**
     * Copies the exchange rate, quotation direction, tax rate and prices from the first quote
     * entry into the row. MultCurrencyCalImpl then recomputes the dependent amounts, and the unit
     * prices in the bill currency are derived last.
     */
    protected void changeEntryQuoteInfo(MultCurrencyCalImpl currCal, DynamicObjectCollection result, int rowIndex) {
        if (result != null && result.size() > 0) {
            Object price = result.get(0).get("materialentry.price");
            Object taxprice = result.get(0).get("materialentry.taxprice");

            Object exRate = result.get(0).get("materialentry.exrate");
            Object entryquotation = result.get(0).get("materialentry.entryquotation");

            this.getModel().setValue("exrate", exRate, rowIndex);
            this.getModel().setValue("entryquotation", entryquotation, rowIndex);
            this.getModel().setValue("taxrateid", result.get(0).get("materialentry.taxrateid.id"),
                    rowIndex);
            this.getModel().setValue("taxrate", result.get(0).get("materialentry.taxrate"), rowIndex);
            this.getModel().setValue("price", price, rowIndex);
            this.getModel().setValue("taxprice", taxprice, rowIndex);

            Object currObj = this.getModel().getValue("curr");
            String taxtype = (String) this.getModel().getValue("taxtype");

            // For the two intax tax types the recalculation is driven from taxprice; every other
            // tax type drives it from price.
            if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxtype)
                    || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxtype)) {
                currCal.proChanged(this.getModel(), "materialentry", "taxprice");
            } else {
                currCal.proChanged(this.getModel(), "materialentry", "price");
            }
            // Unit prices are derived only when the bill has a currency and both prices are
            // present. The scale is that currency's price precision.
            if (null != currObj && price != null && taxprice != null) {
                DynamicObject curr = (DynamicObject) currObj;
                // A missing exchange rate is read as zero.
                BigDecimal rate = exRate == null ? BigDecimal.ZERO : (BigDecimal) exRate;
                int scaleNumCurr = curr.getInt("priceprecision");
                // Example with price 20, tax price 22.6, rate 8 and precision 2. With
                // entryquotation "1", 20/8 gives 2.50 and 22.6/8 = 2.825 rounds half up to 2.83.
                // Otherwise 20×8 gives 160.00 and 22.6×8 gives 180.80.
                if (entryquotation != null && entryquotation.equals("1")) {
                    this.getModel().setValue("excludeunittax",
                            ((BigDecimal) price).divide(rate, scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
                    this.getModel().setValue("includeunittax",
                            ((BigDecimal) taxprice).divide(rate, scaleNumCurr, RoundingMode.HALF_UP), rowIndex);
                } else {
                    this.getModel().setValue("excludeunittax",
                            ((BigDecimal) price).multiply(rate).setScale(scaleNumCurr, RoundingMode.HALF_UP),
                            rowIndex);
                    this.getModel().setValue("includeunittax",
                            ((BigDecimal) taxprice).multiply(rate).setScale(scaleNumCurr, RoundingMode.HALF_UP),
                            rowIndex);
                }
            }
        }
    }

    /**
     * Queries quo_quote entries of one quote bill for one supplier and one material, kept to
     * entries with the common entry status. supplierId and materialId must be numeric strings,
     * since Long.valueOf parses them and throws NumberFormatException otherwise.
     */
    private DynamicObjectCollection getQuoInfoCol(String billNo, String supplierId, String materialId,
                                                  String srcEntryId) {

        QFilter filter = new QFilter("billno", QCP.equals, billNo).and("supplier", QCP.equals, Long.valueOf(supplierId))
                .and("materialentry.material", QCP.equals, Long.valueOf(materialId))
                .and(new QFilter("materialentry.entrystatus", QCP.equals, BillEntryStatusEnum.COMMON.getVal()));

        // A blank srcEntryId adds no filter, so several entries of the same material on that bill
        // can be returned; the caller uses only the first.
        if (StringUtils.isNotBlank(srcEntryId)) {
            filter.and("materialentry.srcentryid", QCP.equals, srcEntryId);
        }
        return QueryServiceHelper.query("quo_quote",
                "id,materialentry.id,materialentry.quotecurr.id,materialentry.price,materialentry.taxprice,"
                        + "materialentry.amount,materialentry.taxrateid.id,materialentry.exrate,"
                        + "materialentry.tax,materialentry.taxamount,materialentry.taxrate,"
                        + "materialentry.delidate,materialentry.deliaddr,materialentry.entryquotation",
                new QFilter[]{filter});
    }

    /**
     * Runs the parent checks first, then checks by operation key. Only push1 and the four
     * downstream keys can cancel here; comparetool opens a form without cancelling.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs e) {
        super.beforeDoOperation(e);

        String operateKey = ((AbstractOperate) e.getSource()).getOperateKey();

        switch (operateKey) {
            case "comparetool":
                // Opens the compare tool in a new tab alongside; the operation goes on.
                billToCompareTool();
                break;
            case "push1":
                IDataModel model = getModel();
                Object inquiryNo = model.getValue("inquiryno");
                String billno = inquiryNo.toString();
                // The default verifier is wrapped in a PluginProxy under the
                // SCM_SOU_COMPARE_PUSHNOTICE extension key; callReplaceIfPresent lets a registered
                // extension take its place and collects one message per call.
                DefaultSouComparePushNoticeVerify plugin = new DefaultSouComparePushNoticeVerify();
                PluginProxy<ISouComparePushNoticeVerify> pluginProxy = PluginProxy.create(plugin,
                        ISouComparePushNoticeVerify.class, "SCM_SOU_COMPARE_PUSHNOTICE", null);
                List<String> messages = pluginProxy
                        .callReplaceIfPresent(verify -> verify.validatePushNotice(billno));

                // Only the last message counts. An empty list or an empty last message lets push1
                // go on; any other text is shown and cancels the operation.
                String message;
                if (messages.size() >= 1) {
                    message = messages.get(messages.size() - 1);
                } else {
                    message = "";
                }
                if (message.isEmpty()) {
                    break;
                }
                this.getView().showMessage(message);
                e.setCancel(true);
                break;
            case "toeasorder":// 推送订单
            case "tocontract":// 生成合同
            case "updateappr":
            case "updateSupp":// 供应商信息回写
                // These four downstream operations are refused when the inquiry bill named by
                // inquiryno has the END business status, as checked by isInquiryEnd.
                if (isInquiryEnd(String.valueOf(getModel().getValue("inquiryno")))) {
                    // 当询价单终止时不允许生成下游单据
                    this.getView().showMessage(
                            ResManager.loadKDString("该询价单已经终止，不允许生成下游单据。",
                                    "SouCompareBillEdit_6",
                                    "scm-sou-formplugin", new Object[0]));
                    e.setCancel(true);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Runs for toolbar clicks on tbmain, which registerListener registers, after the parent's own
     * checks.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        // 提示是否为正式供应商
        super.beforeItemClick(evt);
        String itemKey = evt.getItemKey();
        // Downstream items are refused outright when any material row's supplier has status number
        // QZGYS; the message lists those rows' seq values.
        if (itemKeySetForQZGYS().contains(itemKey)) {
            List<Integer> indexOfQzgys = indexOfQzgys();
            if (!indexOfQzgys.isEmpty()) {
                this.getView().showErrorNotification(getModel().getValue("billno") + ":" +
                        MessageFormat.format(ResManager.loadKDString(
                                "物料分录第{0}行供应商为潜在供应商，认证为正式供应商才能关联下游单据。",
                                "SouCompareBillEdit_2", "scm-sou-formplugin", new Object[0]),
                                CommonUtil.integerList2str(indexOfQzgys)));
                evt.setCancel(true);
                return;
            }
        }
        // Submit is paused rather than refused: the click is cancelled and a confirm is shown, and
        // confirmCallBack runs submit only if the user answers Yes.
        if ("bar_submit".equals(itemKey) && "submit".equals(evt.getOperationKey())) {
            List<Integer> indexOfQzgys = indexOfQzgys();
            if (!indexOfQzgys.isEmpty()) {
                this.getView()
                        .showConfirm(getModel().getValue("billno") + ":" +
                                MessageFormat.format(ResManager.loadKDString(
                                        "物料分录第{0}行供应商为潜在供应商，不是正式供应商，后续无法下推单据，是否继续提交？",
                                        "SouCompareBillEdit_3", "scm-sou-formplugin", new Object[0]),
                                        CommonUtil.integerList2str(indexOfQzgys)),
                                MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CONFIRMCALLBACK));
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * Builds a new set on every call holding the toolbar item keys to which the QZGYS check in
     * beforeItemClick applies.
     */
    public Set<String> itemKeySetForQZGYS() {
        final Set<String> itemKeySet = new HashSet<>();
        itemKeySet.add("bar_pusheas");
        itemKeySet.add("baritemap");
        itemKeySet.add("toorder");
        itemKeySet.add("tocontract");
        itemKeySet.add("updateappr");
        itemKeySet.add("updatesupp");
        return itemKeySet;
    }

    /**
     * Returns true at the first quoentry row that is adopted and whose supplier status number is
     * QZGYS. Rows that are not adopted are ignored, and an empty entry gives false.
     */
    public boolean hasQZGYS() {
        DynamicObjectCollection materialentryCol = this.getModel().getEntryEntity("quoentry");
        for (DynamicObject materialDyn : materialentryCol) {
            if (materialDyn.getBoolean("isadopt")
                    && "QZGYS".equals(materialDyn.getString("entrysupplier.supplier_status.number"))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects the seq values, not zero-based indexes, of material rows whose supplier status
     * number is QZGYS. For example, rows with seq 2 and 5 give [2, 5]; an empty list means no
     * warning.
     */
    private List<Integer> indexOfQzgys() {
        final DynamicObjectCollection materialentryCol = this.getModel().getEntryEntity("materialentry");
        final List<Integer> indexs = new ArrayList<>(materialentryCol.size());
        for (DynamicObject row : materialentryCol) {
            if ("QZGYS".equals(row.getString("supplier.supplier_status.number"))) {
                indexs.add(row.getInt("seq"));
            }
        }
        return indexs;
    }

    /**
     * The switch runs only when an operation result exists and reports success. The refresh after
     * it runs for the listed keys whether the operation succeeded or not.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
        super.afterDoOperation(afterDoOperationEventArgs);
        String operate = ((AbstractOperate) afterDoOperationEventArgs.getSource()).getOperateKey();
        if (afterDoOperationEventArgs.getOperationResult() != null
                && afterDoOperationEventArgs.getOperationResult().isSuccess()) {
            switch (operate) {
                case "mytrackup":
                    this.trackUp();
                    break;
                case "toeasorder":
                    // toOrder checks the bill first, then either generates orders at once or opens
                    // a page to choose a conversion rule.
                    toOrder(operate);
                    break;
                case "traceorder":
                    Object pkId = getModel().getValue("id");
                    Object[] objects = {pkId};
                    // Passes this bill's id as the single key for tracing downstream orders.
                    SouCommonUtil.traceDowOrder(objects, getView());
                    break;
                case "adopttaxprice":
                case "adoptprice":
                case "adoptamount":
                case "adopttaxamount":
                    // Builds the quote defaults for this bill's inquiry number; these feed the
                    // AdoptionModel's sou_quote data source below.
                    final Map<String, Map<String, Object>> quoParams = AdoptionHelper
                            .getQuoteDefaultParam((String) this.getModel().getValue("inquiryno"));
                    String orderBys = "materialentry.srcentryid asc";
                    AdoptionModel adoptionModel = new AdoptionModel("sou_comparetool");
                    // The assistant plugin is created through TypesContainer and linked to the
                    // model before initDataSource, which receives its quote blacklist map.
                    final SouCompareAssistantBatchPlugin instance = (SouCompareAssistantBatchPlugin) TypesContainer
                            .createInstance(SouCompareAssistantBatchPlugin.class);
                    instance.setAdoptionModel(adoptionModel);
                    // Quotes are loaded ordered by source entry ascending. The operation key names
                    // both the data source mode and the adoption rule applied next.
                    adoptionModel.initDataSource("sou_quote", quoParams, orderBys, instance.getQuoteInfoBlackMap(),
                            operate);
                    DynamicObject inquiry = AdoptionHelper.getInquiryObjByBillNo(
                            (String) this.getModel().getValue("inquiryno"), null, null, instance, "");
                    adoptionModel.adoptByRule(inquiry, adoptionModel.getRule().getRule(operate), null);
                    // Both entries are emptied and rebuilt by toTargetBill from the adoption
                    // result, then saved at once. When nothing is adopted, toTargetBill returns
                    // nothing and the form keeps its rows.
                    Object[] objs = adoptionModel.toTargetBill((String) this.getModel().getValue("inquiryno"),
                            this.getModel().getDataEntity(true), instance);
                    if (objs.length > 0) {
                        // loadRefence fills referenced data on the rebuilt objects using this
                        // bill's entity type; the whole bill is then saved and redrawn.
                        BusinessDataServiceHelper.loadRefence(objs,
                                this.getModel().getDataEntity(true).getDynamicObjectType());
                        SaveServiceHelper.save(new DynamicObject[]{getModel().getDataEntity(true)});
                        getView().updateView();
                    }
                    break;
                case "quotedetail":
                    // Adds billId and inquiryno to the custom parameter map taken from this form's
                    // show parameter, then opens the quote detail form modally with that map.
                    FormShowParameter formParamter = this.getView().getFormShowParameter();
                    Map<String, Object> customerParam = formParamter.getCustomParams();
                    String inquiryno = this.getModel().getDataEntity(true).getString("inquiryno");
                    long id = this.getModel().getDataEntity(true).getLong("id");
                    customerParam.put("billId", id);
                    customerParam.put("inquiryno", inquiryno);
                    FormShowParameter param = BillFormUtil.assembleShowDynamicFormParam("sou_quoteinfo_detail",
                            customerParam, null, ShowType.Modal);
                    this.getView().showForm(param);
                    break;
                default:
                    break;
            }
        }
        // Redraws the whole view after the listed operations, covering both the custom keys above
        // and the standard bill actions such as save, submit and audit.
        if (operate.equals("mytrackup") || operate.equals("toeasorder") || operate.equals("traceorder")
                || operate.equals("adopttaxprice") || operate.equals("adoptprice") || operate.equals("adoptamount")
                || operate.equals("adopttaxamount") || operate.equals("quotedetail") || operate.equals("trackup")
                || operate.equals("trackdown") || operate.equals("audit") || operate.equals("unaudit")
                || operate.equals("unsubmit") || operate.equals("submit")
                || operate.equals("save")) {
            this.getView().updateView();
        }
    }

    /**
     * 追溯上游
     */
    private void trackUp() {
        // Opens the upstream tracker for this bill. Bill types the user cannot view are dropped
        // from the tracked ids, and a message is added for each of them. The id value must be
        // present, since it is cast straight to long.
        long pkId = (long) this.getModel().getValue("id");
        List<String> errMsgList = new ArrayList<>();
        List<String> noPermBill = new ArrayList<>();
        // Each check asks whether the user can view the target bill type for this compare bill's
        // org; a missing right records the type name and its message.
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_compare", "sou_quote")) {
            noPermBill.add("sou_quote");
            errMsgList.add(ResManager.loadKDString("没有“报价查询”的“查询”权限。",
                    "SouCompareBillEdit_4", "scm-sou-formplugin", new Object[0]));
        }
        if (!SouPermUtil.hasSouBillViewRightForOrg(pkId, "sou_compare", "sou_inquiry")) {
            noPermBill.add("sou_inquiry");
            errMsgList.add(ResManager.loadKDString("没有“询价单”的“查询”权限。",
                    "SouCompareBillEdit_5", "scm-sou-formplugin", new Object[0]));
        }
        String errMsg = String.join("，", errMsgList);
        Map<String, HashSet<Long>> result = getTrackUpBill();
        // Removes the unviewable bill types from the result before deciding what to show.
        result.entrySet().removeIf(entry -> noPermBill.contains(entry.getKey()));
        // With no quote right but a found inquiry, the tracker opens with only sou_inquiry, and
        // the quote message is passed as permMsg. If both rights are missing, the map ends up
        // empty and only the error shows. With all rights present, the tracker opens even when
        // nothing was found.
        if (!noPermBill.isEmpty() && result.isEmpty()) {
            this.getView().showErrorNotification(errMsg);
            return;
        }
        Map<String, Object> customParams = new HashMap<>();
        customParams.put("param", result);
        if (!errMsgList.isEmpty()) {
            customParams.put("permMsg", errMsg);
        }
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null,
                ShowType.MainNewTabPage);
        this.getView().showForm(formParam);
    }

    /**
     * Finds the upstream bills by inquiry number: quotes whose inquiryno matches and the inquiry
     * whose billno matches. A key is added only when its query returns rows, so either key may be
     * absent.
     */
    private Map<String, HashSet<Long>> getTrackUpBill() {
        Map<String, HashSet<Long>> resultMap = new HashMap<>();
        String inquiryBillNo = (String) this.getModel().getValue("inquiryno");
        DynamicObjectCollection quoteDyoCol = QueryServiceHelper.query("sou_quote", "id,inquiryno",
                new QFilter[]{new QFilter("inquiryno", QCP.equals, inquiryBillNo)});
        if (null != quoteDyoCol && quoteDyoCol.size() > 0) {
            List<Long> quoteIdList = DynamicObjectUtil.col2ListId(quoteDyoCol, "id");
            resultMap.put("sou_quote", new HashSet<>(quoteIdList));
        }
        DynamicObjectCollection inquiryDyoCol = QueryServiceHelper.query("sou_inquiry", "id,billno",
                new QFilter[]{new QFilter("billno", QCP.equals, inquiryBillNo)});
        if (null != inquiryDyoCol && inquiryDyoCol.size() > 0) {
            List<Long> inquiryIdList = DynamicObjectUtil.col2ListId(inquiryDyoCol, "id");

            resultMap.put("sou_inquiry", new HashSet<>(inquiryIdList));
        }
        return resultMap;

    }

    @Override
    public void registerListener(EventObject e) {
        // Wires the supplier picker and both entry grids to this plugin, so beforeF7Select and
        // hyperLinkClick must tell the sources apart by key.
        super.registerListener(e);
        BasedataEdit supplier = this.getControl("supplier");
        supplier.addBeforeF7SelectListener(this);
        final EntryGrid headGrid = this.getView().getControl("quoentry");
        headGrid.addHyperClickListener(this);

        final EntryGrid materialentry = this.getControl("materialentry");
        materialentry.addHyperClickListener(this);
        // Registers tbmain so that beforeItemClick receives its toolbar clicks.
        this.addItemClickListeners(new String[]{"tbmain"});
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent e) {
        Object val = null;
        EntryGrid grid = (EntryGrid) e.getSource();
        String gridKey = grid.getKey();
        int index = e.getRowIndex();
        String entityKey = null;
        String property = e.getFieldName();
        if ("quoentry".equals(gridKey)) {
            val = grid.getModel().getValue(property);
            // quotebillid为报价单id，有值时按id打开报价单
            Long idValue = (Long) grid.getModel().getValue("quotebillid");
            // entityKey is set only for quobillno; any other hyperlinked quoentry field passes a
            // null entity key.
            if ("quobillno".equals(property)) {
                entityKey = "sou_quote";
            }
            // A positive quotebillid opens the quote by id; a null, zero or negative id falls back
            // to opening it by the clicked value alone.
            if (!(idValue != null && idValue.compareTo(0L) > 0)) {
                this.showBillForm(val, entityKey);
            } else {
                SouCompareBillUtil.showBillForm(val, entityKey, idValue, this.getView());
            }
        }
        if ("materialentry".equals(gridKey)) {
            if ("lastcompareprice".equals(property)) {
                String lastCompareId = (String) getModel().getValue("lastcompareid", index);
                OpenFormUtil.openBillPage(getView(), "sou_compare", lastCompareId, BillOperationStatus.VIEW,
                        ShowType.MainNewTabPage, null, null);

            } else if ("lastwinprice".equals(property)) {
                String lastwinbillid = (String) getModel().getValue("lastwinbillid", index);
                // A blank lastwinbillid, as changeLastPriceInfo leaves when no winning bill
                // exists, opens nothing.
                if (lastwinbillid != null && !StringUtils.isEmpty(lastwinbillid)) {
                    OpenFormUtil.openBillPage(getView(), "sou_compare", lastwinbillid, BillOperationStatus.VIEW,
                            ShowType.MainNewTabPage, null, null);
                }
            }
        }
    }

    /**
     * Opens a bill by its clicked value only, with no id, through the same helper that the id path
     * uses.
     */
    public void showBillForm(Object val, String entityKey) {
        SouCompareBillUtil.showBillForm(val, entityKey, null, this.getView());
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent e) {
        // Only the supplier picker is changed; other F7 fields pass through untouched.
        String key = e.getProperty().getName();

        switch (key) {
            case "supplier":
                int row = e.getRow();
                // The row's srcentryid is the key under which setEntrySupName and
                // queryQuoteSupInfos cache the supplier ids that quoted validly for this row.
                Object srcentryid = getModel().getValue("srcentryid", row);
                IDataModel model = getModel();
                List<Object> suplist = null;
                try {
                    final String result = this.getPageCache().get(String.valueOf(srcentryid));
                    // A cached JSON list is used first. On a miss, queryQuoteSupInfos queries the
                    // list and caches it for later picks.
                    if (StringUtils.isNotBlank(result)) {
                        // 页面缓存不存在时返回null，用StringUtils.isNotBlank判断
                        suplist = JacksonJsonUtil.fromJSON(result, List.class);
                    } else {
                        suplist = queryQuoteSupInfos(srcentryid);
                    }
                } catch (IOException ex) {
                    log.error("JacksonJson Exception!", ex);
                }
                DynamicObjectCollection quoentrs = model.getEntryEntity("quoentry");
                // With no list, a JSON read error or an empty list, no filter is added, so the
                // picker shows its default supplier list.
                if (quoentrs != null && suplist != null && suplist.size() > 0) {
                    ListShowParameter formShowParameter = (ListShowParameter) e.getFormShowParameter();
                    // Appends an id-in filter to the list's existing filters, so the picker offers
                    // only suppliers in the list.
                    formShowParameter.getListFilterParameter().getQFilters().add(new QFilter("id", QCP.in, suplist));
                }
                break;
            default:
                break;
        }
    }

    /**
     * 查询同一询价分录下有效报价的供应商，并缓存到页面
     */
    protected List<Object> queryQuoteSupInfos(final Object srcentryId) {
        // Supplier ids may repeat when one supplier has several matching entries; this does not
        // change the id-in filter that uses them.
        List<Object> supplierIds = new ArrayList<>(8);
        // A null, blank or "0" source entry returns an empty list and caches nothing.
        if (srcentryId != null && !StringUtils.isEmpty(srcentryId.toString()) && !"0".equals(srcentryId)) {
            // The row's srcentryid is a quote entry id. That entry's own srcentryid is the source
            // entry shared by every competing quote, and the second query matches on it.
            DynamicObject info = QueryServiceHelper.queryOne("sou_quote", "id,materialentry.srcentryid",
                    new QFilter[]{new QFilter("materialentry.id", QCP.equals, Long.parseLong(srcentryId.toString()))});
            if (info != null) {
                // Valid quotes here are audited quotes (billstatus C) on the same source entry with
                // entry status A and a tax price above zero, as on open.
                DynamicObjectCollection infos = QueryServiceHelper.query("sou_quote", "id,supplier.id",
                        new QFilter[]{new QFilter("materialentry.srcentryid", QCP.equals,
                                info.getString("materialentry.srcentryid"))
                                .and("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal())
                                .and("materialentry.entrystatus", QCP.equals, BillEntryStatusEnum.COMMON.getVal())
                                .and("materialentry.taxprice", QCP.large_than, 0)});
                for (DynamicObject obj : infos) {
                    supplierIds.add(obj.getLong("supplier.id"));
                }
            }
            // The list is cached even when empty. A later pick for the same key then reads an
            // empty list and adds no filter without querying again.
            this.getPageCache().put(String.valueOf(srcentryId), JacksonJsonUtil.toJSON(supplierIds));
        }
        return supplierIds;
    }

    /**
     * 跳转到询比助手
     */
    private void billToCompareTool() {
        // bidBillId carries this bill's id to the compare tool, which opens in a new main tab.
        Map<String, Object> paramMap = new HashMap<>();
        Object value = getModel().getValue("id");
        paramMap.put("bidBillId", value);
        FormShowParameter formShowParameter = BillFormUtil.assembleShowDynamicFormParam("sou_comparetool", paramMap,
                null, ShowType.MainNewTabPage);
        getView().showForm(formShowParameter);
    }

    /**
     * 校验后生成订单
     */
    private void toOrder(String itemKey) {
        // Runs after toeasorder succeeds. The verification result decides between direct
        // generation, rule selection and showing the verification's own message.
        DynamicObject dataEntity = this.getModel().getDataEntity(true);

        Map<String, Object> resultMap = SouCompareBillUtil.verifyEASOrder(new DynamicObject[]{dataEntity});
        // succed "true" with botp exactly "" means no rule choice is needed. A non-empty botp is
        // taken as the list of candidate rules for the selection page.
        if ("true".equals(resultMap.get("succed"))) {
            if ("".equals(resultMap.get("botp"))) {
                IFormView view = this.getView();
                BillModel model = (BillModel) this.getModel();
                DynamicObject obj = model.getDataEntity(true);
                // A null rule number is passed here; closedCallBack passes the rule the user
                // picked instead.
                Map<String, Object> resultMsgMap = SouCompareBillUtil.toMultOrder(new DynamicObject[]{obj}, null);
                // If the result lacks a title or a message, a generic failure text is shown.
                if (null != resultMsgMap.get("title") && null != resultMsgMap.get("message")) {
                    view.showMessage(resultMsgMap.get("title").toString(), resultMsgMap.get("message").toString(),
                            MessageTypes.Default);
                } else {
                    view.showMessage(ResManager.loadKDString("单据生成失败",
                            "SouCompareBillEdit_8",
                            "scm-sou-formplugin", new Object[0]),
                            ResManager.loadKDString("未返回数据",
                                    "SouCompareBillEdit_9",
                                    "scm-sou-formplugin", new Object[0]),
                            MessageTypes.Default);
                }
                // Reloads the bill by primary key and redraws materialentry, so the form shows
                // what generation stored.
                model.load(model.getPKValue());
                view.updateView("materialentry");
            } else {
                this.openBotpListPage(CommonUtil.objs2str(new Object[]{dataEntity.getPkValue()}),
                        (List<Object>) resultMap.get("botp"), "order");
            }
        }
        // A "false" result shows the verification's title and message. Any value other than "true"
        // or "false" shows nothing.
        if ("false".equals(resultMap.get("succed"))) {
            this.getView().showMessage(resultMap.get("title").toString(), resultMap.get("message").toString(),
                    MessageTypes.Default);
        }
    }

    /**
     * 验证所对应的询价单是否终止
     */
    protected boolean isInquiryEnd(String inquiryNo) {
        // A blank inquiry number counts as not ended. Otherwise it reports whether an inquiry with
        // that bill number has the END business status.
        if (StringUtils.isNotBlank(inquiryNo)) {
            QFilter qFilter = new QFilter("billno", QCP.equals, inquiryNo);
            qFilter.and("bizstatus", QCP.equals, BizStatusEnum.END.getVal());
            final DynamicObject obj = QueryServiceHelper.queryOne("sou_inquiry", "id", new QFilter[]{qFilter});
            return obj != null;
        }
        return false;
    }

    /**
     * 打开单据类型选择页面
     */
    private void openBotpListPage(String pkStr, List<Object> ruleList, String toBillType) {

        // Passes the candidate rules, the target bill type and the joined primary keys to the
        // pur_botp_list form. That form opens modally, and its close returns to closedCallBack
        // under ACTION_BOTPLIST.
        Map<String, Object> param = new HashMap<>();
        param.put("rules", ruleList);
        param.put("tobilltype", toBillType);
        param.put("pkstr", pkStr);
        // 打开动态表单
        FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param,
                new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
        this.getView().showForm(formParam);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        // Handles the return from the rule selection page. Closing without data, or without a rule
        // in the returned map, does nothing.
        switch (closedCallBackEvent.getActionId()) {
            case ACTION_BOTPLIST:
                // 选择单据类型后点击确定返回的信息
                Object botpList_condition = closedCallBackEvent.getReturnData();
                if (botpList_condition == null) {
                    return;
                }
                IFormView view = this.getView();
                BillModel model = (BillModel) this.getModel();
                DynamicObject obj = model.getDataEntity(true);
                @SuppressWarnings("unchecked")
                final Map<String, Object> result = (Map<String, Object>) botpList_condition;
                Object ruleNumber = result.get("rule");
                if (ruleNumber == null) {
                    return;
                }
                // The same generation as in toOrder, but with the chosen rule number; the result
                // is expected to hold both a title and a message.
                Map<String, Object> resultMap = SouCompareBillUtil.toMultOrder(new DynamicObject[]{obj},
                        String.valueOf(ruleNumber));
                view.showMessage(resultMap.get("title").toString(), resultMap.get("message").toString(),
                        MessageTypes.Default);
                model.load(model.getPKValue());
                view.updateView("materialentry");
                break;
            default:
                break;
        }

    }

    @Override
    public void afterCreateNewData(EventObject eventobject) {
        super.afterCreateNewData(eventobject);
        // Clears the changed flag after the parent has filled a new bill, so a bill the user has
        // not touched is not treated as modified.
        getModel().setDataChanged(false);
    }

    /**
     * 获取比价单物料srcentryid与报价单srcentryid映射关系
     *
     * @param entrs      比价单物料分录集合
     * @param quocols    报价单分录集合
     * @return
     */
    private Map<Object, Object> getSrcEntryidMap(DynamicObjectCollection entrs, DynamicObjectCollection quocols) {
        // Compares each compare row with each quote entry. For example, a row with srcentryid
        // "1001" and a quote entry with entryid 1001 whose srcentryid is 500 map "1001" to 500.
        // Rows with no match are left out, and with several matches the last one wins.
        Map<Object, Object> srcentryidmap = new HashMap<>();
        // 获取比价单srcentryid
        for (DynamicObject obj : entrs) {
            String comsrcid = obj.getString("srcentryid");
            // 获取报价单srcentryid
            for (DynamicObject quoobj : quocols) {
                if (quoobj.get("entryid").toString().equals(comsrcid)) {
                    srcentryidmap.put(comsrcid, quoobj.get("materialentry.srcentryid"));
                }
            }
        }
        return srcentryidmap;
    }

    /**
     * 供应商与报价列的映射关系
     *
     * @param quocols
     * @return
     */
    private Map<Object, Object> getSupMap(DynamicObjectCollection quocols) {
        // Gives each distinct supplier, in order of first appearance, the next price column from
        // getSupQuoNumColumn, sets the column caption to the supplier's name and makes named
        // columns visible. Entries without a supplier are skipped.
        Map<Object, Object> supmap = new HashMap<>();
        Map<Object, Object> billnomap = new HashMap<>();
        Set<Object> quosupidset = new HashSet<>();// 已处理的供应商id，避免重复
        EntryGrid inquiryGrid = this.getView().getControl("materialentry");
        List<String> supQuoNumColumn = getSupQuoNumColumn();
        int index = 0;
        String simpleName = "";
        String supPrice = null;
        List<String> colums = new ArrayList<String>(8);
        for (DynamicObject supobj : quocols) {
            final Object supid = supobj.get("supplier.id");
            final Object billno = supobj.getString("billno");
            if (supid == null) {
                // 没有供应商信息，跳过
                continue;
            }
            // Set.add returns false for a supplier already seen, so each supplier gets one column
            // and one bill number, both from its first entry.
            if (!quosupidset.add(supid)) {
                // 同一供应商只映射一列
                continue;
            }
            billnomap.put(supid, billno);
            // index counts distinct suppliers. Suppliers beyond the number of price columns still
            // get a bill number but no column.
            if (index < supQuoNumColumn.size()) {
                supPrice = supQuoNumColumn.get(index);
                FieldEdit fieldEditControl = this.getControl(supPrice);
                if (null == fieldEditControl) {
                    continue;
                }
                simpleName = supobj.getString("supplier.name");
                fieldEditControl.setCaption(new LocaleString(simpleName));
                // The column is mapped before the name check. A supplier with a blank name still
                // gets prices through supmap, but its column is not added to colums and is hidden
                // below.
                supmap.put(supid, supPrice);
                if (simpleName != null && !simpleName.trim().isEmpty()) {
                    // 显示供应商名称，列内容居左显示
                    fieldEditControl.setCaption(new LocaleString(simpleName));
                    inquiryGrid.setColumnProperty(supPrice, "text-align", "left");
                    getView().setVisible(Boolean.TRUE, supPrice);
                    colums.add(supPrice);
                }
            }
            index++;
        }
        // Every distinct supplier goes into billnomap, so fixQuoBillno can fill bill numbers even
        // for suppliers without a column.
        fixQuoBillno(billnomap);
        // Example: with four price columns and two named suppliers, the other two columns are
        // hidden. When every column is named, nothing is hidden.
        if (colums.size() >= supQuoNumColumn.size()) {
            return supmap;
        }
        // 当报价单中的供应商少于设置的供应商报价列时，隐藏多余的列
        supQuoNumColumn.removeAll(colums);
        for (String s : supQuoNumColumn) {
            getView().setVisible(Boolean.FALSE, s);
        }
        return supmap;
    }

    /**
     * 为物料填充供应商报价
     */
    private void setEntrySupName() {
        // Fills each supplier's price column on every material row from audited, common-status
        // quotes on this bill's inquiry. It also caches, per row, the suppliers with a positive
        // tax price for the supplier picker.
        IDataModel model = this.getModel();
        Object inquiryNo = model.getValue("inquiryno");
        DynamicObjectCollection entrs = model.getEntryEntity("materialentry");
        // quotecurr币别可能多种，可能需要转换
        // 查询已审核的有效报价信息
        DynamicObjectCollection quoteCollections = QueryServiceHelper.query("quo_quote",
                "id,materialentry.id entryid,materialentry.srcentryid,billno,supplier.id,"
                        + "materialentry.inquiryqty,supplier.name,"
                        + "materialentry.taxprice,materialentry.material,materialentry.exrate," +
                        "materialentry.entryquotation",
                new QFilter[]{new QFilter("inquiryno", QCP.equals, inquiryNo)
                        .and(new QFilter("billstatus", QCP.equals, BillStatusEnum.AUDIT.getVal()))
                        .and(new QFilter("materialentry.entrystatus", QCP.equals, BillEntryStatusEnum.COMMON.getVal()))});
        // supmap - 供应商列行对应关系
        Map<Object, Object> supmap = getSupMap(quoteCollections);
        // 比价单分录srcentryid与报价单srcentryid的映射
        Map<Object, Object> srcidmap = getSrcEntryidMap(entrs, quoteCollections);
        // i follows the iteration order of entrs, so it is the row index passed to setValue.
        int i = 0;
        Object supPriceSb = null;
        // Converted prices are rounded to the price precision of the bill header's currency.
        int scale = model.getDataEntity().getInt("curr.priceprecision");
        if (entrs.size() > 0) {
            for (DynamicObject obj : entrs) {
                Object comsrcentryid = obj.get("srcentryid");
                Object quosrcid = srcidmap.get(comsrcentryid);
                List<Object> supIds = new ArrayList<>();
                if (quoteCollections.size() > 0) {
                    for (DynamicObject quoobj : quoteCollections) {
                        final Object supid = quoobj.get("supplier.id");
                        final Object srcentryid = quoobj.get("materialentry.srcentryid");
                        BigDecimal taxprice = quoobj.getBigDecimal("materialentry.taxprice");
                        String entryquotation = quoobj.getString("materialentry.entryquotation");
                        // Keeps only the quote entries whose srcentryid equals the quote-side
                        // source id mapped for this row by getSrcEntryidMap.
                        if (srcentryid == null || !srcentryid.equals(quosrcid)) {
                            // 跳过不是当前行的报价信息
                            continue;
                        }
                        supPriceSb = supmap.get(supid);
                        if (supPriceSb != null) {
                            // When entryquotation is "1" the tax price is divided by the exchange
                            // rate; any other value multiplies it. Both round to the bill currency's
                            // price precision: with a tax price of 100, a rate of 6.5 and precision
                            // 2, dividing gives 15.38.
                            if (entryquotation != null && entryquotation.equals("1")) {
                                getModel().setValue(String.valueOf(supPriceSb),
                                        taxprice == null ? BigDecimal.ZERO
                                                : taxprice.divide(quoobj.getBigDecimal("materialentry.exrate"),
                                                scale, RoundingMode.HALF_UP),
                                        i);
                            } else {
                                // For example, 10.005 × 6.5 gives 65.0325, 65.03 at precision 2,
                                // with the same rounding as the division branch.
                                getModel().setValue(String.valueOf(supPriceSb),
                                        taxprice == null ? BigDecimal.ZERO
                                                : taxprice.multiply(
                                                quoobj.getBigDecimal("materialentry.exrate")).setScale(scale, RoundingMode.HALF_UP),
                                        i);
                            }
                        }
                        // Collects any supplier with a positive tax price, whether or not it has a
                        // column; a null or zero price writes zero into the column but is not
                        // offered in the picker.
                        if (taxprice != null && taxprice.compareTo(BigDecimal.ZERO) > 0) {
                            supIds.add(supid);
                        }
                    }
                    // The list is stored under the row's srcentryid and replaced on every bind. If
                    // the inquiry has no quotes, nothing is cached and beforeF7Select queries
                    // instead.
                    getPageCache().put(String.valueOf(comsrcentryid), JacksonJsonUtil.toJSON(supIds));
                }
                i++;
            }
        }
        // These writes only fill display columns, so the changed flag is cleared to keep a freshly
        // opened bill unmodified.
        getModel().setDataChanged(false);
    }

    /**
     * Copies adoption state from the material rows into the quote rows through
     * SouCompareBillUtil.setAdoptInfo, then redraws quoentry.
     */
    private void setQuoEntry() {
        IDataModel model = this.getModel();
        DynamicObjectCollection entrs = model.getEntryEntity("materialentry");
        DynamicObjectCollection quoentrs = model.getEntryEntity("quoentry");
        SouCompareBillUtil.setAdoptInfo(entrs, quoentrs);
        // 刷新报价分录
        if (quoentrs != null) {
            this.getView().updateView("quoentry");
        }
    }

    /**
     * Fills each blank quote bill number on quoentry from the supplier-to-bill-number map built in
     * getSupMap. Non-blank values are kept, and a supplier missing from the map leaves the row
     * blank.
     */
    private void fixQuoBillno(Map<Object, Object> billnomap) {
        DynamicObjectCollection entrs = this.getModel().getEntryEntity("quoentry");
        if (entrs.size() > 0) {
            // Acts on each quoentry row that has a supplier and a blank quobillno.
            for (DynamicObject obj : entrs) {
                if (obj.get("entrysupplier") == null
                        || (obj.get("quobillno") != null && !obj.get("quobillno").toString().trim().equals(""))) {
                    continue;
                }
                Object supid = obj.getDynamicObject("entrysupplier").getPkValue();
                if (billnomap.get(supid) != null) {
                    obj.set("quobillno", billnomap.get(supid));
                }
            }
        }
    }

    /**
     * Before controls bind, any pushresult other than "1", including null and empty, is set to
     * "0".
     */
    @Override
    public void beforeBindData(EventObject e) {
        IDataModel model = getModel();
        if (!"1".equals(model.getValue("pushresult"))) {
            model.setValue("pushresult", "0");
        }

    }

    @Override
    public void afterBindData(EventObject e) {
        // Sets toolbar and field visibility from the integration settings and the linked inquiry.
        // It then fills the supplier columns and caches the quote bill numbers, in that order.
        super.afterBindData(e);

        // The EAS setting decides which of the two push items is shown; exactly one of them is
        // visible.
        if (ApiConfigUtil.hasEASConfig()) {
            this.getView().setVisible(Boolean.TRUE, "bar_pusheas");
            this.getView().setVisible(Boolean.FALSE, "baritemap");
        } else {
            this.getView().setVisible(Boolean.FALSE, "bar_pusheas");
            this.getView().setVisible(Boolean.TRUE, "baritemap");
        }
        if (ApiConfigUtil.hasCQScmConfig() || ApiConfigUtil.hasXKScmConfig()) {
            // 存在CQ或XK的SCM集成配置时，隐藏合同号和生成合同
            this.getView().setVisible(Boolean.FALSE, "pcbillno");
            this.getView().setVisible(Boolean.FALSE, "tocontract");
        }
        if (ApiConfigUtil.hasCQScmConfig()) {
            // 存在CQ的SCM集成配置时，隐藏订单号
            this.getView().setVisible(Boolean.FALSE, "pobillno");
        }

        // 查询询价单是否允许总价确认，不允许隐藏修改含税总价。
        String inquiryno = String.valueOf(getModel().getValue("inquiryno"));
        // The two total-price adoption items are shown only when the linked inquiry allows total
        // inquiry. If no inquiry with that number exists, their visibility is left as it is.
        if (!StringUtils.isEmpty(inquiryno)) {
            DynamicObject inquiryObj = QueryServiceHelper.queryOne("sou_inquiry", "id,totalinquiry",
                    new QFilter[]{new QFilter("billno", "=", inquiryno)});
            if (inquiryObj != null) {
                boolean totalinquiry = inquiryObj.getBoolean("totalinquiry");
                this.getView().setVisible(totalinquiry, "adoptamount1");
                this.getView().setVisible(totalinquiry, "adopttaxamount");
                // 附件加载
                List<Map<String, Object>> atts = AttachmentServiceHelper.getAttachments("sou_inquiry",
                        inquiryObj.getLong("id"), "attachmentpanel");
                AttachmentPanel panel = getControl("inquiryattachpanel");
                panel.bindData(atts);
            }
        }

        DynamicObjectCollection entrs = this.getModel().getEntryEntity("materialentry");
        boolean isPushEasOrder = false;
        // Any row with a non-blank pobillno hides both audit and unaudit.
        for (DynamicObject entry : entrs) {
            String poBillno = entry.getString("pobillno");
            if (poBillno != null && poBillno.trim().length() > 0) {
                isPushEasOrder = true;
            }
        }
        if (isPushEasOrder) {
            getView().setVisible(Boolean.FALSE, "bar_audit", "bar_unaudit");
        }

        // cacheQuoBillNo runs after setEntrySupName, so the cache holds the bill numbers once
        // fixQuoBillno has filled in blanks.
        setEntrySupName();
        cacheQuoBillNo();

    }

    /**
     * Caches each quoentry row's quote bill number under its supplier's primary key as a string,
     * for the supplier refill in propertyChanged. A later row for the same supplier overwrites an
     * earlier one, and blank numbers are cached too; propertyChanged ignores them.
     */
    private void cacheQuoBillNo() {
        IPageCache cache = this.getPageCache();
        DynamicObjectCollection dyoCol = this.getModel().getEntryEntity("quoentry");
        if (null != dyoCol && dyoCol.size() > 0) {
            for (DynamicObject dyo : dyoCol) {
                final DynamicObject supplier = dyo.getDynamicObject("entrysupplier");
                if (null != supplier) {
                    cache.put(supplier.getPkValue().toString(), dyo.getString("quobillno"));
                }
            }
        }

    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent messageBoxClosedEvent) {
        super.confirmCallBack(messageBoxClosedEvent);
        // Only the submit confirmation raised in beforeItemClick, answered with Yes, runs submit
        // again.
        if (CONFIRMCALLBACK.equals(messageBoxClosedEvent.getCallBackId())
                && messageBoxClosedEvent.getResult().compareTo(MessageBoxResult.Yes) == 0) {
            getView().invokeOperation("submit");
        }
    }


    /**
     * Reads the sou_compare metadata and returns the materialentry price properties whose names
     * end in quote followed by digits, in metadata order. "supquote1" qualifies, "quotecurr" does
     * not because it lacks the trailing digits, and a non-price field named "quote1" is skipped. A
     * new list is built on each call, so getSupMap's removeAll changes only its own copy.
     */
    protected List<String> getSupQuoNumColumn() {
        MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType("sou_compare");
        EntityType entityType = (EntityType) dataEntityType.getAllEntities().get("materialentry");
        DataEntityPropertyCollection properties = entityType.getProperties();
        List<String> result = new ArrayList<>(8);
        for (IDataEntityProperty property : properties) {
            if (property.getName().matches("\\w{0,}quote\\d+") && property instanceof PriceProp) {
                result.add(property.getName());
            }
        }
        return result;
    }
}
