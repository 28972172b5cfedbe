package kd.scm.common.util.cal;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.IDataModel;

/**
 * Price and amount arithmetic of an entry row: qty, price (without tax), taxprice, taxrate (a
 * percentage), dctrate (a discount percentage, where the entry has one), amount, tax, taxamount;
 * and the header totals sumamount, sumtax, sumtaxamount and sumqty where the header has them. The
 * values are written in init mode, so they start no further propertyChanged.
 */
public class CalImpl implements ICal {
    private static final BigDecimal HUNDRED = BigDecimal.valueOf(100L);
    private static final List<String> LEADS = Arrays.asList("qty", "price", "taxprice", "taxrate", "taxrateid", "dctrate");

    /** After a change of one of the leading fields: the current row again, then the header totals. */
    @Override
    public void proChanged(IDataModel model, String entryKey, String propertyName) {
        int row = model.getEntryCurrentRowIndex(entryKey);
        if (!LEADS.contains(propertyName) || row < 0 || row >= model.getEntryRowCount(entryKey)) {
            return;
        }
        DynamicObject taxRate = "taxrateid".equals(propertyName) ? model.getEntryRowEntity(entryKey, row).getDynamicObject("taxrateid") : null;
        if (taxRate != null) {
            model.beginInit();
            model.setValue("taxrate", taxRate.getBigDecimal("taxrate"), row);
            model.endInit();
        }
        calRow(model, entryKey, row, isByPrice(model, propertyName));
        calSum(model, entryKey);
        calSumQty(model, entryKey);
    }

    @Override
    public void calSumQty(IDataModel model, String entryKey) {
        BigDecimal sum = BigDecimal.ZERO;
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            sum = sum.add(nz(row.getBigDecimal("qty")));
        }
        setHeader(model, "sumqty", sum);
    }

    /** A price edit leads from price, a tax price edit from taxprice, any other from the tax type's price. */
    protected boolean isByPrice(IDataModel model, String propertyName) {
        return "price".equals(propertyName)
                || !"taxprice".equals(propertyName) && "2".equals(model.getDataEntity().getString("taxtype"));
    }

    /** Works out the row from its leading price: the other price, the amounts and the tax. */
    protected void calRow(IDataModel model, String entryKey, int index, boolean byPrice) {
        DynamicObject row = model.getEntryRowEntity(entryKey, index);
        int priceScale = scale(model, row, "priceprecision", 4);
        int amtScale = scale(model, row, "amtprecision", 2);
        BigDecimal qty = nz(row.getBigDecimal("qty"));
        BigDecimal rate = nz(row.getBigDecimal("taxrate"));
        BigDecimal dctrate = row.containsProperty("dctrate") ? nz(row.getBigDecimal("dctrate")) : BigDecimal.ZERO;
        BigDecimal factor = BigDecimal.ONE.add(rate.divide(HUNDRED, 10, RoundingMode.HALF_UP));
        BigDecimal price;
        BigDecimal taxprice;
        BigDecimal amount;
        BigDecimal taxamount;
        BigDecimal gross;
        if (byPrice) {
            price = nz(row.getBigDecimal("price"));
            taxprice = price.multiply(factor).setScale(priceScale, RoundingMode.HALF_UP);
            amount = CalculateUtils.calAmountByDiscountPercent(qty, price, dctrate, amtScale);
            taxamount = amount.multiply(factor).setScale(amtScale, RoundingMode.HALF_UP);
            gross = qty.multiply(price).setScale(amtScale, RoundingMode.HALF_UP);
        } else {
            taxprice = nz(row.getBigDecimal("taxprice"));
            price = taxprice.divide(factor, priceScale, RoundingMode.HALF_UP);
            taxamount = CalculateUtils.calAmountByDiscountPercent(qty, taxprice, dctrate, amtScale);
            amount = taxamount.divide(factor, amtScale, RoundingMode.HALF_UP);
            gross = qty.multiply(taxprice).setScale(amtScale, RoundingMode.HALF_UP);
        }
        model.beginInit();
        setRow(model, row, index, "price", price);
        setRow(model, row, index, "taxprice", taxprice);
        setRow(model, row, index, "amount", amount);
        setRow(model, row, index, "tax", taxamount.subtract(amount));
        setRow(model, row, index, "taxamount", taxamount);
        setRow(model, row, index, "dctamount", gross.subtract(byPrice ? amount : taxamount));
        model.endInit();
    }

    /** The header totals of the entry's amounts. */
    protected void calSum(IDataModel model, String entryKey) {
        BigDecimal tax = BigDecimal.ZERO;
        BigDecimal amount = BigDecimal.ZERO;
        BigDecimal taxamount = BigDecimal.ZERO;
        for (DynamicObject row : model.getEntryEntity(entryKey)) {
            tax = tax.add(nz(row.getBigDecimal("tax")));
            amount = amount.add(nz(row.getBigDecimal("amount")));
            taxamount = taxamount.add(nz(row.getBigDecimal("taxamount")));
        }
        setSums(model, new BigDecimal[] {tax, amount, taxamount});
    }

    protected void setSums(IDataModel model, BigDecimal[] sums) {
        setHeader(model, "sumtax", sums[0]);
        setHeader(model, "sumamount", sums[1]);
        setHeader(model, "sumtaxamount", sums[2]);
    }

    /** The precision of the row's quote currency, else of the bill's currency, else the default. */
    protected int scale(IDataModel model, DynamicObject row, String precision, int defaultScale) {
        DynamicObject curr = row.containsProperty("quotecurr") ? row.getDynamicObject("quotecurr") : null;
        if (curr == null && model.getDataEntity().containsProperty("curr")) {
            curr = model.getDataEntity().getDynamicObject("curr");
        }
        return curr == null ? defaultScale : curr.getInt(precision);
    }

    private static void setRow(IDataModel model, DynamicObject row, int index, String field, BigDecimal value) {
        if (row.containsProperty(field)) {
            model.setValue(field, value, index);
        }
    }

    private static void setHeader(IDataModel model, String field, BigDecimal value) {
        if (model.getDataEntity().containsProperty(field)) {
            model.beginInit();
            model.setValue(field, value);
            model.endInit();
        }
    }

    static BigDecimal nz(BigDecimal value) {
        return value == null ? BigDecimal.ZERO : value;
    }
}
