/*
 * Backs a dialog that changes the dates of a bidding bill (sou_bidbill). When the form opens, the
 * enroll, open, result and delivery dates from the show parameters are copied into both "old" and
 * editable fields, and some fields are locked by bid status. After a successful "confirm"
 * operation, validateDate checks the edited dates first. The dates are then written to the bill
 * named by the "billid" parameter, and its status is switched between enrolment and deadline. The
 * bill is saved, and the new enroll date is pushed to linked sou_notice bills.
 */
package kd.scm.sou.formplugin;

import java.util.Date;
import java.util.EventObject;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.TimeServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.scm.common.enums.BidStatusEnum;

/**
 * 竞价时间变更
 */
public class SouBidAlertDatePlugin extends AbstractFormPlugin {

	private Log log = LogFactory.getLog(this.getClass().getName());

	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter parameter = this.getView().getFormShowParameter();
		IDataModel model = this.getModel();
		Map<String, Object> param = parameter.getCustomParams();
		log.info("竞价时间变更时间参数param：" + param);
		// Each old* field keeps the value the dialog opened with, so validateDate can tell changed
		// dates from untouched ones.
		model.setValue("oldenrolldate", param.get("enrolldate"));
		model.setValue("enrolldate", param.get("enrolldate"));
		model.setValue("oldopendate", param.get("opendate"));
		model.setValue("opendate", param.get("opendate"));
		model.setValue("oldresultdate", param.get("resultdate"));
		model.setValue("resultdate", param.get("resultdate"));
		model.setValue("olddelidate1", param.get("delidate1"));
		model.setValue("delidate1", param.get("delidate1"));
		// A status matching none of the listed values leaves every date field editable.
		String bidStatus = (String) param.get("bidstatus");
		if (BidStatusEnum.BEENEXAMINED.getVal().equals(bidStatus)
				|| BidStatusEnum.BIDDING.getVal().equals(bidStatus)
				|| BidStatusEnum.EVALUATING.getVal().equals(bidStatus)) {
			// The delivery date stays editable in both branches; a confirmed bill also locks the
			// result date.
			this.getView().setEnable(Boolean.FALSE, new String[] {"enrolldate", "opendate" });
		} else if (BidStatusEnum.CONFIRMED.getVal().equals(bidStatus)) {
			this.getView().setEnable(Boolean.FALSE, new String[] {"enrolldate", "opendate", "resultdate" });
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		// 操作不成功，则不处理
		if (!event.getOperationResult().isSuccess()) {
			return;
		}
		// 验证日期
		if (this.validateDate()) {
			// Assumes the event source is an AbstractOperate; another source type would throw
			// ClassCastException.
			String operateKey = ((AbstractOperate) event.getSource()).getOperateKey();
			if ("confirm".equals(operateKey)) {
				confirmAlert();
			}
		}
	}
	
	/**
	 * 变更确认
	 */
	private void confirmAlert() {
		IFormView view = getView();
		DynamicObject bidBill = getBidBill();
		if (null == bidBill) {
			view.showMessage(ResManager.loadKDString("未找到竞价单。", "SouBidAlertDatePlugin_0", "scm-sou-formplugin", new Object[0]));
			return;
		}
		IDataModel model = this.getModel();
		Object enrollDate = model.getValue("enrolldate");
		Object openDate = model.getValue("opendate");
		Object resultDate = model.getValue("resultdate");
       Object deliDate1 = model.getValue("delidate1");
		// The four model values are copied to the bill unchanged; validateDate has already
		// required the first three to be non-null.
		bidBill.set("enrolldate", enrollDate);
		bidBill.set("opendate", openDate);
		bidBill.set("resultdate", resultDate);
		bidBill.set("delidate1", deliDate1);
		// With the bill in DEADLINE and a new enroll date of tomorrow, it goes back to ENROLMENT.
		// With the bill in ENROLMENT and an enroll date already past, it becomes DEADLINE; that
		// can only be an unchanged old date. An enroll date equal to now, or any other status,
		// leaves the status as it is.
		if (null != enrollDate
				&& TimeServiceHelper.now().before((Date) enrollDate)
				&& BidStatusEnum.DEADLINE.getVal().equals(bidBill.getString("bidstatus"))) {
			bidBill.set("bidstatus", BidStatusEnum.ENROLMENT.getVal());
		} else if (null != enrollDate
				&& TimeServiceHelper.now().after((Date) enrollDate)
				&& BidStatusEnum.ENROLMENT.getVal().equals(bidBill.getString("bidstatus"))) {
			bidBill.set("bidstatus", BidStatusEnum.DEADLINE.getVal());
		}
		// Notices are only updated, and the dialog only closed, when the save returns at least one
		// object; otherwise the dialog stays open with no message.
		Object[] objs = SaveServiceHelper.save(new DynamicObject[] { bidBill });
		if (objs.length > 0) {
			updateNoticeDate((Long) bidBill.getPkValue());
			view.showMessage(ResManager.loadKDString("变更时间成功。", "SouAlertDatePlugin_1", "scm-sou-formplugin", new Object[0]));
			view.close();
		}
	}
	
	/**
	 * 更新通知单的截止时间，依据报名截止时间
	 */
	private void updateNoticeDate(Long bidBillId) {
		// Looks up bills created downstream from this bid bill, grouped by entity key; only the
		// sou_notice group is used.
		Map<String, HashSet<Long>> targetDataMap = BFTrackerServiceHelper.findTargetBills("sou_bidbill",
				new Long[] { bidBillId });
		Set<Long> noticeSet = targetDataMap.get("sou_notice");
		// With no linked notices, nothing is loaded or saved.
		if (null != noticeSet) {
			Object enrollDate = this.getModel().getValue("enrolldate");
			// 截标时间
			String selectProperties = "id,duedate";
			QFilter filter = new QFilter("id", "in", noticeSet);
			DynamicObject[] noticeObjs = BusinessDataServiceHelper.load("sou_notice", selectProperties,
					new QFilter[] { filter });
			for (int i = 0; i < noticeObjs.length; i++) {
				DynamicObject noticeObj = noticeObjs[i];
				// Each notice's due date becomes the enroll date now in the model, which is the
				// value just saved on the bid bill.
				noticeObj.set("duedate", enrollDate);
			}
			SaveServiceHelper.save(noticeObjs);
		}
	}
	
	/**
	 * 获取竞价单
	 */
	private DynamicObject getBidBill() {
		FormShowParameter parameter = this.getView().getFormShowParameter();
		Map<String, Object> params = parameter.getCustomParams();
		Object bidBillIdObj = params.get("billid");
		// A missing billid makes confirmAlert show its "bid bill not found" message instead of
		// saving.
		if (bidBillIdObj == null) {
			return null;
		}
		// Only these fields are loaded, which covers every field confirmAlert reads or writes.
		String selectFields = "id,billno,bizstatus,enrolldate,opendate,resultdate,delidate1,bidstatus";
		// 竞价单主表
		return BusinessDataServiceHelper.loadSingle(bidBillIdObj, "sou_bidbill", selectFields);
	}
	
	/**
	 * 验证日期
	 */
	public boolean validateDate() {

		Date now = TimeServiceHelper.now();
		Date enrolldate = (Date) this.getModel().getValue("enrolldate");
		Date opendate = (Date) this.getModel().getValue("opendate");
		Date resultdate = (Date) this.getModel().getValue("resultdate");

		/** 交货日期 **/
		Object delidate1 = this.getModel().getValue("delidate1");
		// The enroll, open and result dates are required; the delivery date is optional and
		// checked only when present.
		if (null != enrolldate && opendate != null && resultdate != null) {

			Date oldEnrollDate = (Date) this.getModel().getValue("oldenrolldate");
			Date oldOpenDate = (Date) this.getModel().getValue("oldopendate");
			Date oldResultDate = (Date) this.getModel().getValue("oldresultdate");

			Object oldDeliDate1 = this.getModel().getValue("olddelidate1");
			// 报名截止时间小于当前时间
			if (!enrolldate.equals(oldEnrollDate) && (enrolldate.compareTo(now) <= 0)) {
				this.getView().showTipNotification(ResManager.loadKDString("报名截止时间的变更后时间应大于当前时间，请重新选择。",
						"SouBidAlertDatePlugin_1", "scm-sou-formplugin", new Object[0]));
				return false;
			}
			// 竞价开始时间小于报名截止时间
			else if (opendate.compareTo(enrolldate) <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("预计竞价开始时间的变更后时间应大于报名截止时间，请重新选择。",
						"SouBidAlertDatePlugin_2", "scm-sou-formplugin", new Object[0]));
				return false;
			}
			// 竞价开始时间小于当前时间
			else if (!opendate.equals(oldOpenDate) && (opendate.compareTo(now) <= 0)) {
				this.getView().showTipNotification(ResManager.loadKDString("预计竞价开始时间的变更后时间应大于当前时间，请重新选择。",
						"SouBidAlertDatePlugin_3", "scm-sou-formplugin", new Object[0]));
				return false;
			}
			// 公布结果小于竞价开始时间
			else if (resultdate.compareTo(opendate) <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("预计公布结果的变更后时间应大于预计竞价开始时间，请重新选择。",
						"SouBidAlertDatePlugin_4", "scm-sou-formplugin", new Object[0]));
				return false;
			}
			// 公布结果小于当前时间
			else if (!resultdate.equals(oldResultDate) && (resultdate.compareTo(now) <= 0)) {
				this.getView().showTipNotification(ResManager.loadKDString("预计公布结果的变更后时间应大于当前时间，请重新选择。",
						"SouBidAlertDatePlugin_5", "scm-sou-formplugin", new Object[0]));
				return false;
			}
			// 交货日期小于公布结果时间
			else if (null != delidate1 && ((Date) delidate1).compareTo(resultdate) <= 0) {
				this.getView().showTipNotification(ResManager.loadKDString("交货的变更后时间应大于预计公布结果时间，请重新选择。",
						"SouBidAlertDatePlugin_6", "scm-sou-formplugin", new Object[0]));
				return false;
			}
			// 交货日期小于当前时间
			else if (null != delidate1 && (!delidate1.equals(oldDeliDate1) && ((Date) delidate1).compareTo(now) <= 0)) {
				this.getView().showTipNotification(ResManager.loadKDString("交货的变更后时间应大于当前时间，请重新选择。",
						"SouBidAlertDatePlugin_7", "scm-sou-formplugin", new Object[0]));
				return false;
			}
			return true;
		} else {
			// Reached when any of the three required dates is empty.
			this.getView().showTipNotification(ResManager.loadKDString("请填写变更后时间。", "SouBidAlertDatePlugin_8", "scm-sou-formplugin",
					new Object[0]));
			return false;

		}

	}

}
