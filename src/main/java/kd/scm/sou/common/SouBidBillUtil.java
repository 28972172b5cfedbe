package kd.scm.sou.common;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.CloseCallBack;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.util.BillFormUtil;

public class SouBidBillUtil {
    /** The form of the bid date dialog. */
    public static final String ALERT_DATE_FORM = "sou_bidalertdate";

    /** Stored bills still enrolling whose enroll date has passed move to DEADLINE. */
    public static void updateBidStatus() {
        QFilter filter = new QFilter("bidstatus", "=", BidStatusEnum.ENROLMENT.getVal())
                .and("enrolldate", "<", TimeServiceHelper.now());
        DynamicObject[] bills = BusinessDataServiceHelper.load("sou_bidbill", "id,bidstatus,enrolldate", filter.toArray());
        for (DynamicObject bill : bills) {
            bill.set("bidstatus", BidStatusEnum.DEADLINE.getVal());
        }
        if (bills.length > 0) {
            SaveServiceHelper.save(bills);
        }
    }

    /** Opens the bid date dialog on the bill: its id, dates and bid status. */
    public static void bidAlertDate(IFormView view, DynamicObject bidBill, CloseCallBack closeCallBack) {
        Map<String, Object> params = new HashMap<>(8);
        params.put("billid", bidBill.getPkValue());
        for (String field : new String[] {"enrolldate", "opendate", "resultdate", "delidate1", "bidstatus"}) {
            params.put(field, bidBill.get(field));
        }
        view.showForm(BillFormUtil.assembleShowDynamicFormParam(ALERT_DATE_FORM, params, closeCallBack, ShowType.Modal));
    }

    public static void openBidHall(String entity, IFormView view, DynamicObject bidBill, CloseCallBack closeCallBack) {
        // TODO [bidbill]
    }

    public static String getBotpRule(DynamicObject[] bills, String toBillType) {
        return null; // TODO [bidbill]
    }

    public static void toOrder(DynamicObject[] bills, String ruleNumber, IFormView view) {
        // TODO [bidbill]
    }

    public static void confirmBidEntryQuote(DynamicObject bidBill, boolean save) {
        // TODO [hall]
    }
}
