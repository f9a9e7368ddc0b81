/*
 * Resolves translated prompt text for a resource id, language and project by trying sources in
 * order: login resource bundles when there is no user, a term cache, properties resources, and
 * then a per-account, per-project memory cache filled from the translation table with one query
 * per project. For each account, the default language is fetched once and used as a fallback key
 * when the requested language has no entry. A map of known keys per account and project records
 * which keys exist in the table, so absent keys are answered as missing without another query,
 * while known keys whose cached text is gone trigger a reload under a lock on that map. A
 * thread-local flag set during each query makes nested lookups on the same thread return missing
 * text instead of starting another load.
 */
package kd.bos.dataentity.resource.cache;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.bundle.Resources;
import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

public final class PromptWordCacheNew
{
	private static Logger logger = Logger.getLogger(PromptWordCacheNew.class);
	// 项目是否已被加载的标识
    private static final String PROJECT_LOADED_KEY = "__LOADED__";
    
    // 是否在加载数据的栅栏
	private static final ThreadLocal<Boolean> threadLoadingBarrier = ThreadLocals.create();

	// 用于存放各个项目和key的本地内存缓存
	private static final Map<String, LocalMemoryCache> accountProjectLocalCacheMap = new ConcurrentHashMap<>();

	/**
	 * Per account#project key: each resId#locale key loaded from the table maps to "1", and
	 * PROJECT_LOADED_KEY maps to "" once the first full load has finished; it is also the lock
	 * object for loads of that project.
	 */
	private static final Map<String, Map<String, String>> accountProjectSpecialKeyMap = new ConcurrentHashMap<>();


	// 用于存放需要读取resourcebundle的项目名的集合
	private static final Set<String> resourceBundleProjectList = new HashSet();
	/**
	 * Locales for which the login path uses the requested language directly instead of the login
	 * default language.
	 */
	private static final Set<String> defaultSupportLang = new HashSet();


	/**
	 * Account id to the name of that account's default language, filled by loadDefaultLang.
	 */
	private static LocalMemoryCache defaultLangMap = null;

	private static int MAX_ELEMENTS_IN_MEMORY = 200000;

	/**
	 * Rows of a project named with this prefix plus the project number override the project's own
	 * rows in loadByProject.
	 */
	private static final String PROMPT_PREFIX = "prompt-";


	/**
	 * Holds "true" per account#project after a load; while the entry is present, keys not found in
	 * the known-key map are answered as missing without a query.
	 */
	private static LocalMemoryCache loadResIdAndProsCache = null;


	static
	{
		//login存在登录前的系统提示语
		resourceBundleProjectList.add("bos-login");
		defaultSupportLang.add("zh_CN");
		defaultSupportLang.add("zh_TW");
		defaultSupportLang.add("en_US");

		if (defaultLangMap == null) {
			CacheConfigInfo info = new CacheConfigInfo();
			info.setTimeout(3600);
			// 设置大一点，让其持久存放至缓存，不重要
			info.setMaxItemSize(300);
			defaultLangMap = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
					"defaultLang", "defaultLang", info);
		}
	}

	static {
		if (loadResIdAndProsCache == null) {
			CacheConfigInfo info = new CacheConfigInfo();
			info.setTimeout(3600);
			// 设置大一点，让其持久存放至缓存，不重要
			info.setMaxItemSize(10000);

			loadResIdAndProsCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache(
					"i18npromptkey", "i18npromptkey", info);
		}
	}

	/**
	 * 准备开始从数据库获取词条
	 */
	private static Queriable readyQuery() {
		// 设置栅栏
		threadLoadingBarrier.set(Boolean.TRUE);
		// On a managed thread the returned closer only clears the flag; otherwise a temporary
		// ManagedThreadFeature is started here and ended by the closer before the flag is cleared.
		if (ManagedThreadFeature.isManaged()) {
			// 托管线程， 不需要开临时线程
			return () -> threadLoadingBarrier.remove();
		}
		// 用一个临时游离线程进行查询
		ManagedThreadFeature mt = new ManagedThreadFeature(false);
		mt.start();
		return () -> {
			mt.end();
			// 移除栅栏
			threadLoadingBarrier.remove();
		};
	}

	/**
	 * Null projectNum returns srcTran unchanged; otherwise the language string is converted with
	 * Lang.from and passed to the static lookup.
	 */
	@Deprecated
	public String getPromptWord(String srcTran, String resId, String language, String projectNum)
	{
		if (projectNum == null) {
			return srcTran;
		}
		return getPromptWord(srcTran, resId, Lang.from(language), projectNum);
	}

	private static String loginPromptWord(String srcTran, String resId, Lang lang, String projectNum, Object... args){

		// For zh_CN, zh_TW and en_US the requested locale is used; other languages fall back to
		// the login default language, which is obtained by reflection, and then to plain
		// formatting of srcTran if that is null or the call throws.
		if (defaultSupportLang.contains(lang.getLocale().toString())) {
			//登录页的语言缺省取前端语言
			return Resources.get(lang.getLocale(), projectNum, resId, srcTran, args);
		}

		try{
			Class<?> cls = Class.forName("kd.bos.login.lang.LangContext");
			Method method = cls.getDeclaredMethod("getDefaultLang");
			method.setAccessible(true);
			Lang defaultLang = (Lang)method.invoke(cls.newInstance());
			if(defaultLang!=null){
				return Resources.get(defaultLang.getLocale(), projectNum, resId, srcTran, args);
			}
			else{
				return Resources.format(srcTran, args);
			}
		}
		catch (Exception e){
			logger.error("PromptWordCacheNew:",e);
			return Resources.format(srcTran, args);
		}
	}
	/**
	 * Checks with a plain get first and calls computeIfAbsent only on a miss, so concurrent first
	 * callers share one cache for the key, created with a 3600 timeout and MAX_ELEMENTS_IN_MEMORY
	 * items.
	 */
	public static LocalMemoryCache initialLocalMemoryCache(String accountProjectKey){
		LocalMemoryCache localMemoryCache  = accountProjectLocalCacheMap.get(accountProjectKey);
		if(localMemoryCache == null) {
			localMemoryCache =  accountProjectLocalCacheMap.computeIfAbsent(accountProjectKey, (key) -> {
				CacheConfigInfo info = new CacheConfigInfo();
				info.setTimeout(3600);
				// 设置大一点，让其持久存放至缓存，不重要
				info.setMaxItemSize(MAX_ELEMENTS_IN_MEMORY);
				return CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18",
						key, info);
			});
		}
		return localMemoryCache;
	}

	public static String getPromptWord(String srcTran, String resId, Lang lang, String projectNum, Object... args)
	{
		if (resourceBundleProjectList.contains(projectNum)){
			return loginPromptWord(srcTran, resId, lang, projectNum, args);
		}

		String trans;

		RequestContext rc = RequestContext.get();
		// Without a request context or user id there is no account to key the cache on, so the
		// login bundles answer instead.
		if (rc == null || rc.getUserId() == null) {
			return loginPromptWord(srcTran, resId, lang, projectNum, args);
		}


		//先从终端多语言词条中读,取到就不需要继续取缓存和读库
		String termTran = PromptWordItemCache.getPromptWord(srcTran, resId, lang, projectNum, args);
		if(!StringUtils.isEmpty(termTran)){
			return termTran;
		}

		String properties2Word = PromptResourceUtils.get(lang.getLocale(), projectNum, resId, srcTran, args);
		// The properties source returns the NOEXIST marker when it has no entry; any other value,
		// compared ignoring case, is the answer.
		if(!properties2Word.equalsIgnoreCase(PromptResourceUtils.NOEXIST)) {
			return properties2Word;
		}

		// For example, account "100" and project "p" give "100#p"; the resource key uses the Lang
		// name, so resId "abc" in zh_CN gives "abc#zh_CN".
		String accountProjectKey = rc.getAccountId() + '#' + projectNum;

		LocalMemoryCache localCache = initialLocalMemoryCache(accountProjectKey);

		String language = lang.name();

		String resKey = resId + '#' + language;

		trans = localCache.get(resKey);
		if (trans != null) {
			return PromptUtils.format(trans, args);
		}
		String defaultResKey;
		// The account's default language is loaded on first use; loadDefaultLang stores zh_CN when
		// no enabled language is marked default or when the lookup throws.
		if (defaultLangMap.get(rc.getAccountId()) == null) {
			loadDefaultLang();
			defaultResKey = resId + '#' + defaultLangMap.get(rc.getAccountId());
		}else{
			defaultResKey = resId + '#' + defaultLangMap.get(rc.getAccountId());
		}

		Map<String, String> specialKeyMap = accountProjectSpecialKeyMap.computeIfAbsent(accountProjectKey, (key) -> new ConcurrentHashMap<>());

		// Double-checked: the unlocked test skips the lock once the project is loaded, and the
		// test repeated inside the lock stops a second thread from loading again.
		if(specialKeyMap.get(PROJECT_LOADED_KEY) == null){

			synchronized (specialKeyMap) {

				if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {
					// Inside a query on this thread no load may start, so missing text is
					// returned.
					if (threadLoadingBarrier.get() != null) {
						return Resources.format(Resources.missBundle(srcTran), args);
					}
					Map<String, String> map = loadByProject(projectNum);
					for (Map.Entry<String, String> entry : map.entrySet()) {
						localCache.put(entry.getKey(), entry.getValue());
						specialKeyMap.put(entry.getKey(), "1");
					}
					specialKeyMap.put(PROJECT_LOADED_KEY, "");

					loadResIdAndProsCache.put(accountProjectKey,"true");
				}

				// After the first load the answer is the requested language, then the default
				// language, then the missing-bundle text.
				trans = localCache.get(resKey);
				String defaultTrans = localCache.get(defaultResKey);
				if (trans == null) {
					if (defaultTrans != null) {
						return PromptUtils.format(defaultTrans, args);
					} else {
						return PromptUtils.format(Resources.missBundle(srcTran), args);
					}
				} else {
					return PromptUtils.format(trans, args);
				}

			}
		}

		boolean specialContainsKey = specialKeyMap.containsKey(resKey) || specialKeyMap.containsKey(defaultResKey);

		// Neither key was in the table at the last load, and the project is still flagged loaded,
		// so the text is missing and no query is made; a null srcTran reports the resId instead.
		if(!specialContainsKey) {

			// 当前项目数据已经加载过至缓存
			if (loadResIdAndProsCache.get(accountProjectKey) != null) {
				if (srcTran == null) {
					return Resources.missBundleKey(resId);
				}

				return Resources.format(Resources.missBundle(srcTran), args);

			}
		}

		String defaultTrans = localCache.get(defaultResKey);

		// A known key of the requested language is reloaded below rather than answered in the
		// default language.
		if (defaultTrans != null && !specialKeyMap.containsKey(resKey)) {
			return PromptUtils.format(defaultTrans, args);
		}

		// Reached when a known key's text is no longer in the local cache, or the loaded flag is
		// gone; the cache is read again inside the lock because another thread may have reloaded
		// it meanwhile.
		synchronized(specialKeyMap) {

			if (threadLoadingBarrier.get() != null) {
				return PromptUtils.format(Resources.missBundle(srcTran), args);
			}

			trans = localCache.get(resKey);
			if(trans != null) {
				return PromptUtils.format(trans, args);
			}

			// A reload merges all project rows into the cache and known-key map again; keys
			// removed from the table stay marked as known.
			Map<String, String> map = loadByProject(projectNum);
			for (Map.Entry<String, String> entry : map.entrySet()) {
				localCache.put(entry.getKey(), entry.getValue());
				specialKeyMap.put(entry.getKey(), "1");
			}

			loadResIdAndProsCache.put(accountProjectKey, "true");
		}

		trans = localCache.get(resKey);
		if (trans != null) {
			return PromptUtils.format(trans, args);
		}

		defaultTrans = localCache.get(defaultResKey);
		if (defaultTrans != null) {
			return PromptUtils.format(defaultTrans, args);
		}

		return PromptUtils.format(Resources.missBundle(srcTran), args);
	}

	private static void loadDefaultLang() {
		RequestContext context = RequestContext.get();
		synchronized (defaultLangMap) {
			try {
				// Rechecked inside the lock so that callers waiting on it do not repeat the
				// reflective call once another thread has stored the value.
				if (defaultLangMap.get(context.getAccountId()) != null) {
					return;
				}

				ObjectMapper mapper = new ObjectMapper();
				Class<?> cls = Class.forName("kd.bos.servicehelper.inte.InteServiceHelper");
				Method method = cls.getDeclaredMethod("getEnabledLang");
				method.setAccessible(true);
				List langList = (List)method.invoke(cls.newInstance());
				Iterator iterator = langList.iterator();

				HashMap map;
				// Each enabled-language object is converted to JSON and back to a map, and the
				// loop stops at the first one whose isDefault is "true", ignoring case; its number
				// is then stored.
				do {
					if (!iterator.hasNext()) {
						logger.info("defaultLangException Return:" + Lang.zh_CN.name());
						defaultLangMap.put(context.getAccountId(), Lang.zh_CN.name());
						return;
					}

					Object langObj = iterator.next();
					String jsonString = mapper.writeValueAsString(langObj);
					map = (HashMap)JSON.parseObject(jsonString, HashMap.class);
				} while(!map.get("isDefault").toString().equalsIgnoreCase("true"));

				logger.info("defaultLangException IsDefault:" + map.get("number"));
				defaultLangMap.put(context.getAccountId(), map.get("number").toString());
			} catch (Exception e) {
				logger.error("defaultLangException:", e);
				defaultLangMap.put(context.getAccountId(), Lang.zh_CN.name());
			}

		}
	}

	/**
	 * 加载项目（含 prompt- 项目）的所有词条翻译，prompt- 项目的词条优先
	 */
	private static Map<String, String> loadByProject(String projectNumber) {
		// While this thread is inside a query, an empty map is returned so that nothing is merged.
		if (threadLoadingBarrier.get() != null) {
			return Collections.emptyMap();
		}
		String promptProjectNumber = PROMPT_PREFIX + projectNumber;
		String sql = "SELECT fresid,flocaleid,ftranslation,fprojectnumber from T_INT_PROMPTWORDTRAN_L where fprojectnumber in( ? , ? )";
		try (Queriable q = readyQuery()) {
			// Both projects are read in one query; a null translation is stored as a single space
			// so the key still counts as present.
			return DB.query(DBRoute.base, sql, new Object[] { projectNumber, promptProjectNumber }, rs -> {

				final Map<String, String> map = new HashMap<>(512);
				final Map<String, String> promptMap = new HashMap<>(512);

					while (rs.next()) {
						String translation = rs.getString("ftranslation");
						if (rs.getString("fprojectnumber").startsWith(PROMPT_PREFIX)) {
							if (translation != null) {
								promptMap.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), translation);
							} else {
								promptMap.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), " ");
							}
						} else {
							if (translation != null) {
								map.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), translation);
							} else {
								map.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), " ");
							}
						}

					}

					// Prompt rows are copied over last, so for resId "a" in zh_CN with base text
					// "X" and prompt text "Y", key "a#zh_CN" holds "Y".
					if (promptMap.size() > 0) {
						promptMap.forEach((k, v) -> {
							map.put(k, v);
						});
					}

					return map;
			});
		}
	}

	/**
	 * Returns the first matching translation, or null when no row matches or this thread is
	 * already inside a query.
	 */
	private static String getByResourceId(String projectNumber, String resId, String localeId) {
		if (threadLoadingBarrier.get() != null) {
			return null;
		}
		String sql = "SELECT ftranslation from T_INT_PROMPTWORDTRAN_L where fprojectnumber = ? and fresid = ? and flocaleid = ?";
		try (Queriable q = readyQuery()) {
			return DB.query(DBRoute.base, sql, new Object[]{projectNumber, resId, localeId}, rs -> {
					if (rs.next()) {
						return rs.getString("ftranslation");
					}

					return null;
			});
		}
	}

	public void removeProjectKey(Set<String> projectNums) {
        if(projectNums == null || projectNums.isEmpty()) {
            return;
        }
        // Without a request context the account is unknown, so nothing is removed.
        RequestContext context = RequestContext.get();
        if(context == null) {
            return;
        }

		PromptWordItemCache.removeProjectKey(projectNums);

        String accountId = context.getAccountId();

        // Clears all three per-project structures, and the project's cache itself (the cache
        // factory hands the same one back), so the next lookup reloads from the database.
        projectNums.forEach(num -> {
        		accountProjectSpecialKeyMap.remove(accountId + '#' + num);

        		LocalMemoryCache localCache = accountProjectLocalCacheMap.remove(accountId + '#' + num);
        		if (localCache != null) {
        			localCache.clear();
        		}

        		loadResIdAndProsCache.remove(accountId + '#' + num);
        });
    }

    /**
     * Drops the current account's default language, so the next lookup calls loadDefaultLang
     * again.
     */
    public static void removeAccountDefaultLang() {
        RequestContext context = RequestContext.get();
        if(context == null) {
            return;
        }
        defaultLangMap.remove(context.getAccountId());
    }

	/**
	 * Clears the local caches and the loaded-project flags, here and in the term cache, but leaves
	 * specialKeyMap as it is.
	 */
	public boolean removeAll()
	{
		PromptWordItemCache.removeAll();

		// The caches are only cleared and stay in accountProjectLocalCacheMap; the method returns
		// true in every case that does not throw.
		if(!accountProjectLocalCacheMap.isEmpty()){
			for(LocalMemoryCache cache : accountProjectLocalCacheMap.values()){
				if(cache!=null){
					cache.clear();
				}
			}
		}

		loadResIdAndProsCache.clear();

		return true;
	}


	/**
	 * close declares no checked exception, so the try-with-resources blocks around queries need no
	 * catch for it.
	 */
	private interface Queriable extends AutoCloseable
	{
		@Override
		void close();
	}
}
