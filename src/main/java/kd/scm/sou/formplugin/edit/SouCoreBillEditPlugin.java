package kd.scm.sou.formplugin.edit;

import kd.bos.bill.AbstractBillPlugIn;

/** The base of the sourcing module's bill form plug-ins. */
public class SouCoreBillEditPlugin extends AbstractBillPlugIn {
}
