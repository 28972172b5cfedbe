package kd.sdk.scm.sou.extpoint;

/** Extension point SCM_SOU_COMPARE_PUSHNOTICE: may the inquiry's notice be pushed. */
public interface ISouComparePushNoticeVerify {
    /** A message when the notice of the inquiry with this bill no cannot be pushed, else "". */
    String validatePushNotice(String inquiryBillNo);
}
