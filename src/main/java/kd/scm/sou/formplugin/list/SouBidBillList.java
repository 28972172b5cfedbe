/*
 * Handles the toolbar actions of the bid bill list. Before an operation runs it checks the entry
 * into the bid hall. After a successful operation it dispatches by operation key to qualification
 * review, deposit collection, the bid hall, downstream tracking or conversion to purchase order.
 * Most actions work on one selected row loaded by getSelectData and stop with a tip when the
 * bill's state does not allow the action. Conversion to order takes two steps: toOrder opens a
 * rule chooser with a close callback, then closedCallBack pushes orders with the chosen rule.
 */
package kd.scm.sou.formplugin.list;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.botp.BFTrackerServiceHelper;
import kd.bos.util.StringUtils;
import kd.scm.common.ORMUtil;
import kd.scm.common.enums.BidStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.enums.SupBidStatusEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.CommonUtil;
import kd.scm.common.util.DynamicObjectUtil;
import kd.scm.sou.common.SouBidBillUtil;
import kd.scm.sou.common.SouPermUtil;

import net.sf.json.JSONArray;

/**
 * @Description 竞价单列表
 * 
 */
public class SouBidBillList extends SouCoreBillListPlugin {

	/** 转换规则选择界面的回调标识 */
	private static final String ACTION_BOTPLIST = "botpList";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {
		// The alert-date item is cancelled when getSelectData returns null, which happens when the
		// selection is not exactly one row (a message has already been shown) or when the bill did
		// not load.
		if ("bidalertdate".equals(evt.getOperationKey())) {// 招标预警
			DynamicObject bidBill = getSelectData();
			if (null == bidBill) {
				evt.setCancel(true);
			}
		}
	}

	/**
	 * @Description:我的追踪
	 */
	private void trackDown() {
		// Works from the primary keys selected in the list; an empty selection stops here with a
		// tip.
		BillList list = this.getView().getControl("billlistap");
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		if (pks == null || pks.length <= 0) {
			getView().showTipNotification(ResManager.loadKDString("请选择要执行的数据。", "SouBidBillList_21", "scm-sou-formplugin", new Object[0]));
			return;
		}
		DynamicObjectCollection selectDatas = QueryServiceHelper.query("sou_bidbill", "id", new QFilter[] { new QFilter("id", "in", pks) });
		// Permission is checked for every selected bill: a downstream bill type the user may not
		// view for a bill is left out for that bill.
		List<String> errMsgList = new ArrayList<>();
		// Maps each bill id to the downstream entity keys the user may not view for that bill's
		// organisation; for example, bill 10 lacking notice rights gives {10: [sou_notice]}.
		Map<Long, List<String>> noPermBill = new HashMap<>();
		for (DynamicObject bill : selectDatas) {
			for (String target : new String[] {"sou_bidbillcfm", "sou_notice"}) {
				if (!SouPermUtil.hasSouBillViewRightForOrg(bill.getLong("id"), "sou_bidbill", target)) {
					noPermBill.computeIfAbsent(bill.getLong("id"), key -> new ArrayList<>()).add(target);
				}
			}
		}
		// Adds one message per downstream type when any bill lacks it, so two bills that both lack
		// confirmation rights still give a single message.
		if (noPermBill.values().stream().anyMatch(targets -> targets.contains("sou_bidbillcfm"))) {
			errMsgList.add(ResManager.loadKDString("您没有[竞价定标]的[查询]操作的功能权限。", "SouBidBillList_23", "scm-sou-formplugin", new Object[0]));
		}
		if (noPermBill.values().stream().anyMatch(targets -> targets.contains("sou_notice"))) {
			errMsgList.add(ResManager.loadKDString("没有“公告管理”的“查询”权限。", "SouBidBillList_22", "scm-sou-formplugin", new Object[0]));
		}
        // Reads the status again, and only audited bills go on to tracking.
        DynamicObjectCollection query = QueryServiceHelper.query("sou_bidbill", "id,billstatus", new QFilter[]{
                new QFilter("id", "in", pks)
        });
        //筛选所有的已审核的单据
        List<Long> ids = new ArrayList<>(1024);
        query.forEach(info->{
            if (info != null && BillStatusEnum.AUDIT.getVal().equals(info.getString("billstatus"))) {
                ids.add(info.getLong("id"));
            }
        });
        // When no selected bill is audited the user sees only this error, and the permission
        // messages built above are not shown.
        if (ids.size() == 0) {
            getView().showErrorNotification(ResManager.loadKDString("当前竞价项目不是审核状态，无下游环节。", "SouBidBillEditPlugin_22",
                    "scm-sou-formplugin", new Object[0]));
            return;
        }
        // From here only the audited ids are tracked, so selected bills in any other status are
        // left out without a message.
        pks = ids.toArray();
		String errMsg = String.join("，", errMsgList);
		Map<String, HashSet<Long>> result = new HashMap<>();
		for (Object pk : pks) {
			// 去掉没有查询权限的下游单据
			getTrackDownBill(new Object[] {pk}).forEach((target, targetPks) -> {
				if (!noPermBill.getOrDefault(pk, Collections.emptyList()).contains(target)) {
					result.computeIfAbsent(target, key -> new HashSet<>()).addAll(targetPks);
				}
			});
		}
		// getTrackDownBill always adds sou_bidbillcfm, so result is empty only when that type was
		// removed for lack of permission on every bill.
		if (!noPermBill.isEmpty() && result.isEmpty()) {
		    //无任何权限
			getView().showErrorNotification(errMsg);
			return;
		}
		// The tracker page in a new main tab receives the merged map under "param", and receives
		// "permMsg" only when some permission was missing.
		Map<String, Object> customParams = new HashMap<>();
		customParams.put("param", result);
		if (!errMsgList.isEmpty()) {
			customParams.put("permMsg", errMsg);
		}
		FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("sou_lookuptracker", customParams, null, ShowType.MainNewTabPage);
		this.getView().showForm(formParam);
	}

	/**
	 * Puts the given bill ids themselves under sou_bidbillcfm, casting each to Long, so callers
	 * must pass Long keys. It then asks the BOTP tracker for targets of sou_bidbill and copies
	 * only the sou_notice entry when one exists; any other target types returned are dropped.
	 */
	private Map<String, HashSet<Long>> getTrackDownBill(Object[] pks) {
		Map<String, HashSet<Long>> resultMap = new HashMap<>();
		HashSet<Long> cfmPkSet = new HashSet<>();
		for (Object pk : pks) {
			cfmPkSet.add((Long) pk);
		}
		resultMap.put("sou_bidbillcfm", cfmPkSet);
		//查询下游
		Map<String, HashSet<Long>> noticeResult = BFTrackerServiceHelper.findTargetBills("sou_bidbill", cfmPkSet.toArray(new Long[] {}));
		if (noticeResult != null && noticeResult.get("sou_notice") != null) {
			resultMap.put("sou_notice", noticeResult.get("sou_notice"));
		}
		return resultMap;
	}

	/**
	 * 打开处理的页面
	 * 
	 * @param pageKey
	 * @param pkValue
	 * @param actionId
	 */
	private void openDealPage(String pageKey, Object pkValue, String actionId) {
		// Passes the bill id to the modal page as bidBillId. With a non-null actionId, closing the
		// page reaches closedCallBack under that id, where "comfirmaction" refreshes the view;
		// without one, no close callback is registered.
		Map<String, Object> paramMap = new HashMap<String, Object>(1);
		paramMap.put("bidBillId", pkValue);
		if (actionId == null)
			this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, null, ShowType.Modal));
		else {
			this.getView().showForm(BillFormUtil.assembleShowDynamicFormParam(pageKey, paramMap, new CloseCallBack(this, actionId), ShowType.Modal));
		}
	}

	/**
	 * 供应商资审
	 */
	private void supQulify() {
		DynamicObject souBillObj = getSelectData();
		if (souBillObj == null)
			return;
		IFormView view = this.getView();
		// The checktype values are handled as follows: "3" stops as exempt, "2" requires the
		// bidding or evaluating status, and "1" requires the deadline status.
		String checkType = souBillObj.getString("checktype");
		if (checkType != null && "3".equals(checkType)) {// 资格免审
			view.showTipNotification(new LocaleString(ResManager.loadKDString("资格免审，无须审查。", "SouBidBillList_5", "scm-sou-formplugin", new Object[0])).toString());
			return;
		}
		String bidStatus = souBillObj.getString("bidstatus");
		if ("2".equals(checkType) && !BidStatusEnum.BIDDING.getVal().equals(bidStatus) && !BidStatusEnum.EVALUATING.getVal().equals(bidStatus)) {
			view.showTipNotification(new LocaleString(ResManager.loadKDString("资格后审只能在“竞价中”或“评标中”进行。", "SouBidBillList_6", "scm-sou-formplugin", new Object[0])).toString());
			return;
		}
		if ("1".equals(checkType) || "3".equals(checkType)) {
			// The list is refreshed and the bill reloaded so that the deadline check uses the
			// latest bid status instead of the one loaded above.
			this.getView().invokeOperation("refresh");
			// 重新获取最新的状态
			bidStatus = getSelectData().getString("bidstatus");
			if (!bidStatus.equals(BidStatusEnum.DEADLINE.getVal())) {
				view.showTipNotification(new LocaleString(ResManager.loadKDString("不是报名截止的竞价单不允许资审。", "SouBidBillList_8", "scm-sou-formplugin", new Object[0])).toString());
				return;
			}
		}
		DynamicObjectCollection col = souBillObj.getDynamicObjectCollection("supquoentry");
		// A bill with no supplier entries stops here before any counting.
		if (col.isEmpty()) {
			view.showTipNotification(new LocaleString(ResManager.loadKDString("无供应商报名，不允许资审。", "SouBidBillList_9", "scm-sou-formplugin", new Object[0])).toString());
			return;
		}

		DynamicObjectCollection dynamicObjectCollection = souBillObj.getDynamicObjectCollection("supquoentry");
		if (dynamicObjectCollection == null || dynamicObjectCollection.isEmpty())
			view.showTipNotification(new LocaleString(ResManager.loadKDString("供应商未报名，无法资审。", "SouBidBillList_10", "scm-sou-formplugin", new Object[0])).toString());
		else {// 当前有供应商报名才允许进行资审
			// Counts the supplier entries awaiting qualification; at least one is needed before
			// the qualify page opens with the "comfirmaction" callback.
			int count = 0;
			for (DynamicObject supplierEntry : dynamicObjectCollection) {
				String supentrystatus = supplierEntry.getString("supentrystatus");
				if (SupBidStatusEnum.BEEXAMINING.getVal().equals(supentrystatus)) {
					count++;
				}
			}
			if (count == 0) {// 供应商报名列表中没有待资审的供应商
				view.showTipNotification(ResManager.loadKDString("没有可资审的供应商，请检查参与供应商是否为待资审状态。", "SouBidBillList_24", "scm-sou-formplugin", new Object[0]));
				return;
			}
			openDealPage("sou_qualify", souBillObj.getPkValue(), "comfirmaction");
		}
	}

	/**
	 * 收保证金
	 */
	private void recDeposit() {
		DynamicObject souBillObj = getSelectData();
		if (souBillObj == null) {
			return;
		}
		IFormView view = this.getView();
		// The checks run in this order: suppliers have registered, the bid status is enrolment,
		// deadline or examined, the deposit is not zero, and at least one supplier has passed
		// qualification.
		DynamicObjectCollection col = souBillObj.getDynamicObjectCollection("supquoentry");
		if (col.isEmpty()) {
			view.showTipNotification(new LocaleString(ResManager.loadKDString("请在供应商报名以后再收保证金。", "SouBidBillList_11", "scm-sou-formplugin", new Object[0])).toString());
			return;
		}
		String bidStatus = souBillObj.getString("bidstatus");
		if (!bidStatus.equals(BidStatusEnum.ENROLMENT.getVal()) && !bidStatus.equals(BidStatusEnum.DEADLINE.getVal())
				&& !bidStatus.equals(BidStatusEnum.BEENEXAMINED.getVal())) {
			view.showTipNotification(new LocaleString(ResManager.loadKDString("不是报名中，报名截止和已资审的竞价单不允许收保证金。", "SouBidBillList_12", "scm-sou-formplugin", new Object[0])).toString());
			return;
		}
		BigDecimal cashDeposit = CommonUtil.getBigDecimalPro(souBillObj.get("cashdeposit"));
		// compareTo is used instead of equals, so a value such as 0.00 also counts as zero and is
		// rejected.
		if (cashDeposit.compareTo(BigDecimal.ZERO) == 0) {
			view.showTipNotification(new LocaleString(ResManager.loadKDString("保证金为零，无须收保证金。", "SouBidBillList_13", "scm-sou-formplugin", new Object[0])).toString());
			return;
		}
		int count = 0;
		for (DynamicObject dyna : col) {
			String supentrystatus = dyna.getString("supentrystatus");
			if (SupBidStatusEnum.BEENEXAMINED.getVal().equals(supentrystatus)) {
				count++;
			}
		}
		if (count == 0) {// 没有资审通过的供应商
			view.showTipNotification(new LocaleString(ResManager.loadKDString("供应商当前状态不是资审通过，无法收保证金。", "SouBidBillList_14", "scm-sou-formplugin", new Object[0])).toString());
			return;
		}
		// The deposit page opens without a close callback, so closing it does not reach
		// closedCallBack.
		openDealPage("sou_rcvdeposit", souBillObj.getPkValue(), null);
	}

	/**
	 * 获取选中行的数据
	 * 
	 * @return
	 */
	protected DynamicObject getSelectData() {
		BillList list = this.getView().getControl("billlistap");
		Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
		// Zero or several selected rows show a message and return null, and every caller treats
		// null as a reason to stop.
		if (objects == null || objects.length != 1) {
			this.getView().showMessage(ResManager.loadKDString("有且只能选择一行分录操作。", "SouBidBillList_15", "scm-sou-formplugin", new Object[0]));
			return null;
		}

		// Loads the full bill through the array overload and returns null when nothing loads.
		DynamicObject[] objs = this.getSelectData(objects);
		return objs.length > 0 ? objs[0] : null;

	}

	/**
	 * 获取选中行的数据
	 * 
	 * @param ids
	 *            竞价单PKID
	 * @return
	 */
	protected DynamicObject[] getSelectData(Object[] ids) {
		List<Object> idList = new ArrayList<>();
		// With null ids it falls back to the rows currently selected in the list.
		if (ids != null) {
			Collections.addAll(idList, ids);
		} else {
			BillList list = this.getView().getControl("billlistap");
			Object[] objects = list.getSelectedRows().getPrimaryKeyValues();
			Collections.addAll(idList, objects);
		}

		// Loads all header fields and the material entry fields, plus the supplier entry id and
		// status that supQulify and recDeposit read.
		String selectFields = DynamicObjectUtil.getSelectfields("sou_bidbill", false);
		selectFields = DynamicObjectUtil.getEntrySelectfields(selectFields, "sou_bidbill", "materialentry", false);
		selectFields = selectFields +",supquoentry.id,supquoentry.supentrystatus";
		// The filter has the shape {"id": {"in": [ids]}} expected by ORMUtil.load.
		Map<String, Map<String, Object>> filterMap = new HashMap<>(2);
		Map<String, Object> idMap = new HashMap<>(1);
		idMap.put("in", idList);
		filterMap.put("id", idMap);
		return ORMUtil.load("sou_bidbill", selectFields, filterMap);
	}

	public void push1688(ItemClickEvent evt) {
	}

	/**
	 * 转采购订单
	 */
	protected void toOrder() {

		IFormView view = this.getView();
		BillList list = this.getView().getControl("billlistap");
		Object[] pks = list.getSelectedRows().getPrimaryKeyValues();
		// 选中的竞价单
		DynamicObject[] dynamicObjs = this.getSelectData(pks);
		if (null == dynamicObjs) {
			view.showMessage(ResManager.loadKDString("选中的单据不符合要求。", "SouBidBillList_16", "scm-sou-formplugin", new Object[0]));
			return;
		}
		// 获取转单规则。如果没有找到，则显示提示信息
		String orderRules = SouBidBillUtil.getBotpRule(dynamicObjs, "order");
		if (StringUtils.isEmpty(orderRules)) {
			view.showMessage(ResManager.loadKDString("很抱歉，没有查询到可用的转换规则。", "SouBidBillList_17", "scm-sou-formplugin", new Object[0]));
			return;
		}
		// 规则界面，用户进行选择
		List<Object> orderRuleList = JSONArray.fromObject(orderRules);
		// 打开规则选择列表界面
		if (!orderRuleList.isEmpty()) {
			// The keys are joined into one string so they can travel through the chooser page and
			// come back as its "pkstr" return value.
			openBotpListPage(CommonUtil.objs2str(pks), orderRuleList, "order");
		}
	}

	/**
	 * 打开botp选择界面
	 * 
	 * @param pkStr
	 * @param ruleList
	 * @param toBillType
	 */
	protected void openBotpListPage(String pkStr, List<Object> ruleList, String toBillType) {
		Map<String, Object> param = new HashMap<String, Object>();
		param.put("rules", ruleList);
		param.put("tobilltype", toBillType);
		param.put("pkstr", pkStr);
		// The ACTION_BOTPLIST callback routes the rule the user picks back to closedCallBack,
		// which performs the push.
		FormShowParameter formParam = BillFormUtil.assembleShowDynamicFormParam("pur_botp_list", param, new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
		this.getView().showForm(formParam);
	}

	/**
	 * 回调
	 * 
	 * @param closedCallBackEvent
	 */
	@Override
	public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
		String actionId = closedCallBackEvent.getActionId();
		switch (actionId) {
		case ACTION_BOTPLIST:// 选择转换规则后下推
			// The chooser returns a map holding "rule" and "pkstr". No data or no rule means the
			// user cancelled, so nothing is pushed.
			Object botpListCondition = closedCallBackEvent.getReturnData();
			if (botpListCondition == null) {
				break;
			}
			Map<String, Object> result = (Map<String, Object>) botpListCondition;
			Object ruleNumber = result.get("rule");
			if (ruleNumber == null) {
				break;
			}
			// Splits the string on commas back into the ids that toOrder sent out.
			Object[] pks = CommonUtil.str2objs(String.valueOf(result.get("pkstr")), ",");
			pushOrder(pks, String.valueOf(ruleNumber));
			break;
		case "comfirmaction":// 确认按钮
			this.getView().updateView();
			break;
		default:
			break;
		}

		// Runs after every callback, including cancelled choices and action ids with no case such
		// as "bidAlertDate".
		this.getView().invokeOperation("refresh");
	}

	/**
	 * 下推采购订单
	 * 
	 * @param pks
	 * @param botpNumber
	 */
	private void pushOrder(Object[] pks, String botpNumber) {
		// 选中的竞价单
		DynamicObject[] objs = this.getSelectData(pks);
		// The bills are reloaded by id before pushing, so the conversion uses their current data
		// rather than the data seen when the chooser opened.
		IFormView view = this.getView();
		SouBidBillUtil.toOrder(objs, botpNumber, view);
	}

	/**
	 * 前端操作
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only the bid hall operation is checked. It needs one selected row and an audited
		// billstatus read fresh from the database; otherwise the operation is cancelled.
		String operate = ((AbstractOperate) args.getSource()).getOperateKey();
		if ("bidhall".equals(operate)) {
			DynamicObject bidBill = getSelectData();
			if (bidBill != null) {
				//根据单据状态进行判断
				DynamicObject query = QueryServiceHelper.queryOne("sou_bidbill", "id,billstatus", new QFilter[]{
						new QFilter("id", "=", bidBill.getLong("id"))
				});
				// If the bill cannot be read here, the operation is not cancelled.
				if (query != null) {
					if(!BillStatusEnum.AUDIT.getVal().equals(query.getString("billstatus"))) {
						getView().showErrorNotification(ResManager.loadKDString("审核状态的竞价发布单才能进入竞价大厅。", "SouBidBillEditPlugin_23",
								"scm-sou-formplugin", new Object[0]));
						args.setCancel(true);
					}
				}
			} else {
				args.setCancel(true);
			}
		}
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs afterDoOperationEventArgs) {
		super.afterDoOperation(afterDoOperationEventArgs);

		// Stops only when a result exists and failed; a null result still goes on to dispatch.
		if (null != afterDoOperationEventArgs.getOperationResult() && !afterDoOperationEventArgs.getOperationResult().isSuccess()) {
			return;
		}
		String operateKey = afterDoOperationEventArgs.getOperateKey();
		switch (operateKey) {
		case "bidalertdate":
			DynamicObject bidBill = getSelectData();
			if (null == bidBill) {
				return;
			}
			SouBidBillUtil.bidAlertDate(getView(), bidBill, new CloseCallBack(this, "bidAlertDate"));
			break;
		case "supaudit":// 供应商资审
			this.supQulify();
			break;
		case "bidcash":// 收保证金
			this.recDeposit();
			break;
		case "bidhall":// 进入竞价大厅
			// Reads the selection again, which beforeDoOperation has already limited to one
			// audited bill.
			SouBidBillUtil.openBidHall("sou_bidbill",this.getView(), getSelectData(), null);
			break;
		case "mytrackdown":
			this.trackDown();
			break;
		case "toorder":// 转采购订单
			this.toOrder();
			break;
		default:
			break;
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		// Bid statuses are updated after each data bind; the call takes no arguments, so it does
		// not depend on the selection.
		SouBidBillUtil.updateBidStatus();

	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// Sets only the ordering, newest id first; no filter conditions are added here.
		e.setOrderBy("id desc");//按 id 倒序排列
	}
}
