/*
 * Runs the form that adds suppliers to an inquiry. Adding a supplier row through newentry opens
 * the supplier picker at once, and the picker leaves out business partners the caller passed in
 * and those already in this form's rows. On confirm, rules and business partners are validated
 * before the operation runs; afterwards the rows are merged into the inquiry bill, which is saved.
 * The page cache key suppliernumber links the newentry operation to afterAddRow.
 */
package kd.scm.sou.formplugin.edit;

import com.alibaba.fastjson.JSONArray;

import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.RowDataEntity;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.sdk.sdkutil.GroupStandardUtil;
import kd.scm.sou.common.SouCommonUtil;
import kd.scm.sou.common.SouPermUtil;

/**
 * 补充供应商
 *
 */
public class SouReplenishSupplierEdit extends AbstractBillPlugIn implements BeforeF7SelectListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit suppliernumber = this.getControl("suppliernumber");

        if (suppliernumber != null) {
            // The listener is this class's own beforeF7Select, passed as a method reference.
            suppliernumber.addBeforeF7SelectListener(this::beforeF7Select);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        String name = beforeF7SelectEvent.getProperty().getName();
        if ("suppliernumber".equals(name)) {
            ListShowParameter showParameter = (ListShowParameter) beforeF7SelectEvent.getFormShowParameter();
            // 供应商基础资料分组标准
            GroupStandardUtil.getSupplierGroupStandard(showParameter);

            // Both lists come from the opening form's custom parameters as JSON arrays; if either
            // is missing, no exclusion filter is added, and supplierIds is used only for that
            // check.
            JSONArray supplierIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("supplierIds");
            JSONArray bizpartnerIds = (JSONArray) this.getView().getFormShowParameter().getCustomParam("bizpartnerIds");
            if (supplierIds != null && bizpartnerIds != null) {
                // 排除已存在的业务伙伴
                Set<Long> bizpartnerIdSet = new HashSet<>(bizpartnerIds.toJavaList(Long.class));

                DynamicObjectCollection entrysupplier = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("entrysupplier");
                entrysupplier.stream().forEach(info -> {
                    // 判断基础资料ID
                    if (info.getLong("suppliernumber_id") != 0L) {
                        bizpartnerIdSet.add(info.getLong("suppliernumber.bizpartner.id"));
                    }
                });
                if (!bizpartnerIdSet.isEmpty()) {
                    // The filter goes into the list filter parameter, so partners already listed
                    // cannot be picked again.
                    showParameter.getListFilterParameter().getQFilters()
                            .add(new QFilter("bizpartner.id", "not in", bizpartnerIdSet));
                }
            }
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        // The newentry flag tells afterAddRow that the row came from that operation and needs the
        // picker opened.
        if ("newentry".equals(operate)) {
            // 新增分录行标识
            this.getView().getPageCache().put("suppliernumber", "1");
        } else if ("confirm".equals(operate)) {
            // Rule validation runs before the business partner check; either failure cancels the
            // confirm before it runs.
            if (!SouPermUtil.validateRule(this.getView(), this.getModel().getDataEntity(true), null, new HashMap<>())) {
                args.setCancel(true);
                return;
            }
            // 校验供应商的业务伙伴
            if (!SouPermUtil.validateBizpartner(this.getModel().getDataEntity(true), this.getView())) {
                args.setCancel(true);
                return;
            }
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        String name = e.getEntryProp().getName();
        RowDataEntity[] rowDataEntities = e.getRowDataEntities();
        if ("entrysupplier".equals(name)) {
            this.openF7Form(rowDataEntities, "suppliernumber");
        }
    }

    // 打开F7选单
    private void openF7Form(RowDataEntity[] rowDataEntities, String fieldName) {
        // Only the first added row gets the picker, and the flag is removed right after, so rows
        // added later by other means do not open it.
        if (rowDataEntities.length > 0) {
            RowDataEntity row = rowDataEntities[0];
            String firstF7 = this.getView().getPageCache().get(fieldName);
            if (StringUtils.isNotEmpty(firstF7)) {
                BasedataEdit entrySupplier = (BasedataEdit) this.getView().getFlexControl(fieldName,
                        row.getRowIndex());
                entrySupplier.click();
                this.getView().getPageCache().remove(fieldName);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operate = ((AbstractOperate) args.getSource()).getOperateKey();
        if ("confirm".equals(operate)) {

            // If no inquiry bill is found, confirm ends without saving anything.
            DynamicObject souInquiryBill = SouPermUtil.getSouInquiryBill(this.getView());
            if (souInquiryBill != null) {
                String turns = souInquiryBill.getString("turns");
                DynamicObjectCollection entry = this.getModel().getDataEntity(true)
                        .getDynamicObjectCollection("entrysupplier");
                // The form's supplier rows are merged into the inquiry for its current turns
                // before the inquiry is saved.
                SouCommonUtil.dealQuoteSupplier(souInquiryBill, entry, turns,
                        20);

                // The inquiry bill is saved directly, not through this form's own save.
                SaveServiceHelper.save(new DynamicObject[]{souInquiryBill});
            }
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter parameter = this.getView().getFormShowParameter();
        IDataModel model = this.getModel();
        Map<String, Object> param = parameter.getCustomParams();
        // The org comes from the opening form's custom parameter org.
        model.setValue("org", param.get("org"));
    }
}
