/*
 * Looks up prompt strings in properties files under resources/ on the classpath, caching each
 * bundle by file name. get first tries the prompt-<project>_<locale> file. When that file or key
 * is missing, it either formats the caller's description (zh_CN) or falls back through
 * getOriginProperties to <project>_<locale>, which reports failure with NOEXIST instead of the
 * description. Projects in designerFile always take that fallback. Found values are unescaped,
 * re-decoded as UTF-8 and formatted by PromptUtils.
 */
package kd.bos.dataentity.resource.cache;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;

import org.apache.commons.lang.StringEscapeUtils;

public class PromptResourceUtils {

    /**
     * 表示不存在的资源文件
     */
    private static final ResourceBundle NONEXISTENT_BUNDLE = new ResourceBundle() {
        @Override
        public Enumeration<String> getKeys() {
            return null;
        }

        @Override
        protected Object handleGetObject(String key) {
            return null;
        }

        @Override
        public String toString() {
            return "NONEXISTENT_BUNDLE";
        }
    };

    /**
     * 没有找到源
     */
    public static final String NOEXIST = "NO_EXIST_WORDS";

    /**
     * 缓存prompt资源文件
     **/
    private static final Map<String, ResourceBundle> bundleMapPrompt = new ConcurrentHashMap<>();

    /**
     * Cache for the unprefixed <project>_<locale> files read by getOriginProperties, kept apart
     * from the prompt- cache.
     */
    private static final Map<String, ResourceBundle> bundleMapProject = new ConcurrentHashMap<>();

    // 配置是否加载项目原始properties(没有prompt-前缀)
    private static final boolean PROPERTIES_FLAG = false;

    /**
     * Projects that skip the zh_CN shortcut: a missing prompt file or key sends them to the
     * original file in every locale, zh_CN included.
     */
    private static final Set<String> designerFile = new HashSet<>();

    static {
        designerFile.add("BalanceModel");
        designerFile.add("EarlyWarnModel");
        designerFile.add("BalanceUpdateModel");
        designerFile.add("BillFormModel");
        designerFile.add("WarnScheduleModel");
        designerFile.add("ReportQueryListModel");
        designerFile.add("DynamicFormModel");
        designerFile.add("LogBillFormModel");
        designerFile.add("AppModel");
        designerFile.add("MobUserGuideFormModel");
        designerFile.add("PermissomModel");
        designerFile.add("MobileFormModel");
        designerFile.add("UserGuideFormModel");
        designerFile.add("MobileListModel");
        designerFile.add("WriteBackRuleModel");
        designerFile.add("ParamterModel");
        designerFile.add("BillListCardViewModel");
        designerFile.add("CardModel");
        designerFile.add("CarEntryMenuModel");
        designerFile.add("ConvertRuleModel");
        designerFile.add("QueryListModel");
        designerFile.add("PrintModel");
        designerFile.add("MobileBillFormModel");
        designerFile.add("WidgetFormModel");
        designerFile.add("ReportFormModel");
        designerFile.add("ValidationType");
        designerFile.add("OpBizRuleType");
        designerFile.add("AbstractWorkflowModel");
        designerFile.add("BizFlowModel");
        designerFile.add("WorkflowModel");
    }


    /**
     * 先从缓存里取, 如果缓存没有就去文件里面拿,并存起来
     *
     * @param bundleName 资源文件名称
     * @param locale     语言
     * @param bundleMap  缓存对象
     * @return resource bundle
     */
    private static ResourceBundle getResourceBundle(String bundleName, Locale locale, Map bundleMap) {
        // 如果存在直接返回
        ResourceBundle bundle = (ResourceBundle) bundleMap.get(bundleName);
        // A plain read first keeps the common cached path out of computeIfAbsent; the locale only
        // matters on the first load, since it is already part of the name.
        if (bundle == null) {
            bundle = (ResourceBundle) bundleMap.computeIfAbsent(bundleName, k -> {
                try {
                    // The probe checks the exact file, e.g.
                    // resources/prompt-AppModel_en_US.properties, so getBundle and its fallback to
                    // other locale files are never reached when that file is absent.
                    URL url = PromptResourceUtils.class.getClassLoader().getResource("resources/" + bundleName + ".properties");
                    if (url == null) {
                        return NONEXISTENT_BUNDLE;
                    }
                    return ResourceBundle.getBundle("resources/" + k, locale);
                } catch (Exception e) {
                    // Load failures are cached as the sentinel too, so a bundle that failed once
                    // is not retried for the life of the class.
                    return NONEXISTENT_BUNDLE;
                }
            });
        }
        return bundle;
    }

    /**
     * 先从缓存拿key如果拿不到,就去资源文件里面拿
     */
    public static String get(Locale locale, String project, String key, String desc, Object... args) {
        // E.g. project "AppModel" with Locale en_US gives "prompt-AppModel_en_US".
        String resource = "prompt-" + project + '_' + locale.toString();
        final ResourceBundle bundle = getResourceBundle(resource, locale, bundleMapPrompt);
        if (bundle == NONEXISTENT_BUNDLE) {
            if (designerFile.contains(project)) {
                // 如果是设计器里面的文件 就直接访问他的资源文件
                return getOriginProperties(locale, project, key, desc, args);
            }
            // 如果没有找到资源文件，中文直接返回原始的提示词
            if (locale.toString().equalsIgnoreCase("zh_CN")) {
                // For zh_CN the description is already the Chinese text, so it only needs its args
                // filled in.
                return PromptUtils.format(desc, args);
            } else {
                return getOriginProperties(locale, project, key, desc, args);
            }
        }
        String s = null;
        try {
            // A missing key follows the same fallback order as a missing file: designer project,
            // then zh_CN, then the original file.
            if (!bundle.containsKey(key)) {
                if (designerFile.contains(project)) {
                    // 如果是设计器里面的文件 就直接访问他的资源文件
                    return getOriginProperties(locale, project, key, desc, args);
                }
                // 如果在新的资源文件中找不到key 中文返回原始提示词，其他语言在原始的资源文件里去找
                if (locale.toString().equalsIgnoreCase("zh_CN")) {
                    return PromptUtils.format(desc, args);
                } else {
                    return getOriginProperties(locale, project, key, desc, args);
                }
            }

            s = StringEscapeUtils.unescapeJava(bundle.getString(key));
            // 这里始终使用UTF-8便于传进来的参数能用UTF-8
            return PromptUtils.format(new String(s.getBytes("ISO8859-1"), "UTF-8"), args);
        } catch (UnsupportedEncodingException e) {
            // If UTF-8 is not supported, the unescaped text is formatted without the re-decoding.
            return PromptUtils.format(s, args);
        } catch (MissingResourceException e1) {
            // With no description, the key marked by Resources.missBundleKey is returned;
            // otherwise the marked description is formatted with args.
            return desc == null ? Resources.missBundleKey(key) : PromptUtils.format(Resources.missBundleKey(desc), args);
        }
    }

    /**
     * 从原始资源文件获取资源语句
     * 如果找不到资源文件或者key 直接返回NO_EXIST_WORDS
     */
    private static String getOriginProperties(Locale locale, String project, String key, String desc, Object... args) {
        // The same name as in get without the prompt- prefix, e.g. "AppModel_en_US".
        String resourceOrigin = project + '_' + locale.toString();
        ResourceBundle bundle = getResourceBundle(resourceOrigin, locale, bundleMapProject);
        if (bundle == NONEXISTENT_BUNDLE) {
            // Unlike get, this lookup has no description fallback, so a missing file or key yields
            // NOEXIST.
            return NOEXIST;
        }
        String s = null;
        try {
            if (!bundle.containsKey(key)) {
                return NOEXIST;
            }
            s = StringEscapeUtils.unescapeJava(bundle.getString(key));
            // 这里始终使用UTF-8便于传进来的参数能用UTF-8
            return PromptUtils.format(new String(s.getBytes("ISO8859-1"), "UTF-8"), args);
        } catch (UnsupportedEncodingException e) {
            return PromptUtils.format(s, args);
        } catch (MissingResourceException e1) {
            return desc == null ? Resources.missBundleKey(key) : PromptUtils.format(Resources.missBundleKey(desc), args);
        }
    }
}
