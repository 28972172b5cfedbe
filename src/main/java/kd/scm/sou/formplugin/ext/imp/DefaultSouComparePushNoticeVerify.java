package kd.scm.sou.formplugin.ext.imp;

import kd.sdk.scm.sou.extpoint.ISouComparePushNoticeVerify;

public class DefaultSouComparePushNoticeVerify implements ISouComparePushNoticeVerify {
    @Override
    public String validatePushNotice(String inquiryBillNo) {
        return ""; // TODO [compare]
    }
}
