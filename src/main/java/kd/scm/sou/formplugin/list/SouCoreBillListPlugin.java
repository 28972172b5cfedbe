package kd.scm.sou.formplugin.list;

import kd.bos.list.plugin.AbstractListPlugin;

/** The base of the sourcing module's bill list plug-ins. */
public class SouCoreBillListPlugin extends AbstractListPlugin {
}
