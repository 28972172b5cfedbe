/*
 * Drives the per-line-item bid hall: it turns a bid bill's quote entries into a grid of current
 * line items with their latest prices, a history grid of every supplier quote, and a
 * price-over-time line chart for the one grid row the user selects. initCurrQuoInfo sorts the
 * quotes and lets wrapNeweastPrice build a sorted set of second-precision timestamps plus a
 * timestamp-to-row-price map, which feed both the grid and the chart. The "hashCache" page-cache
 * flag decides whether the grid is rebuilt or only has its latest prices updated. Changing the
 * selection in currquoentity calls refresh, which reloads through the inherited needFresh and
 * bindData.
 */
package kd.scm.sou.formplugin;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TreeSet;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.chart.Axis;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.chart.Position;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.SelectRowsEvent;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.scm.common.enums.TaxTypeEnum;
import kd.scm.common.util.BillFormUtil;
import kd.scm.common.util.DateUtil;
import kd.scm.common.util.SouBidHallUtil;
import kd.scm.sou.common.SouBidBillUtil;

/**
 * 竞价大厅界面插件（按行项目）
 */
public class SouBidHallByEntryPlugin extends AbstractSouBidHall implements SelectRowsEventListener {

    /** 初始化物料行数 **/
    private static final int INIT_LINE_COUNT = 1;

    /** 物料行ID **/
    private static final String MATERIAL_ROW_ID = "materialrowid";

    /** 页面字段 **/
    private static final String QUOTE_MATERIAL = "quotematerial";

    /** 图标标记 **/
    private static String[] SYMBLE = {
        "circle", "rect", "roundRect", "diamond"
    };

    /**
     * Listening to currquoentity selection is what lets the chart follow the selected line item,
     * through selectRowsChange.
     */
    @Override
    public void registerListener(EventObject eventObject) {
        super.registerListener(eventObject);

        EntryGrid eg = this.getControl("currquoentity");
        eg.addSelectRowsListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // Once this flag is set, initCurrQuoEntity stops deleting and recreating currquoentity
        // rows and only updates their latest price, so the user's row selection survives
        // refreshes.
        this.getPageCache().put("hashCache", "1");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs e) {
        super.afterDoOperation(e);

        // An operation with no result or a failed result opens nothing.
        if ((e.getOperationResult() != null) && e.getOperationResult().isSuccess()) {
            String opKey = e.getOperateKey();
            // The sign-in info form gets the same bidBillId that this hall was opened with through
            // its custom parameters.
            if ("getsigninfo".equals(opKey)) {
                FormShowParameter parameter = this.getView().getFormShowParameter();
                Map<String, Object> param = parameter.getCustomParams();
                Object bidBillId = param.get("bidBillId");
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("sou_bidsign_info");
                showParameter.setCustomParam("bidBillId", bidBillId);
                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                this.getView().showForm(showParameter);
            }
        }
    }

    @Override
    protected void initCurrQuoInfo(DynamicObject souBidBill) {
        // 初始化物料信息
        DynamicObjectCollection materialCols = souBidBill.getDynamicObjectCollection("materialentry");

        // 按时间排序
        DynamicObjectCollection quoteCols = souBidBill.getDynamicObjectCollection("quoentry");
        // Sorting first matters: wrapNeweastPrice keeps the first amount it meets for each line
        // item as that item's latest price.
        SouBidHallUtil.sortByQuoteDate(quoteCols, -1);

        // treeSet collects the chart's x-axis timestamps, and dataResultMap maps each timestamp to
        // the amount quoted for each material row at that second.
        TreeSet<String> treeSet = new TreeSet<String>();
        Map<String, Map<String, BigDecimal>> dataResultMap = new HashMap<String, Map<String, BigDecimal>>();
        // 封装最新报价
        Map<String, BigDecimal> neweastPriceMap = this.wrapNeweastPrice(quoteCols, treeSet, dataResultMap);

        this.initCurrQuoEntity(souBidBill, neweastPriceMap);
        this.initEntryChartData(materialCols, treeSet, dataResultMap, souBidBill);
    }

    /**
     * A caller that already holds the bill passes it in; otherwise needFresh(force) supplies one,
     * and a null result leaves the form untouched.
     */
    @Override
    protected void refresh(DynamicObject souBidBill, boolean force) {
        if (souBidBill == null) {
            souBidBill = this.needFresh(force);
        }
        if (Objects.nonNull(souBidBill)) {
            bindData(souBidBill);
        }
    }

    /**
     * Returns material row id to latest amount and fills the two collections passed in. For
     * example, quotes of 95 and then 100 on row "7", in collection order, give a latest price of
     * 95, while the chart gets both points.
     */
    private Map<String, BigDecimal> wrapNeweastPrice(DynamicObjectCollection quoteCols, TreeSet<String> treeSet,
        Map<String, Map<String, BigDecimal>> dataResultMap) {
        Map<String, BigDecimal> newEastPriceMap = new HashMap<String, BigDecimal>();
        // 报价遍历, 封装最新报价
        BigDecimal quoteamount = null;
        int size = quoteCols.size();
        for (int i = 0; i < size; i++) {
            DynamicObject dynamicObject = quoteCols.get(i);
            Date quoteDate = dynamicObject.getDate("quotedate");
            String rowKey = dynamicObject.getString(MATERIAL_ROW_ID);
            // The fixed-width "yyyy-MM-dd HH:mm:ss" text sorts alphabetically in time order, so
            // the TreeSet puts the x-axis in chronological order. A quote whose date gives a blank
            // string is left out of the chart and of the latest prices.
            String key = DateUtil.date2str(quoteDate, "yyyy-MM-dd HH:mm:ss");
            if (StringUtils.isBlank(key)) {
                continue;
            }

            // Quotes in the same second share one key. A later quote for the same row in that
            // second overwrites the earlier one in valueMap.
            treeSet.add(key);
            Map<String, BigDecimal> valueMap = dataResultMap.get(key);
            if (valueMap == null) {
                valueMap = new HashMap<String, BigDecimal>();
                dataResultMap.put(key, valueMap);
            }

            // The amount is read from the parent bill's settings. With quotemode "2", the unit
            // price is used: the ex-tax price for the TAXSEXPRICE_EXTAX tax type, otherwise the
            // tax-inclusive price. Any other mode, or a quote with no parent, uses quoteamount.
            DynamicObject parent = (DynamicObject)dynamicObject.getParent();
            if (parent != null) {
                String taxtype = parent.getString("taxtype");
                String quotemode = parent.getString("quotemode");

                if ("2".equals(quotemode)) {
                    if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype)) {
                        quoteamount = dynamicObject.getBigDecimal("quoteprice");
                    } else {
                        quoteamount = dynamicObject.getBigDecimal("quotetaxprice");
                    }
                } else {
                    quoteamount = dynamicObject.getBigDecimal("quoteamount");
                }
            } else {
                quoteamount = dynamicObject.getBigDecimal("quoteamount");
            }
            valueMap.put(rowKey, quoteamount);

            // A row keeps the first amount it meets, which with the sort above is the quote
            // nearest the front of the collection.
            if (newEastPriceMap.get(rowKey) == null) {
                newEastPriceMap.put(rowKey, quoteamount);
            }
        }
        return newEastPriceMap;
    }
    /**
     * Rows are matched by materialrowid, so the update path depends on the grid having been built
     * by insertCurrQuoInfo.
     */
    protected void initCurrQuoEntity(DynamicObject souBidBill, Map<String, BigDecimal> neweastPriceMap) {
        // 已初始化则只更新最新报价，否则新建当次报价信息
        if (this.hasCache()) {
            this.updateCurrQuoEntity(neweastPriceMap);
        } else {
            this.insertCurrQuoInfo(souBidBill, neweastPriceMap);
        }
    }

    /**
     * Builds one grid row per material entry, in the same order. initEntryChartData depends on
     * this when it maps a selected grid index back to materialCols.
     */
    private void insertCurrQuoInfo(DynamicObject souBidBill, Map<String, BigDecimal> neweastPriceMap) {
        // 初始化物料信息
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        TableValueSetter ts = new TableValueSetter();
        // 清空当次报价信息部分
        model.deleteEntryData("currquoentity");

        // The rows are first put in a TableValueSetter by index and then created in one
        // batchCreateNewEntryRow call.
        DynamicObjectCollection materialCols = souBidBill.getDynamicObjectCollection("materialentry");
        DynamicObject curr = souBidBill.getDynamicObject("curr");
        String taxType = souBidBill.getString("taxtype");
        for (int i = 0; i < materialCols.size(); i++) {
            DynamicObject row = materialCols.get(i);

            DynamicObject material = row.getDynamicObject("material");
            ts.set("currmaterial", material, i);

            String materialnametext = row.getString("materialnametext");
            // When the entry has no name text, the material's localized name is used, so the
            // material must be present in that case.
            if (StringUtils.isBlank(materialnametext)) {
                ts.set("currmaterialnametext", material.getLocaleString("name").getLocaleValue(), i);
            } else {
                ts.set("currmaterialnametext", materialnametext, i);
            }
            ts.set("currmaterial_id", row.getLong("material_id"), i);
            ts.set("currcurrency", curr, i);
            ts.set("currprice", row.getBigDecimal("price"), i);
            ts.set("currtaxprice", row.getBigDecimal("taxprice"), i);
            ts.set("currislarge", row.getBoolean("islarge"), i);
            ts.set(MATERIAL_ROW_ID, row.getPkValue(), i);
            // The price map is keyed by the row primary key as a string, which is the same text
            // wrapNeweastPrice reads from materialrowid. A row nobody has quoted gets null.
            ts.set("currlatestprice", neweastPriceMap.get(String.valueOf(row.getPkValue())), i);
        }
        model.batchCreateNewEntryRow("currquoentity", ts);

        // The two tax-inclusive types show the tax price, and the ex-tax type shows the ex-tax
        // price. Any other tax type leaves both columns as they were.
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)
            || TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
            this.getView().setVisible(Boolean.FALSE, new String[] {"currprice"});
            this.getView().setVisible(Boolean.TRUE, new String[] {"currtaxprice"});
        } else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            this.getView().setVisible(Boolean.TRUE, new String[] {"currprice"});
            this.getView().setVisible(Boolean.FALSE, new String[] {"currtaxprice"});
        }
    }

    /**
     * The flag only has to be non-blank; its value is never read.
     */
    private boolean hasCache() {
        return StringUtils.isNotBlank(this.getPageCache().get("hashCache"));
    }
    /**
     * Rows with no matching quote are set to null, which clears any earlier latest price.
     */
    private void updateCurrQuoEntity(Map<String, BigDecimal> neweastPriceMap) {
        DynamicObjectCollection currquoentity =
            this.getModel().getDataEntity(true).getDynamicObjectCollection("currquoentity");
        if (currquoentity != null) {
            for (int i = 0; i < currquoentity.size(); i++) {
                this.getModel().setValue("currlatestprice",
                    neweastPriceMap.get(currquoentity.get(i).getString(MATERIAL_ROW_ID)), i);
            }
        }
    }

    /**
     * Without a PointLineChart control named entrychart, nothing is drawn. clearGraphic runs first
     * so that a refresh replaces the previous series instead of adding to it.
     */
    private void initEntryChartData(DynamicObjectCollection materialCols, TreeSet<String> treeSet,
        Map<String, Map<String, BigDecimal>> dataResultMap, DynamicObject souBidBill) {
        // 初始化图表
        Control chartControl = this.getControl("entrychart");
        if (!(chartControl instanceof PointLineChart)) {
            return;
        }
        PointLineChart lineChart = (PointLineChart)chartControl;
        lineChart.clearGraphic();

        Axis xAxis = lineChart.createXAxis(ResManager.loadKDString("", "SouBidHallPlugin_10", "scm-sou-formplugin"), AxisType.category);

        lineChart.getLegendXAlign();

        DynamicObject currency = souBidBill.getDynamicObject("curr");
        String currSign = currency.getString("sign");

        // The y-axis title carries the bill currency's sign, so the bill's curr must be set.
        lineChart.createYAxis(MessageFormat.format(
            ResManager.loadKDString("金额({0})", "SouBidHallPlugin_13", "scm-sou-formplugin"), currSign), AxisType.value);

        // The selection is read from the currquoentity grid, whose rows line up with materialCols
        // by index.
        EntryGrid grid = this.getView().getControl("currquoentity");
        int[] rows = grid.getSelectRows();

        lineChart.setMargin(Position.left, "30");
        lineChart.setMargin(Position.right, "50");

        if (rows.length > 0) {
            // A series is drawn only when exactly one row is selected. With two or more, the loop
            // stops at once and the chart shows its date categories with no line.
            for (int i = 0; i < rows.length; i++) {
                // 只展示一个物料
                if (rows.length > 1) {
                    break;
                }

                // A material entry with no material is skipped, and the chart is then shown
                // without a series.
                DynamicObject dynamicObject = materialCols.get(rows[i]);

                String rowId = String.valueOf(dynamicObject.getPkValue());
                DynamicObject material = dynamicObject.getDynamicObject("material");
                if (material == null) {
                    continue;
                }

                String materialName = dynamicObject.getString("materialnametext");
                LineSeries series;
                if (StringUtils.isBlank(materialName)) {
                    series = lineChart.createSeries(material.getString("name"));
                } else {
                    series = lineChart.createSeries(materialName);
                }

                series.setSmooth(true);
                // i is always 0 here, so the single series uses the first symbol.
                series.setPropValue("symbol", SYMBLE[i]);
                // Each timestamp gets one point. If this row has no quote at a time, the last
                // point is repeated. For example, row A quotes 100 at 10:00:00 and row B quotes at
                // 10:05:00, so A's line reads 100, 100.
                for (String dateSet : treeSet) {
                    Map<String, BigDecimal> valueMap = dataResultMap.get(dateSet);
                    if (valueMap == null) {
                        continue;
                    }

                    BigDecimal bigDecimal = valueMap.get(rowId);
                    List<Object> data = series.getData();
                    if (data != null && bigDecimal == null) {
                        series.addData((Number)data.get(data.size() - 1));
                        continue;
                    }
                    series.addData(bigDecimal);
                }
            }

            // The categories are set after the series are filled, so the x-axis labels match the
            // order of points taken from the same TreeSet.
            this.getView().setVisible(Boolean.TRUE, new String[] { "entrychart" });
            xAxis.setCategorys(treeSet.toArray(new String[] {}));
            lineChart.bindData(null);
        } else {
            this.getView().setVisible(Boolean.FALSE, new String[] { "entrychart" });
        }

    }

    /**
     * Rebuilds the history grid from every quote entry in the collection's current order, with one
     * row per quote.
     */
    @Override
    protected void setSupQuoInfo(DynamicObject souBidBill) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        TableValueSetter ts = new TableValueSetter();
        // 清空历史报价信息部分
        model.deleteEntryData("pastquoentity");

        DynamicObject curr = souBidBill.getDynamicObject("curr");
        DynamicObjectCollection quoteCols = souBidBill.getDynamicObjectCollection("quoentry");
        String taxtype = souBidBill.getString("taxtype");

        // Only the ex-tax type shows the ex-tax price in pastlatestprice. Every other tax type,
        // blank included, shows the tax price. Both raw prices are still copied to passtaxprice
        // and passprice.
        boolean showTaxPrice = true;
        if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxtype)) {
            showTaxPrice = false;
        }

        // Every quote needs a material and a supplier, because their primary keys are read without
        // null checks.
        for (int i = 0; i < quoteCols.size(); i++) {
            DynamicObject object = quoteCols.get(i);
            DynamicObject material = object.getDynamicObject("quotematerial");
            ts.set("pastmaterial", material.getPkValue(), i);

            String nameText = object.getString("quotematerialnametext");
            if (StringUtils.isBlank(nameText)) {
                ts.set("pastmaterialnametext", material.getLocaleString("name").getLocaleValue(), i);
            } else {
                ts.set("pastmaterialnametext", nameText, i);
            }
            ts.set("pastsupplier", object.getDynamicObject("quotesupplier").getPkValue(), i);
            ts.set("passcurrency_id", curr.getPkValue(), i);
            if (showTaxPrice) {
                ts.set("pastlatestprice", object.getBigDecimal("quotetaxprice"), i);
            } else {
                ts.set("pastlatestprice", object.getBigDecimal("quoteprice"), i);
            }

            ts.set("pastquotetime", object.get("quotedate"), i);
            ts.set("taxrateid_id", object.get("quotaxrateid_id"), i);
            ts.set("taxrate", object.get("quotaxrate"), i);

            ts.set("passtaxprice", object.get("quotetaxprice"), i);
            ts.set("passprice", object.get("quoteprice"), i);
        }
        model.batchCreateNewEntryRow("pastquoentity", ts);
    }

    /**
     * Fills the rule labels after the inherited rule info: delay settings, quote mode, remark and
     * tax type.
     */
    @Override
    protected void setBidRuleInfo(DynamicObject souBidBill) {
        super.setBidRuleInfo(souBidBill);

        IFormView view = this.getView();

        int lastTime = souBidBill.getInt("lasttime");
        int delayTime = souBidBill.getInt("delaytime");
        this.setDelayRuleInfo(lastTime, delayTime);

        Label quoteMode = view.getControl("quotemode");
        // Only quotemode "1" is labelled as by total amount. Any other value, including blank, is
        // labelled as by line item.
        if ("1".equals(souBidBill.getString("quotemode"))) {
            quoteMode.setText(ResManager.loadKDString("按总额", "SouBidHallPlugin_19", "scm-sou-formplugin"));
        } else {
            quoteMode.setText(ResManager.loadKDString("按行项目", "SouBidHallPlugin_18", "scm-sou-formplugin"));
        }
        Label addRemark = view.getControl("addremark");
        addRemark.setText(souBidBill.getString("addremark"));

        Label taxTypeLbl = view.getControl("taxtype");
        String taxType = souBidBill.getString("taxtype");
        // A tax type other than these three leaves the label text unchanged.
        if (TaxTypeEnum.TAXSEXPRICE_INTAX.getVal().equals(taxType)) {
            taxTypeLbl.setText(TaxTypeEnum.TAXSEXPRICE_INTAX.getName());
        } else if (TaxTypeEnum.TAXSEXPRICE_EXTAX.getVal().equals(taxType)) {
            taxTypeLbl.setText(TaxTypeEnum.TAXSEXPRICE_EXTAX.getName());
        } else if (TaxTypeEnum.TAXSINPRICE_INTAX.getVal().equals(taxType)) {
            taxTypeLbl.setText(TaxTypeEnum.TAXSINPRICE_INTAX.getName());
        }
    }

    /**
     * 查看全部报价
     */
    @Override
    protected void viewAllQuo() {
        IFormView view = this.getView();
        FormShowParameter parameter = view.getFormShowParameter();
        Map<String, Object> paramMap = parameter.getCustomParams();
        // The quote view opens modally with this form's own custom parameters, and closing it
        // calls back with the key "viewall".
        view.showForm(
            BillFormUtil.assembleShowDynamicFormParam("sou_quoteview", paramMap, new CloseCallBack(this, "viewall"), ShowType.Modal));
    }

    /**
     * The bill goes to SouBidBillUtil.confirmBidEntryQuote with the flag true; this plugin does
     * nothing else here.
     */
    @Override
    protected void updateSupplierInfo(DynamicObject souBidBill) {
        SouBidBillUtil.confirmBidEntryQuote(souBidBill, true);
    }

    @Override
    public void selectRowsChange(SelectRowsEvent evt) {
        EntryGrid entryGrid = (EntryGrid)evt.getSource();
        if (entryGrid != null) {
            // Only a selection change in currquoentity triggers a forced reload, which redraws the
            // chart for the newly selected line item.
            if (entryGrid.getEntryKey().equals("currquoentity")) {
                refresh(null, true);
            }
        }
    }
}
