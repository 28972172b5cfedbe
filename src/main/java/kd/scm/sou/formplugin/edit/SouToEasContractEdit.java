/*
 * Starts purchase contract creation from a comparison or bid-confirmation bill when the tocontract
 * operation finishes. The service first checks the bill, then returns a map that opens the
 * pur_botp_list rule chooser, a Long flow instance id that starts a background job, or a String
 * shown as a message. When the chooser closes with a rule, the integration flow is started through
 * IscFlowService and a job is dispatched the same way. When the job form closes under
 * taskcloseback, the service gets its return data and the form is refreshed. The flow service code
 * and entry name are chosen by the bill's entity name.
 */
package kd.scm.sou.formplugin.edit;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.api.JobType;
import kd.bos.schedule.form.JobForm;
import kd.bos.schedule.form.JobFormInfo;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.scm.common.util.BillFormUtil;
import kd.scm.sou.service.ISouToEasService;
import kd.scm.sou.service.SouToEasServiceImp;

import org.apache.commons.lang.StringUtils;

/**
 * 到EAS合同工作流编辑界面操作--操作：到EAS合同。
 *
 */
public class SouToEasContractEdit extends AbstractBillPlugIn implements ClickListener {
    /**
     * Action id that links the rule chooser's close to closedCallBack.
     */
    private static final String ACTION_BOTPLIST = "botpList";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
    }

    @Override
    public void afterDoOperation(final AfterDoOperationEventArgs e) {
        String key = e.getOperateKey();
        // A new service is obtained on each operation through the overridable getToEasService.
        ISouToEasService service = getToEasService();

        switch (key) {
            case "tocontract":
                // The check result map goes both to toContractInfo and to the succed test below.
                Map<String, Object> resultMap = service.verifyEASBill(new DynamicObject[]{this
                        .getModel().getDataEntity()}, this.getModel().getDataEntityType().getName(),
                        getBillEntryName(), "contract",
                        ResManager.loadKDString("采购合同", "SouToEasContractEdit_1",
                                "scm-sou-formplugin", new Object[0]));
                List<Object> array = new ArrayList<>();
                array.add(this.getModel().getDataEntity().getPkValue());
                Object result = service.toContractInfo(flowServiceCode(), resultMap, new Object[]{array});
                // The result type chooses the path: Map opens the rule chooser, Long dispatches a
                // job for that flow instance, String is shown as a message.
                if (result instanceof Map) {
                    final FormShowParameter formParam = BillFormUtil
                            .assembleShowDynamicFormParam("pur_botp_list", (Map) result,
                                    new CloseCallBack(this, ACTION_BOTPLIST), ShowType.Modal);
                    this.getView().showForm(formParam);
                } else if (result instanceof Long) {
                    this.dispatch((Long) result);
                    this.getView().updateView();
                } else if (result instanceof String) {
                    this.getView().showMessage("", (String) result, MessageTypes.Default);
                }

                // This runs after any of the paths above, so the check's title and message can
                // show alongside the chooser or job; succed is compared as the string "false".
                if ("false".equals(resultMap.get("succed"))) {
                    this.getView().showMessage(resultMap.get("title").toString(),
							resultMap.get("message").toString(), MessageTypes.Default);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Protected so a subclass can supply another service.
	 */
	protected ISouToEasService getToEasService() {
		return new SouToEasServiceImp();
	}

	@Override
	public void closedCallBack(final ClosedCallBackEvent e) {
		// For taskcloseback the form refreshes first and the service's text shows only if it is
		// not blank; the switch below then goes to default.
		if (StringUtils.equals(e.getActionId(), "taskcloseback")) {
			String result = this.getToEasService().taskCallBack(e.getReturnData());
			this.getView().invokeOperation("refresh");
			if (StringUtils.isNotBlank(result)) {
				this.getView().showMessage(result);
			}
		}
		switch (e.getActionId()) {
			case ACTION_BOTPLIST:
				final Object returnData = e.getReturnData();
				// A null return means the chooser closed without a choice.
				if (returnData == null) {
					return;
				}

				@SuppressWarnings("unchecked")
				Map<String, Object> result = (Map) returnData;
				Object ruleNumber = result.get("rule");
				// 未选择规则时不处理
				if (ruleNumber == null) {
					return;
				}
				// This chooser is only opened for contracts. The flow is started with inputs
				// [bill pk, rule number]. Any exception is shown as an error notification instead
				// of being rethrown.
				try {
					// The flow inputs are the bill pk followed by the chosen rule number.
					List<Object> inputs = new ArrayList<>(1);
					inputs.add(this.getModel().getDataEntity().getPkValue());
					// 加入规则选择
					inputs.add(ruleNumber);
					// call IscFlowService
					Long instanceId = (Long) DispatchServiceHelper.invokeBizService("isc", "iscb", "IscFlowService",
							"start", new Object[]{this.flowServiceCode(), inputs});
					// dispatch a job to check whether the flow is finished
					this.dispatch(instanceId);
					this.getView().updateView();
				} catch (Exception ex) {
					// Only the exception message is shown to the user.
					this.getView().showErrorNotification(ex.getMessage());
				}
			default:
				break;
		}
	}

	private void dispatch(Long instanceId) {
		// Builds a realtime job that runs SouTask with the flow instance id and a time of 20; its
		// click class is SouTaskClick and it can go to the background.
		JobInfo jobInfo = new JobInfo();

		// The job runs under the service app id of this form.
		String routeAppId = this.getView().getFormShowParameter().getServiceAppId();
		jobInfo.setAppId(routeAppId);
		jobInfo.setJobType(JobType.REALTIME);
		// The job name shows the bill's billno.
		jobInfo.setName(MessageFormat.format(
				ResManager.loadKDString("执行比价单:“{0}”生成合同。", "SouToEasContractEdit_0", "scm-sou-formplugin",
						new Object[0]),
				this.getModel().getValue("billno")));
		jobInfo.setId(UUID.randomUUID().toString());
		jobInfo.setTaskClassname("kd.scm.sou.formplugin.task.SouTask");
		Map<String, Object> params = new HashMap<>();
		params.put("time", 20);
		// 参数放入流程实例ID
		params.put("instanceId", instanceId);
		jobInfo.setParams(params);

		// Closing the job form calls closedCallBack with taskcloseback.
		CloseCallBack closeCallBack = new CloseCallBack(this, "taskcloseback");
		JobFormInfo clientJobInfo = new JobFormInfo(jobInfo);
		clientJobInfo.setClickClassName("kd.scm.sou.formplugin.task.SouTaskClick");
		clientJobInfo.setCloseCallBack(closeCallBack);
		clientJobInfo.setCanBackground(true);
		JobForm.dispatch(clientJobInfo, this.getView());
	}

	/**
	 * 根据单据类型获取流程服务编码
	 */
	private String flowServiceCode() {
		// Any other entity name gives an empty flow code.
		String name = this.getModel().getDataEntityType().getName();
		switch (name) {
			case "sou_compare":
				return "KD_SRM_SOU_COMPARE_CONTACT_ADD";
			case "sou_bidbillcfm":
				return "KD_SRM_SOU_BIDBILLCFM_CONTACT_ADD";
			default:
				return "";
		}
	}

	protected String getBillEntryName() {
		String name = this.getModel().getDataEntityType().getName();
		// The entry name matches each bill type's entry collection and is empty for other types.
		switch (name) {
			case "sou_compare":
				return "materialentry";
			case "sou_bidbillcfm":
				return "entryentity";
			default:
				return "";
		}
	}
}
