/*
 * Formats a prompt with its arguments: String.format when the text holds %1$s or %s,
 * MessageFormat's {0} style otherwise. With no arguments the text is returned unchanged; a failed
 * format returns the text followed by the arguments, e.g. "x:[3]".
 */
package kd.bos.dataentity.resource.cache;

import java.text.MessageFormat;
import java.util.Arrays;

public class PromptUtils {

    public static String format(String s, Object... args) {
        if (args != null && args.length > 0) {
            try {
                // 带位置的%1$s占位符用String.format
                if (s.contains("%1$s")) {
                    return String.format(s, args);
                }
                // 为了兼容%s的输出，按占位符确定格式化方式
                if (s.contains("%s")) {
                    return String.format(s, args);
                }
                return MessageFormat.format(s, args);
            } catch (Exception e) {
                return s + ':' + Arrays.toString(args);
            }
        }
        return s;
    }
}
