package kd.bos.dataentity.entity;

import java.util.Map;

/**
 * A text per locale id, such as "zh_CN"; "GLang" is the general-language item.
 */
public interface ILocaleString extends Map<String, String> {

    String getItem(String localeId);
}
