// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.entity.property;

public class AmountProp extends DecimalProp {
}
