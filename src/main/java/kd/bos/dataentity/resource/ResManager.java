/*
 * Resolves localized prompt text. Each loader takes the current or given Lang and a subsystem
 * name, then asks PromptWordCacheNew for the word; when no subsystem is known, it returns the
 * caller's description instead. The subsystem is held per thread, so setSubSystemTpe must run on
 * the same thread before LoadKDString or the subsystem-less loadResFormat can reach any resource.
 * getLocaleString builds one LocaleString across every enabled language, which is discovered by
 * reflection. loadKDStringExt passes the resolved text through a post-processor that is also
 * loaded by reflection.
 */
package kd.bos.dataentity.resource;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.lang.Lang;
import kd.sdk.annotation.SdkPublic;

import org.apache.log4j.Logger;

@SdkPublic
public final class ResManager {
    private static Logger logger = Logger.getLogger(ResManager.class);
    private static String subSystemType;
    private static String mClientPath;
    private static String mImageClientPath;
    /**
     * Shared by all threads, unlike the subsystem, and defaults to Gui until setImageSource
     * changes it.
     */
    private static ImageDirectory enuImageSource = ImageDirectory.Gui;

    public static String getClientPath() {
        return mClientPath;
    }


    public static String getLanguage() {
        return Lang.get().getLocale().toString();
    }

    /**
     * Reads the thread-local, not the static subSystemType field, so it returns null on any thread
     * that has not called setSubSystemTpe.
     */
    public static String getSubSystemType() {
        return userData.get();
    }

    /**
     * One value per thread, so concurrent requests can each use a different subsystem; a reused
     * thread keeps its value until it is set again.
     */
    private static ThreadLocal<String> userData = new ThreadLocal();

    public static void setSubSystemTpe(String value) {
        userData.set(value);
    }

    public static String getImageClientPath() {
        return mImageClientPath;
    }

    public static ImageDirectory getImageSource() {
        return enuImageSource;
    }

    public static void setImageSource(ImageDirectory value) {
        enuImageSource = value;
    }

    /**
     * Uses the calling thread's subsystem, so with none set the description comes back
     * untranslated.
     */
    public static String LoadKDString(String description, String resourceID) {
        return loadKDString(description, resourceID, getSubSystemType());
    }

    public static String loadKDString(String description, String resourceID, SubSystemType systemType, Object... args) {
        return loadKDString(description, resourceID, systemType.toString(), args);
    }

    public static String loadKDString(String description, String resourceID, String systemType, Object... args) {
        Lang lang = Lang.get();
        // Without a subsystem there is no bundle to search, so the caller's own text is returned
        // and args are not applied to it.
        if (systemType == null) {
            return description;
        }
        return PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType, args);
    }

    /**
     * 获取不同语言下的LocaleString
     */
    public static LocaleString getLocaleString(String description, String resourceID, String systemType) {
        LocaleString localeString = new LocaleString();
        List<Lang> enableLangList = getEnableLangList();
        // One entry per enabled language, keyed by lang.toString(), so the default list yields
        // three entries: zh_CN, en_US and zh_TW.
        for (Lang lang : enableLangList) {
            localeString.setItem(lang.toString(), PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType));
        }
        return localeString;
    }


    /**
     * 反射取已启用的语种列表，取不到时返回默认语种
     */
    private static List<Lang> getEnableLangList() {
        List<Lang> enableLangList = new ArrayList<Lang>();
        try {
            // No request context or account means there is no tenant to ask, so the three default
            // languages are used.
            if (RequestContext.get() == null || RequestContext.get().getAccountId() == null) {
                enableLangList.add(Lang.zh_CN);
                enableLangList.add(Lang.en_US);
                enableLangList.add(Lang.zh_TW);
                return enableLangList;
            }
            ObjectMapper mapper = new ObjectMapper();
            // Loaded by reflection, so the lookup works only when that class is on the classpath;
            // otherwise the exception leads to the default list.
            Class clazz = Class.forName("kd.bos.servicehelper.inte.InteServiceHelper");
            Method method = clazz.getDeclaredMethod("getEnabledLang");
            method.setAccessible(true);
            List<Object> langList = (List<Object>) method.invoke(clazz.newInstance());
            for (Object langObj : langList) {
                // Each element is serialized with Jackson and parsed back with fastjson only to
                // read its "number" entry, e.g. "en_US" becomes Lang.en_US; a missing entry throws
                // and is handled by the catch.
                String jsonString = mapper.writeValueAsString(langObj);
                HashMap map = (HashMap) JSON.parseObject(jsonString, HashMap.class);
                enableLangList.add(Lang.from(map.get("number").toString()));
            }
            logger.debug("getEnableLangList Return:" + enableLangList);
        } catch (Exception exception) {
            // The three defaults are appended after any languages already added before the
            // failure.
            enableLangList.add(Lang.zh_CN);
            enableLangList.add(Lang.en_US);
            enableLangList.add(Lang.zh_TW);
            logger.error("getEnableLangList:exception:" + exception);
        }
        return enableLangList;
    }

    /**
     * 禁止使用
     */
    @Deprecated
    public static String loadResFormat(String description, String resourceID, Object... args) {
        return loadResFormat(description, resourceID, getSubSystemType(), args);
    }

    /**
     * 禁止使用
     */
    @Deprecated
    public static String loadResFormat(String description, String resourceID, SubSystemType systemType, Object... args) {
        return loadResFormat(description, resourceID, systemType.toString(), args);
    }


    /**
     * 禁止使用，将%1..%n占位符替换为参数
     */
    @Deprecated
    public static String loadResFormat(String description, String resourceID, String systemType, Object... args) {
        // args reach loadKDString too; afterwards each %i is replaced by args[i-1], e.g. "%1 of
        // %2" with ("3", "5") gives "3 of 5".
        String sResult = loadKDString(description, resourceID, systemType, args);
        int iCount = args.length;
        for (int i = 1; i <= iCount; ++i)
            sResult = sResult.replace("%" + i, String.valueOf(args[(i - 1)]));

        return sResult;
    }

    /**
     * 禁止使用，按指定语言取提示词并将%1..%n占位符替换为参数
     */
    @Deprecated
    public static String LoadResFormat(String description, String resourceID, String sLanguage, SubSystemType systemType, Object... args) {
        // The language comes from the sLanguage string via Lang.from, not from the current
        // thread's Lang.
        String sResult = PromptWordCacheNew.getPromptWord(description, resourceID, Lang.from(sLanguage), systemType.toString(), args);
        // A null args array skips the placeholder replacement and returns the prompt word
        // unchanged.
        if (args != null) {
            int iCount = args.length;
            for (int i = 1; i <= iCount; ++i) {
                sResult = sResult.replace("%" + i, String.valueOf(args[(i - 1)]));
            }
        }
        return sResult;
    }

    public static String loadKDStringExt(String description, String resourceID, String systemType, Object... args) {
        Lang lang = Lang.get();
        if (systemType == null) {
            return description;
        }
        // Stays empty only if getPromptWord itself throws, and is then what the catch returns.
        String message = "";
        try {
            message = PromptWordCacheNew.getPromptWord(description, resourceID, lang, systemType, args);
            // The post-processor receives the resolved message and the resource ID and produces
            // the final text.
            Class clazz = Class.forName("kd.bos.form.i18n.MMPMsgUtils");
            Method method = clazz.getDeclaredMethod("getMessageInfo", String.class, String.class);
            method.setAccessible(true);
            return (String) method.invoke(clazz.newInstance(), message, resourceID);
        } catch (Exception e) {
            // Any failure, including the class being absent, is logged and the plain resolved
            // message is returned.
            logger.error("loadKDStringExt Error", e);
            return message;
        }
    }
}
