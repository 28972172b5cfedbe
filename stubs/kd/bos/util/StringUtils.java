// Stand-in for the platform API (kd.bos): not the real platform.
package kd.bos.util;

public class StringUtils extends kd.bos.dataentity.utils.StringUtils {
}
