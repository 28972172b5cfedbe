/*
 * Builds an HTML comparison of supplier quotes for one compare bill and writes it into the form's
 * rich text editor. afterCreateNewData takes billId and inquiryno from the show parameters and
 * caches them as strings. propertyChanged rebuilds the page from that cache when displaymode
 * changes. decorateContent drives each build: getTemplate picks the HTML for the display mode, and
 * the compare bill is queried by id. prevParseTemplate then queries the inquiry's audited quotes
 * and expands the template's supplier and turn columns, and combineInfo turns each compare row
 * into a placeholder-to-value map plus one sum map that fill cloned valuerow and sumrow rows in
 * the same jsoup document.
 */
package kd.scm.sou.formplugin.edit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.RichTextEditor;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.control.HtmlAp;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.scm.common.enums.BillEntryStatusEnum;
import kd.scm.common.enums.BillStatusEnum;
import kd.scm.common.util.MetaDataUtil;
import kd.scm.common.util.cal.CalculateUtils;
import kd.scm.common.util.cal.MultCurrencyCalImpl;
import kd.scm.pds.common.util.PdsNoticeTplUtil;

import org.apache.commons.lang.StringEscapeUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Placeholders are wrapped in braces: {sou_compare$field} for compare columns and, after
 * expansion, {<supplierId><field><turn>} for each supplier turn. The closing brace keeps one key
 * from matching inside a longer one, so turn 1's key is not found inside turn 12's.
 */
public class SouQuoteInfoDetailPlugin extends AbstractFormPlugin {
    private static final String LEFT_BRACE = "{";
    private static final String RIGHT_BRACE = "}";
    /**
     * Separates the entity key from the field name in a placeholder; every split escapes it
     * because $ is a regex metacharacter.
     */
    private static final String DOLLAR = "$";
    // A supplier turn's placeholder, supplier id first.
    private static final Pattern SUPPLIER_PLACEHOLDER = Pattern.compile("\\{\\d+[^}]*\\}");

    @Override
    public void afterCreateNewData(EventObject e) {
        FormShowParameter formShowParameter = getView().getFormShowParameter();
        Object billId = formShowParameter.getCustomParams().get("billId");
        String inquiryno = (String) formShowParameter.getCustomParams().get("inquiryno");
        // An empty string comes back when either id is missing or the current display mode has no
        // template, which leaves the editor blank.
        String content = decorateContent(billId, inquiryno);
        // The ids are cached as strings so a display-mode change can rebuild the content. billId
        // is parsed back as a long there; a missing one stays null.
        this.getPageCache().put("billId",billId == null ? null : billId.toString());
        this.getPageCache().put("inquiryno",inquiryno);
        RichTextEditor richText = getControl("richtexteditorap");
        richText.setText(content);
        this.getView().updateView();
    }

    /**
     * Only displaymode is handled. The template, the price column (tax-inclusive or not) and the
     * history figures all depend on it, so the whole page is rebuilt from the cached ids rather
     * than patched.
     */
    public void propertyChanged(PropertyChangedArgs e) {
        String fieldKey = e.getProperty().getName();
        if("displaymode".equals(fieldKey)){
            String billId = this.getPageCache().get("billId");
            String inquiryno = this.getPageCache().get("inquiryno");
            String content = decorateContent(billId == null ? null : Long.parseLong(billId), inquiryno);
            RichTextEditor richText = getControl("richtexteditorap");
            richText.setText(content);
            this.getView().updateView();
        }
    }

    /**
     * Returns the filled HTML. It returns the raw template when the template names no sou_compare
     * field or the compare bill has no rows, and an empty string when there is no template or
     * either id is missing. One jsoup document is rewritten in place by prevParseTemplate before
     * its rows are filled here.
     */
    private String decorateContent(Object billId,String inquiryNo){
        String template = getTemplate();
        if(StringUtils.isNotBlank(template)){
            Set<String> entityKeys = PdsNoticeTplUtil.getEntityKeySetByTpl(template);
            // With isFullText false, each entity key maps to the bare field names after $; for
            // example, {sou_compare$materialentry.qty} adds materialentry.qty under sou_compare.
            Map<String,Set<String>> entityPropertyMap = getEntityPropertyMap(template,entityKeys,false);
            if(billId==null ||inquiryNo==null){
                return "";
            }
            Set<String> comparePropertys = entityPropertyMap.get("sou_compare");
            // A key exists whenever any placeholder starts with sou_compare, even one with no
            // field after $, so null means the template has no compare placeholder at all.
            if(comparePropertys==null){
                return template;
            }
            //去重
            comparePropertys.add("inquiryno");
            // The price, currency and history calculations need these fields whatever the template
            // shows. The set is the one held in entityPropertyMap, so combineInfo also emits
            // {sou_compare$...} keys for them.
            comparePropertys.add("curr");
            comparePropertys.add("org");
            comparePropertys.add("materialentry.srcentryid");//inquryid
            comparePropertys.add("materialentry.material.id");
            comparePropertys.add("curr.priceprecision");
            comparePropertys.add("materialentry.hisminprice");
            comparePropertys.add("materialentry.dctrate");
            comparePropertys.add("materialentry.taxrate");
            comparePropertys.add("materialentry.material");
            comparePropertys.add("materialentry.exrate");
            comparePropertys.add("materialentry.entryquotation");
            // Each returned row is treated as one material entry of the bill, with entry fields
            // such as materialentry.srcentryid read directly from it.
            DynamicObjectCollection souCompareBill = QueryServiceHelper.query("sou_compare",StringUtils.join(comparePropertys.toArray(),","),new QFilter[]{new QFilter("id","=",billId)});
            if (souCompareBill == null || souCompareBill.isEmpty() ){
                return template;
            }
            //查询报价信息
            // inquryid key  supplierid map supplier key  turn 进行分组
            Map<String, String> inquryMap = new HashMap<>();
            // inquryMap maps a quote entry id to its source entry id. entryQuoteInfoMap maps a
            // source entry id, then a supplier id, to that supplier's kept quote rows, one per
            // turn; prevParseTemplate fills both.
            Map<String, Map<Long, List<DynamicObject>>> entryQuoteInfoMap = new HashMap<>();
            Document document = Jsoup.parse(template);
            //最低价维度
            HashMap<String, DynamicObject> lowestQuoteMap = new HashMap<>();
            // This call must run before combineInfo: it fills the three maps combineInfo reads and
            // rewrites the header and value row into per-supplier-turn cells. Its result maps a
            // value placeholder to the placeholder holding the precision used to round it.
            Map<String, String> valuePprecisionMap = prevParseTemplate(document, inquiryNo, entityPropertyMap, entryQuoteInfoMap, inquryMap,lowestQuoteMap,souCompareBill);
            List<Map<String, Object>> resultList = combineInfo(souCompareBill, entryQuoteInfoMap, inquryMap,entityPropertyMap,lowestQuoteMap);
            if (document != null) {
                // A single counter across all tables drives the striping, so filled rows counted
                // 0, 2, 4… get the grey background.
                int i=0;
                Elements table = document.select("table");
                for (Element element : table) {
                    Elements tr = element.select("tr");
                    Element forthRow = element.getElementById("valuerow");
                    if (tr != null && tr.size() > 0 && forthRow!=null) {
                        // Each clone is inserted directly after the template row, so the last map
                        // processed ends up on top. combineInfo lists compare rows from last to
                        // first, which restores query order: rows A, B, C arrive as C, B, A and
                        // display as A, B, C. The sum map is skipped here and goes into sumrow
                        // below.
                        for (Map<String, Object> map : resultList) {
                            if (map.containsKey("issummap")) {
                                continue;
                            }
                            Element clone = forthRow.clone();
                            if(i%2==0){
                                String style = clone.attr("style");
                                style+="background-color:#F5F5F5;";
                                clone.attr("style",style);
                            }
                            i++;
                            String rowHtml = clone.outerHtml();
                            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
                            // The placeholders of a supplier turn without a quote on this row
                            // (supplier id first) have no value in the map; they show blank.
                            String replace = SUPPLIER_PLACEHOLDER.matcher(rowHtml)
                                    .replaceAll(found -> map.containsKey(found.group()) ? Matcher.quoteReplacement(found.group()) : "");
                            // Only keys whose text occurs in the row are replaced. A key with a
                            // precision entry is rounded HALF_UP to the Integer held under that
                            // other key in the same map. For example, {100materialentry.price1} =
                            // 12.3456 with {100materialentry.quotecurr.priceprecision1} = 2 shows
                            // 12.35.
                            while (iterator.hasNext()) {
                                Map.Entry<String, Object> next = iterator.next();
                                if (replace.contains(next.getKey())) {
                                    String value = valuePprecisionMap.get(next.getKey());
                                    Object cellValue = next.getValue();
                                    if (StringUtils.isNotBlank(value)) {
                                        Object precisition = map.get(value);
                                        if (cellValue instanceof BigDecimal && precisition instanceof Integer) {
                                            cellValue = ((BigDecimal) cellValue).setScale((Integer) precisition, RoundingMode.HALF_UP);
                                        }
                                    }
                                    // Values are HTML-escaped because the row is spliced back in
                                    // as markup; a null map value becomes blank.
                                    replace = replace.replace(next.getKey(), next.getValue()==null?"":
                                            StringEscapeUtils.escapeHtml(String.valueOf(cellValue)));
                                }
                            }
                            forthRow.after(replace);
                        }
                        // The template row is removed only after every clone has been placed,
                        // since each clone is anchored on it.
                        forthRow.remove();
                    }
                    Element sumrow = element.getElementById("sumrow");
                    // The sum row takes only the map flagged issummap. Its keys are
                    // sou_compare_<field>_sum, sumlowesttaxamount, sumhislowesttaxamount and the
                    // per-supplier-turn quote keys that the sumquote cells were rewritten to.
                    if (tr != null && tr.size() > 0 && sumrow!=null) {
                        for (Map<String, Object> map : resultList) {
                            if (!map.containsKey("issummap")) {
                                continue;
                            }
                            Element clone = sumrow.clone();
                            String rowHtml = clone.outerHtml();
                            Iterator<Map.Entry<String, Object>> iterator = map.entrySet().iterator();
                            String replace = rowHtml;
                            while (iterator.hasNext()) {
                                Map.Entry<String, Object> next = iterator.next();
                                if (replace.contains(next.getKey())) {
                                    Object cellValue = next.getValue();
                                    // A total of exactly zero at any scale (0 or 0.00) shows
                                    // blank, as does a null.
                                    if(cellValue instanceof BigDecimal && BigDecimal.ZERO.compareTo((BigDecimal)cellValue)==0){
                                        cellValue = "";
                                    }
                                    replace = replace.replace(next.getKey(), next.getValue()==null?"":
                                            StringEscapeUtils.escapeHtml(String.valueOf(cellValue)));
                                }
                            }
                            sumrow.after(replace);
                        }
                        sumrow.remove();
                    }
                }
                return document.outerHtml();
            }
        }
        return "";
    }

    /**
     * Queries the inquiry's audited quotes and keeps one row per supplier, source entry and turn.
     * It converts the prices of COMMON entries and records the lowest per source entry, then
     * expands each table that has a supplierlist cell. Supplier names, turn numbers, header cells
     * and quote value cells are cloned once per supplier turn.
     */
    private Map<String, String> prevParseTemplate(Document document, String inquiryNo, Map<String, Set<String>> entityPropertyMap, Map<String, Map<Long, List<DynamicObject>>> entryQuoteInfoMap, Map<String, String> inquryMap,Map<String, DynamicObject> lowestQuoteMap,DynamicObjectCollection compareBill) {
        Set<String> quotePropertys = entityPropertyMap.get("sou_quote");
        // These additions go into the set held by entityPropertyMap, so combineInfo also emits a
        // per-turn key for each of them, such as {100supplier.name1}.
        quotePropertys.add("supplier.id");
        quotePropertys.add("supplier.name");
        quotePropertys.add("materialentry.quoturns");
        quotePropertys.add("materialentry.amount");
        quotePropertys.add("materialentry.price");
        quotePropertys.add("materialentry.id");
        quotePropertys.add("materialentry.srcentryid");
        quotePropertys.add("materialentry.material.id");
        quotePropertys.add("materialentry.exrate");
        quotePropertys.add("materialentry.entryquotation");
        quotePropertys.add("materialentry.entrystatus");
        quotePropertys.add("materialentry.quotecurr.priceprecision");
        quotePropertys.add("materialentry.quotecurr.amtprecision");
        quotePropertys.add("turns");
        Map<String, String> valuePrecisionMap = new HashMap<>(1);
        QFilter qFilter = new QFilter("inquiryno", "=", inquiryNo);
        qFilter.and("billstatus", "=", BillStatusEnum.AUDIT.getVal());
        // Rows are sorted by supplier id descending, turn ascending, then latest audit first.
        // Because of the last ordering, the dedup below keeps the most recently audited quote for
        // each entry and turn.
        DynamicObjectCollection quoteInfos = QueryServiceHelper.query("sou_quote", StringUtils.join(quotePropertys.toArray(), ","), new QFilter[]{qFilter}
                ,"supplier.id desc,"+"turns asc,"+"auditdate desc");
        Map<Long, String> supplierNameMap = new HashMap<>();
        Map<Long, Set<String>> supplierCount = new HashMap<>();
        Map<Long,Set<String>> dumpQuote = new HashMap<>();
        // colSpan counts distinct supplier-turn pairs: supplier A in turns 1 and 2 plus supplier B
        // in turn 1 gives 3.
        int colSpan = 0;
        int currprecision = getCurrprecision(compareBill);
        for (DynamicObject quoteInfo : quoteInfos) {
            long supplierId = quoteInfo.getLong("supplier.id");
            supplierNameMap.put(supplierId, quoteInfo.getString("supplier.name"));
            String srcEntryId = quoteInfo.getString("materialentry.srcentryid");
            // Both per-supplier sets are LinkedHashSets, so turns keep their first-seen order,
            // which is ascending within a supplier.
            Set quoteTurns = getOrCreateSet(supplierCount, supplierId);
            Set quoEntryIdSet = getOrCreateSet(dumpQuote, supplierId);
            // dumpKey joins the source entry id and the turn, e.g. 5001-2. A later row with the
            // same key for the same supplier is dropped before it is grouped, counted or compared.
            String dumpKey = srcEntryId+"-"+quoteInfo.getString("turns");
            if(quoEntryIdSet.contains(dumpKey)){
                continue;
            }
            quoEntryIdSet.add(dumpKey);
            if(!quoteTurns.contains(quoteInfo.getString("turns"))){
                colSpan++;
            }
            quoteTurns.add(quoteInfo.getString("turns"));
            inquryMap.put(quoteInfo.getString("materialentry.id"), srcEntryId);
            // A kept row is grouped whatever its entry status; only the price conversion and the
            // lowest-price check below are limited to COMMON entries.
            groupQuoteInfo(srcEntryId, supplierId, entryQuoteInfoMap, quoteInfo);
            if(BillEntryStatusEnum.COMMON.getVal().equals(quoteInfo.getString("materialentry.entrystatus")))
            {
                // A missing or zero exchange rate is treated as 1, and a blank quotation as "0",
                // before conversion to the compare bill's price precision.
                BigDecimal exrate = quoteInfo.getBigDecimal("materialentry.exrate");
                if ((null == exrate) || (exrate.compareTo(BigDecimal.ZERO) == 0)) {
                    exrate = BigDecimal.ONE;
                }
                String quotation = quoteInfo.getString("materialentry.entryquotation");
                if(quotation == null || quotation.isEmpty())
                    quotation = "0";
                BigDecimal price = null;
                if(isshowInTax())
                {
                    // The converted price replaces the original in the row, and the row's price
                    // precision becomes the compare bill's (below). Both the lowest-price comparison
                    // below and the displayed cell therefore use the converted value, at the compare
                    // bill's price precision.
                    price = MultCurrencyCalImpl.convertByExrate(quoteInfo.getBigDecimal("materialentry.taxprice"), exrate, currprecision, quotation);
                    quoteInfo.set("materialentry.taxprice", price);
                }
                else
                {
                    price = MultCurrencyCalImpl.convertByExrate(quoteInfo.getBigDecimal("materialentry.price"), exrate, currprecision, quotation);
                    quoteInfo.set("materialentry.price", price);
                }
                quoteInfo.set("materialentry.quotecurr.priceprecision", currprecision);
                DynamicObject quoteData = lowestQuoteMap.get(srcEntryId);
                if(quoteData==null){
                    lowestQuoteMap.put(srcEntryId,quoteInfo);
                }
                else{
                    BigDecimal oldtaxprice = null;
                    if(isshowInTax())
                    {
                        oldtaxprice = quoteData.getBigDecimal("materialentry.taxprice");
                    }
                    else
                    {
                        oldtaxprice = quoteData.getBigDecimal("materialentry.price");
                    }
                    // Only a strictly lower price replaces the stored one, so on a tie the quote
                    // met first in query order is kept. Keyed by the source (inquiry) entry id, so
                    // separate entries for the same material each have their own lowest price.
                    if(price.compareTo(oldtaxprice)<0){
                        lowestQuoteMap.put(srcEntryId, quoteInfo);
                    }
                }
            }
        }
        // Only tables that contain a supplierlist cell are expanded, and their valuerow HTML is
        // scanned for value placeholders.
        Elements table = document.select("table");
        Set<String> priceInfoSet = new HashSet<>(1024);
        Set<String> quoteValueInfos=null;
        for (Element element : table) {
            Elements tr = element.select("tr");
            Element supplierlist = element.getElementById("supplierlist");
            Element forthRow = element.getElementById("valuerow");
            if (tr != null && tr.size() > 0 && supplierlist!=null) {
                //处理供应商 colspan
                dealColSpan(supplierlist, colSpan);
                priceInfoSet.add("sou_quote");
                priceInfoSet.add("sou_compare");
                // isFullText true keeps entity$field whole, which is the id form the template's
                // value cells use, e.g. sou_quote$materialentry.price.
                Map<String, Set<String>> quoteInfoTdId = getEntityPropertyMap(forthRow.outerHtml(), priceInfoSet,true);
                quoteValueInfos = new HashSet<>();
                Iterator<Map.Entry<String, Set<String>>> tdIdIterator = quoteInfoTdId.entrySet().iterator();
                //报价信息属性
                Set<String> quotePropertySets = quoteInfoTdId.get("sou_quote");
                while (tdIdIterator.hasNext()) {
                    Map.Entry<String, Set<String>> next = tdIdIterator.next();
                    quoteValueInfos.addAll(next.getValue());
                }
                List<Element> quoteTds=new ArrayList<>(1);
                // Each placeholder is looked up as an element id across the whole table, and the
                // first cell found becomes a template cell; placeholders with no such cell are
                // skipped.
                if(quoteValueInfos!=null){
                    for (String quoteValueInfo : quoteValueInfos) {
                        Element elementById = element.getElementById(quoteValueInfo);
                        if(elementById==null){
                            continue;
                        }
                        quoteTds.add(elementById);
                    }
                }
                Element suppliername = element.getElementById("suppliername");
                Element quoteprice = element.getElementById("quoteprice");
                Element quotetaxprice = element.getElementById("quotetaxprice");
                Element emptyvalue = element.getElementById("emptyvalue");
                Element sumquote = element.getElementById("sumquote");
                Element quotenum = element.getElementById("quotenum");
                // Expansion runs only when a suppliername cell exists. The header cells
                // suppliername, quotenum, quoteprice, quotetaxprice, emptyvalue and sumquote are
                // then cloned, and their originals are removed at the end.
                if (suppliername != null) {
                    Iterator<Map.Entry<Long, Set<String>>> iterator = supplierCount.entrySet().iterator();
                    int count =0;
                    while (iterator.hasNext()) {
                        Map.Entry<Long, Set<String>> next = iterator.next();
                        Element supplierName = suppliername.clone();
                        supplierName.removeAttr("id");
                        // Each supplier's name cell spans that supplier's own turns: colspan 1
                        // with two turns gives 2.
                        dealColSpan(supplierName, next.getValue().size());
                        String supplierValue = supplierNameMap.get(next.getKey());
                        supplierName = replaceSpanText(supplierName, LEFT_BRACE + "supplier" + RIGHT_BRACE, supplierValue);
                        suppliername.parent().appendChild(supplierName);
                        Set<String> value = next.getValue();
                        String[] turnValues = value.toArray(new String[0]);
                        // Without quote value cells no turn columns are produced, only the
                        // supplier names.
                        if (quoteTds != null && quoteTds.size() > 0) {
                            for (String quoteNumValue : turnValues) {
                                count++;
                                Element quotenumClon = quotenum.clone();
                                quotenumClon.removeAttr("id");
                                quotenumClon = replaceSpanText(quotenumClon, LEFT_BRACE + "turns" + RIGHT_BRACE, quoteNumValue);
                                quotenum.parent().appendChild(quotenumClon);
                                Iterator<Element> quoteTdIterator = quoteTds.iterator();
                                Element quotepriceclone = quoteprice.clone();
                                Element quotetaxpriceclone = quotetaxprice.clone();
                                Element emptyvalueclone = emptyvalue.clone();
                                Element sumquoteclone = sumquote.clone();
                                // The sumquote text takes the same {<supplierId><field><turn>}
                                // form that combineInfo uses for quote totals, so span text
                                // {materialentry.amount} becomes {100materialentry.amount1} for
                                // supplier 100, turn 1.
                                sumquoteclone = replaceSpanText(sumquoteclone, LEFT_BRACE, LEFT_BRACE + next.getKey());
                                sumquoteclone = replaceSpanText(sumquoteclone, RIGHT_BRACE, quoteNumValue + RIGHT_BRACE);
                                quoteprice.parent().appendChild(quotepriceclone);
                                quotepriceclone.parent().appendChild(quotetaxpriceclone);
                                emptyvalue.parent().appendChild(emptyvalueclone);
                                sumquote.parent().appendChild(sumquoteclone);
                                // The iterator is recreated for each turn, so a cell removed from
                                // quoteTds in the first pass is not seen again.
                                while (quoteTdIterator.hasNext()) {
                                    Element quoteTd = quoteTdIterator.next();
                                    if (quoteTd == null) {
                                        continue;
                                    }
                                    Element priceClone = quoteTd.clone();
                                    String property = priceClone.attr("id");
                                    priceClone.removeAttr("id");
                                    if (StringUtils.isNotBlank(property)) {
                                        String[] entrys = property.split("\\" + DOLLAR);
                                        if (entrys.length > 1) {
                                            String classAttr = priceClone.attr("class");
                                            if (StringUtils.isNotBlank(classAttr)) {
                                                classAttr = classAttr.replace(LEFT_BRACE, "").replace(RIGHT_BRACE, "");
                                                String[] classInfos = classAttr.split("\\" + DOLLAR);
                                                if (classInfos.length > 1) {
                                                    // The class names a precision field, with braces
                                                    // stripped. If it is not a sou_quote field, the cell
                                                    // belongs to the compare bill: it stays in place, is
                                                    // mapped to its own precision placeholder, and
                                                    // leaves quoteTds, so it is neither cloned nor
                                                    // removed.
                                                    boolean isQuotePropertys = quotePropertySets.contains(classAttr);
                                                    if (!isQuotePropertys) {
                                                        valuePrecisionMap.put(LEFT_BRACE + property + RIGHT_BRACE, priceClone.attr("class"));
                                                        quoteTd.removeAttr("id");
                                                        quoteTdIterator.remove();
                                                        continue;
                                                    }
                                                    // A quote cell's class and value key both take the
                                                    // supplier-turn form. Id
                                                    // sou_quote$materialentry.price with class
                                                    // {sou_quote$materialentry.quotecurr.priceprecision},
                                                    // for supplier 100 and turn 1, maps
                                                    // {100materialentry.price1} to
                                                    // {100materialentry.quotecurr.priceprecision1}.
                                                    priceClone.attr("class", LEFT_BRACE + next.getKey() + classInfos[1] + quoteNumValue + RIGHT_BRACE);
                                                    valuePrecisionMap.put(LEFT_BRACE + next.getKey() + entrys[1] + quoteNumValue + RIGHT_BRACE, priceClone.attr("class"));
                                                }
                                            }
                                            // Only text inside span elements is rewritten, turning
                                            // {sou_quote$materialentry.price} into
                                            // {100materialentry.price1}; a cell whose id has no $
                                            // is not cloned at all.
                                            priceClone = replaceSpanText(priceClone, LEFT_BRACE + entrys[0] + DOLLAR, LEFT_BRACE + next.getKey());
                                            priceClone = replaceSpanText(priceClone, RIGHT_BRACE, quoteNumValue + RIGHT_BRACE);
                                            quoteTd.parent().appendChild(priceClone);
                                        }

                                    }
                                }

                            }
                        }
                    }
                    // The template cells are removed only after every supplier turn has cloned
                    // them; their clones were appended to the same parents.
                    quoteprice.remove();
                    quotetaxprice.remove();
                    emptyvalue.remove();
                    sumquote.remove();
                    suppliername.remove();
                    quotenum.remove();
                    for (Element quoteTd : quoteTds) {
                        if(quoteTd==null)
                            continue;
                        quoteTd.remove();
                    }
                }
            }
        }
        return valuePrecisionMap;
    }

    /**
     * Falls back to 6 only for a null first row. It is reached only after decorateContent has
     * checked that the bill has rows, and otherwise the compare currency's price precision applies
     * to every quote.
     */
    private int getCurrprecision(DynamicObjectCollection compareBill) {
        int precision = 6;
        DynamicObject compare = compareBill.get(0);
        if(compare == null)
            return precision;
        return compare.getInt("curr.priceprecision");
    }

    /**
     * Rewrites each span inside the element by plain text replacement; setting the text replaces
     * the span's child markup. A null value becomes empty, so {supplier} with no name shows blank.
     */
    private Element replaceSpanText(Element element, String oldValue, String value) {
        Elements spans = element.select("span");
        List<Element> elements = new ArrayList<>(1);
        value = value == null ? "" :value;
        oldValue = oldValue == null ? "" : oldValue;
        if (spans == null) {
            elements.add(element);
            return element;
        }
        elements.addAll(spans);
        for (Element el : elements) {
            if (el != null && el.text() != null) {
                String replace = el.text().replace(oldValue, value);
                el.text(replace);
            }
        }
        return element;
    }

    /**
     * Rows are appended in query order, so each supplier's list holds its kept rows with turns
     * ascending.
     */
    private void groupQuoteInfo(String srcEntryId, long supplierId, Map<String, Map<Long, List<DynamicObject>>> entryQuoteInfoMap, DynamicObject quoteInfo) {
        Map<Long, List<DynamicObject>> supplierQuoteInfoMap = entryQuoteInfoMap.get(srcEntryId);
        if (supplierQuoteInfoMap == null) {
            supplierQuoteInfoMap = new HashMap<>(1);
            entryQuoteInfoMap.put(srcEntryId, supplierQuoteInfoMap);
        }
        List<DynamicObject> dynamicObjects = supplierQuoteInfoMap.get(supplierId);
        if (dynamicObjects == null) {
            dynamicObjects = new ArrayList<>(1);
            supplierQuoteInfoMap.put(supplierId, dynamicObjects);
        }
        dynamicObjects.add(quoteInfo);
    }

    /**
     * Multiplies the existing colspan (1 when absent) by num and writes it back: num 3 on colspan
     * 2 gives 6, and num 0 gives 0.
     */
    private void dealColSpan(Element el,int num){
        String colspan = el.attr("colspan");
        int col = 1;
        if(StringUtils.isNotBlank(colspan)){
            col = Integer.valueOf(colspan);
        }
        el.attr("colspan",String.valueOf(num*col));
    }

    /**
     * Returns the supplier's set, creating an insertion-ordered one and storing it in the map on
     * first use, so later additions are seen through the map.
     */
    private Set getOrCreateSet(Map<Long, Set<String>> storeMap, Long infoKey) {
        Set<String> setInfo = storeMap.get(infoKey);
        if (setInfo == null) {
            setInfo = new LinkedHashSet<>();
            storeMap.put(infoKey, setInfo);
        }
        return setInfo;

    }

    /**
     * 获取模板中实体相关信息
     * @param template 模板
     * @param entityKeys  实体关键标识
     */
    private Map<String,Set<String>> getEntityPropertyMap(String template,Set<String> entityKeys,boolean isFullText){
        Map<String,Set<String>> resultMap = new HashMap<String,Set<String>>(16);
        if(template==null || "".equals(template)){
            return resultMap;
        }
        // Each {…} run is split on $, and the text before it must be a requested entity key.
        // Non-full mode adds the field after $; if there is none, the key is still created with
        // nothing added. Full mode adds the whole inner text, so {sou_quote$materialentry.price}
        // yields materialentry.price or sou_quote$materialentry.price.
        String regex="\\{[^}]*\\}";
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(template);
        while(matcher.find()){
            String matched = matcher.group();
            String fieldContext = matched.substring(1,matched.length()-1);
            String[] proTexts = fieldContext.split("\\"+DOLLAR);
            if(entityKeys ==null || !entityKeys.contains(proTexts[0])){
                continue;
            }
            Set<String> propertySets = resultMap.get(proTexts[0]);
            if(propertySets==null){
                propertySets = new LinkedHashSet<>();
                resultMap.put(proTexts[0],propertySets);
            }
            if(proTexts.length>1&&!isFullText){
                propertySets.add(proTexts[1]);
            }else if(isFullText){
                propertySets.add(fieldContext);
            }

        }
        return resultMap;
    }
    
    /**
     * Reads the HTML of a control in the sou_quoteinfo_detail form metadata: htmlap for display
     * mode 1 and htmlap1 for mode 2. Any other mode leaves the template empty, and decorateContent
     * then returns an empty string.
     */
    private String getTemplate() {
        FormMetadata quoteMetaData = MetaDataUtil.getFormMetaData("sou_quoteinfo_detail");
        List<ControlAp<?>> items = quoteMetaData.getItems();
        String displaymode = (String) this.getModel().getValue("displaymode");
        String template="";
        for(ControlAp<?> item:items){
            if("htmlap".equals(item.getKey())){
                if("1".equals(displaymode))
                {
                    template = ((HtmlAp) item).getHtmlContent();
                    break;
                }
            }
            else if("htmlap1".equals(item.getKey())){
                if("2".equals(displaymode))
                {
                    template = ((HtmlAp) item).getHtmlContent();
                    break;
                }
            }
        }
        return template;
    }

    /**
     * 整合报价信息和比价信息
     * @param souCompareBill 比价单信息
     * @param entryQuoteInfoMap 询价分录id 供应商:报价信息
     * @param inquryMap 报价分录id:源分录id
     */
    private List<Map<String,Object>> combineInfo(DynamicObjectCollection souCompareBill, Map<String, Map<Long, List<DynamicObject>>> entryQuoteInfoMap, Map<String, String> inquryMap, Map<String, Set<String>> entityPropertyMap, Map<String, DynamicObject> lowestQuoteMap) {
        // Builds one map per compare row plus a final sum map flagged issummap. When the template
        // names no compare field, it returns an empty list with no sum map.
        List<Map<String, Object>> list = new ArrayList<>(souCompareBill.size());
        Set<String> propertys = entityPropertyMap.get("sou_compare");
        Set<String> quotePropertys = entityPropertyMap.get("sou_quote");
        DataEntityPropertyCollection properties = souCompareBill.getDynamicObjectType().getProperties();
        Map<String,Object> summap = new HashMap<>();
        summap.put("issummap",true);
        if (propertys == null || propertys.size() < 1) {
            return list;
        }
        Map<String, Map<String,Object>> hisLowestInfo = getHisLowestInfo(souCompareBill);
        // Rows are walked from last to first because decorateContent inserts each filled row
        // directly below the template row, which reverses them again.
        for (int i = souCompareBill.size() - 1; i >= 0; i--) {
            DynamicObject row = souCompareBill.get(i);
            Map<String, Object> map = new HashMap<>(16);
            // properties are the columns the query selected, so only queried fields are placed or
            // summed.
            for (IDataEntityProperty property : properties) {
                if (propertys.contains(property.getName())) {
                    map.put(LEFT_BRACE + "sou_compare" + DOLLAR + property.getName() + RIGHT_BRACE, row.get(property.getName()));
                }
                //获取总计值
                Object propertyValue = row.get(property.getName());
                // taxamount and amount are summed per field into keys like
                // sou_compare_materialentry.amount_sum, each row first rounded HALF_UP to
                // materialentry.quotecurr.amtprecision. For example, 10.004 and 5.006 at precision
                // 2 sum to 10.00 + 5.01 = 15.01.
                boolean isSumProperty = "materialentry.taxamount".equals(property.getName())
                        || "materialentry.amount".equals(property.getName());
                if (propertyValue instanceof BigDecimal && isSumProperty) {
                    BigDecimal bigdecimalProp = (BigDecimal) propertyValue;
                    bigdecimalProp = bigdecimalProp
                            .setScale(row.getInt("materialentry.quotecurr.amtprecision"), RoundingMode.HALF_UP);
                    String key = "sou_compare_" + property.getName() + "_sum";
                    if (summap.get(key) == null) {
                        summap.put(key, bigdecimalProp);
                    } else {
                        BigDecimal sumvalue =  bigdecimalProp.add((BigDecimal)summap.get(key));
                        summap.put(key,sumvalue);
                    }
                }
            }
            list.add(map);
            //最低价
            String srcentryid = row.getString("materialentry.srcentryid");
            // The lowest quote is found through the same quote-entry lookup that the quote columns
            // below use.
            DynamicObject quoteinfo = lowestQuoteMap.get(inquryMap.get(srcentryid));
            Map<String,Object> hisInfoMap = hisLowestInfo.get(srcentryid);
            // The history amount is added to its total for every row that has history data,
            // whether or not the row has quotes.
            if(hisInfoMap!=null){
                BigDecimal hislowesttaxamount = (BigDecimal)hisInfoMap.get("hislowesttaxamount");
                dealSum(summap, hislowesttaxamount, "sumhislowesttaxamount");
            }
            //报价信息
            // The compare row's srcentryid is looked up as a quote entry id, giving the key
            // entryQuoteInfoMap is grouped by. A row with no match gets no quote columns and no
            // lowest or historical price keys.
            String inquiryEntryId = inquryMap.get(srcentryid);
            Map<Long, List<DynamicObject>> quoteInfoMap = entryQuoteInfoMap.get(inquiryEntryId);
            if (quoteInfoMap == null) {
                continue;
            }

            Iterator<Map.Entry<Long, List<DynamicObject>>> iterator = quoteInfoMap.entrySet().iterator();
            int count = 0;
            while(iterator.hasNext()){
                Map.Entry<Long, List<DynamicObject>> next = iterator.next();
                if (next == null) {
                    continue;
                }
                for (DynamicObject value : next.getValue()) {
                    count++;
                    String turns = value.getString("turns");
                    DataEntityPropertyCollection valueProperties = value.getDataEntityType().getProperties();
                    // quotePropertys includes the fields prevParseTemplate added. Each value is
                    // keyed {<supplierId><field><turn>}. Each BigDecimal value is also totalled in
                    // summap under that same key, after HALF_UP rounding to the quote's amount
                    // precision, which is what the rewritten sumquote cells read.
                    for (String property : quotePropertys) {
                        if (!valueProperties.containsKey(property)) {
                            continue;
                        }
                        Object propValue = value.get(property);
                        map.put(LEFT_BRACE + next.getKey() + property + turns + RIGHT_BRACE, propValue);
                        if (propValue instanceof BigDecimal) {
                            BigDecimal sumvalue = (BigDecimal)summap.get(LEFT_BRACE + next.getKey() + property + turns + RIGHT_BRACE);
                            BigDecimal taxamountValue = (BigDecimal) propValue;
                            taxamountValue = taxamountValue
                                    .setScale(value.getInt("materialentry.quotecurr.amtprecision"), RoundingMode.HALF_UP);
                            if(sumvalue == null){
                                summap.put(LEFT_BRACE + next.getKey() + property + turns + RIGHT_BRACE, taxamountValue);
                            } else{
                                summap.put(LEFT_BRACE + next.getKey() + property + turns + RIGHT_BRACE, taxamountValue.add(sumvalue));
                            }
                        }
                        int priceScale = row.getInt("curr.priceprecision");
                        int amtScale = row.getInt("curr.amtprecision");
                        // materialentry.material.id is always among the requested quote fields, so
                        // this branch runs for every quote row of the entry. The lowest figures it
                        // writes are the same each time, and count==1 adds them to the total once
                        // per compare row.
                        if ("materialentry.material.id".equals(property)) {
                            if(quoteinfo!=null){
                                map.put("lowestpricesup", quoteinfo.getString("supplier.name"));
                                if(isshowInTax())
                                {
                                    // Example: a lowest price of 12.345 at price precision 2 gives
                                    // 12.35, and with quantity 4 the amount is 49.40 at amount
                                    // precision 2.
                                    BigDecimal taxpriceValue = quoteinfo.getBigDecimal("materialentry.taxprice").setScale(priceScale, RoundingMode.HALF_UP);
                                    BigDecimal taxamountValue = taxpriceValue.multiply(row.getBigDecimal("materialentry.qty"))
                                            .setScale(amtScale, RoundingMode.HALF_UP);
                                    map.put("lowestprice", taxpriceValue);
                                    map.put("lowesttaxamount", taxamountValue);
                                    if (count==1) {
                                        dealSum(summap, taxamountValue, "sumlowesttaxamount");
                                    }
                                }
                                else
                                {
                                    BigDecimal priceValue = quoteinfo.getBigDecimal("materialentry.price").setScale(priceScale, RoundingMode.HALF_UP);
                                    BigDecimal amountValue = priceValue.multiply(row.getBigDecimal("materialentry.qty"))
                                            .setScale(amtScale, RoundingMode.HALF_UP);
                                    map.put("lowestprice", priceValue);
                                    map.put("lowesttaxamount", amountValue);
                                    if (count==1) {
                                        dealSum(summap, amountValue, "sumlowesttaxamount");
                                    }
                                }
                            }
                            if(hisInfoMap!=null){
                                // A zero history price shows blanks. Otherwise the price drops
                                // trailing zeros, so 12.5000 shows as 12.5, while the amount and
                                // currency sign pass through unchanged.
                                if (BigDecimal.ZERO.compareTo((BigDecimal) hisInfoMap.get("hisminprice")) == 0) {
                                    map.put("hisminprice", "");
                                    map.put("hislowesttaxamount", "");
                                    map.put("hisinfosign", "");
                                } else {
                                    BigDecimal hisminprice = (BigDecimal) hisInfoMap.get("hisminprice");
                                    map.put("hisminprice", hisminprice.stripTrailingZeros().toPlainString());
                                    map.put("hislowesttaxamount", hisInfoMap.get("hislowesttaxamount"));
                                    map.put("hisinfosign", hisInfoMap.get("hisinfosign"));
                                }
                            }else {
                                // A row with quotes but no history entry gets blank values for the
                                // three history keys.
                                map.put("hisminprice", "");
                                map.put("hislowesttaxamount","");
                                map.put("hisinfosign","");
                            }

                        }
                    }
                }
            }
        }
        // The sum map goes last; decorateContent finds it by its issummap key, not by its
        // position.
        list.add(summap);
        return list;
    }

    /**
     * Display mode 1 means tax-inclusive figures (taxprice, taxamount); any other value means
     * tax-exclusive.
     */
    private boolean isshowInTax() {
        Object displaymode = this.getModel().getValue("displaymode");
        if ("1".equals(displaymode)) {
            return true;
        }
        return false;
    }

    /**
     * Adds the value into summap under the key; the first value is stored as given.
     */
    private void dealSum(Map<String,Object> summap,BigDecimal taxprice,String key){
        Object lowestprice_sum = summap.get(key);
        if (lowestprice_sum == null) {
            summap.put(key, taxprice);
        } else {
            summap.put(key, taxprice.add((BigDecimal) lowestprice_sum));
        }
    }

    /**
     * Keyed by materialentry.srcentryid. A zero history price is stored with a zero amount and no
     * currency sign, and combineInfo shows blanks for it. Returns null only for an empty
     * collection, which decorateContent never passes.
     */
    private Map<String, Map<String,Object>> getHisLowestInfo(DynamicObjectCollection souCompareBill) {
        if(souCompareBill == null || souCompareBill.isEmpty()){
            return null;
        }
        Map<String, Map<String,Object>> mat_priceMap = new HashMap<String, Map<String,Object>>();
        // The currency and both precisions come from the first row and apply to every row; with no
        // currency, both scales fall back to 6.
        Object settCurr = souCompareBill.get(0).get("curr");
        Long priceprecision = souCompareBill.get(0).getLong("curr.priceprecision");
        Long amtprecision = souCompareBill.get(0).getLong("curr.amtprecision");

        for(DynamicObject soucompare : souCompareBill) {
            Map<String,Object> valueMap = new HashMap<String,Object>();
            BigDecimal hisminprice = soucompare.getBigDecimal("materialentry.hisminprice");
            if(BigDecimal.ZERO.compareTo(hisminprice)==0){
                valueMap.put("hisminprice", hisminprice);
                valueMap.put("hislowesttaxamount", BigDecimal.ZERO);
                mat_priceMap.put(soucompare.getString("materialentry.srcentryid"),valueMap);
                continue;
            }
            BigDecimal dctrate = soucompare.getBigDecimal("materialentry.dctrate");
            BigDecimal qty = soucompare.getBigDecimal("materialentry.qty");

            int pricescale = settCurr == null ? 6 : priceprecision.intValue();
            int amtscale = settCurr == null ? 6 : amtprecision.intValue();
            BigDecimal taxamount = CalculateUtils.calAmountByDiscountPercent(qty, hisminprice, dctrate, amtscale);
            // The tax rate is a percentage: 13 becomes 0.13, kept to 10 decimal places.
            BigDecimal percentTaxrate = soucompare.getBigDecimal("materialentry.taxrate").divide(new BigDecimal(100), 10, RoundingMode.HALF_UP);
            // In tax-exclusive mode the price is divided by 1 + rate, e.g. 113 / 1.13 = 100.00 at
            // price scale 2.
            if (!this.isshowInTax()) {
                hisminprice = hisminprice.divide(BigDecimal.ONE.add(percentTaxrate), pricescale, RoundingMode.HALF_UP);
            }
            // 价税合计除以(1+税率)得到不含税金额
            BigDecimal amount = taxamount.divide(BigDecimal.ONE.add(percentTaxrate), amtscale, RoundingMode.HALF_UP);

            valueMap.put("hisinfosign",soucompare.get("curr.sign"));
            // Mode 1 stores the tax-inclusive price and total; otherwise it stores the net price
            // computed above and the net amount.
            if(isshowInTax()) {
                valueMap.put("hisminprice", hisminprice);
                valueMap.put("hislowesttaxamount", taxamount);
            }else{
                valueMap.put("hisminprice", hisminprice);
                valueMap.put("hislowesttaxamount",amount);
            }
            // A later row with the same srcentryid replaces an earlier row's values.
            mat_priceMap.put(soucompare.getString("materialentry.srcentryid"),valueMap);
        }

        return mat_priceMap;
    }
}
