/*
 * Looks up translated prompt words for the current account and a term project, and keeps them in
 * local memory caches per account and project. getPromptWord first checks that the project is in
 * the account's list of enabled projects, which is fetched once per account under a per-account
 * lock. It then reads the translation cache, and on a miss loads the whole project's translations
 * with loadByProject, recording which keys were loaded. A map per project holds a loaded marker
 * and is also the monitor that makes loads of that project run one at a time. A thread-local flag
 * set around each query makes nested lookups on that thread return an empty string instead of
 * querying again, and removeProjectKey and removeAll drop state so later lookups reload.
 */
package kd.bos.dataentity.resource.cache;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

import kd.bos.cache.CacheConfigInfo;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.LocalMemoryCache;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;
import kd.bos.thread.ManagedThreadFeature;
import kd.bos.util.DisCardUtil;
import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

/**
 * All state is static, so every thread and every account in the process shares these caches;
 * entries are told apart by account id in their keys.
 */
public final class PromptWordItemCache {

    private static Logger logger = Logger.getLogger(PromptWordItemCache.class);
    //项目已加载的标记key
    private static final String PROJECT_LOADED_KEY = "__LOADED__";
    /**
     * 是否允许加载
     */
    private static final ThreadLocal<Boolean> threadLoadingBarrier = ThreadLocals.create();

    /**
     * 所有的其它缓存，外层的key是accountId#projectNumber，内层的key是resId#locale。
     */
    private static final Map<String, LocalMemoryCache> accountProjectLocalCacheMap = new ConcurrentHashMap<>();

    /**
     * 已加载过的projectNumber
     */
    private static final Map<String, Map<String, String>> accountProjectSpecialKeyMap = new ConcurrentHashMap<>();

    /**
     * 已加载过的key
     */
    private static final Set<String> loadResIdAndPros = ConcurrentHashMap.newKeySet();
    /**
     * 设置缓存中key存储的最大个数
     */
    private static int MAX_ELEMENTS_IN_MEMORY = 1000;
    /**
     * 指定租户下所有的指定项目
     */
    private static LocalMemoryCache accountIdTermProject = null;

    /**
     * 资源号码是否加载过。
     */
    private static LocalMemoryCache loadResIdAndProsCache = null;

    /**
     * One lock per account id, created on first use by initialAccountLock; it guards the fetch of
     * that account's project list.
     */
    private static final Map<String, ReentrantLock> accountIdMap = new ConcurrentHashMap<>();

    static {
        // The project-list cache is keyed by account id and capped at 1000 entries; the
        // loaded-flag cache below is keyed by account#project and capped at 10,000; both use a
        // timeout of 3600.
        if (accountIdTermProject == null) {
            CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
            cacheConfigInfo.setTimeout(3600);
            cacheConfigInfo.setMaxItemSize(MAX_ELEMENTS_IN_MEMORY);
            accountIdTermProject = CacheFactory.getCommonCacheFactory()
                    .$getOrCreateLocalMemoryCache("i18termproject", "i18termproject", cacheConfigInfo);
        }
        if (loadResIdAndProsCache == null) {
            CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
            cacheConfigInfo.setTimeout(3600);
            cacheConfigInfo.setMaxItemSize(10_000);
            loadResIdAndProsCache = CacheFactory.getCommonCacheFactory().$getOrCreateLocalMemoryCache("i18ntermkey",
                    "i18ntermkey", cacheConfigInfo);
        }
    }


    /**
     * Narrows close() so it throws no checked exception, which lets the lambdas from readyQuery
     * sit in try-with-resources without a catch.
     */
    private interface Queriable extends AutoCloseable {
        @Override
        void close();
    }

    /**
     * Sets the thread's loading flag and returns a handle whose close() clears it again. An
     * unmanaged thread also gets a ManagedThreadFeature, which close() ends before the flag is
     * cleared.
     */
    private static Queriable readyQuery() {
        threadLoadingBarrier.set(Boolean.TRUE);
        if (ManagedThreadFeature.isManaged()) {
            return () -> threadLoadingBarrier.remove();
        }

        ManagedThreadFeature mt = new ManagedThreadFeature(false);
        mt.start();
        return () -> {
            mt.end();
            threadLoadingBarrier.remove();
        };
    }

    /**
     * 每个租户项目独立一个LocalMemoryCache
     */
    public static LocalMemoryCache initialLocalMemoryCache(String accountProjectKey) {
        LocalMemoryCache localMemoryCache = accountProjectLocalCacheMap.get(accountProjectKey);
        // A plain get keeps the common hit path to a read, and computeIfAbsent makes concurrent
        // first callers all receive the same cache instance.
        if (localMemoryCache == null) {
            localMemoryCache = accountProjectLocalCacheMap.computeIfAbsent(accountProjectKey,
                    key -> {
                // Each cache maps resId#locale to a translation and is named by its
                // account#project key, with at most 10,000 items and a timeout of 3600.
                CacheConfigInfo cacheConfigInfo = new CacheConfigInfo();
                cacheConfigInfo.setTimeout(3600);
                cacheConfigInfo.setMaxItemSize(10_000);
                return CacheFactory.getCommonCacheFactory()
                        .$getOrCreateLocalMemoryCache("i18term", key, cacheConfigInfo);
            });
        }
        return localMemoryCache;
    }

    /**
     * Same get-then-computeIfAbsent pattern as initialLocalMemoryCache, so all threads of one
     * account share one lock.
     */
    private static ReentrantLock initialAccountLock(RequestContext rc) {
        ReentrantLock lock = accountIdMap.get(rc.getAccountId());
        if (lock == null) {
            lock = accountIdMap.computeIfAbsent(rc.getAccountId(), key -> new ReentrantLock());
        }
        return lock;
    }

    /**
     * Returns the formatted translation, or an empty string in several cases. These are: the
     * project list is missing or being fetched by another thread, the project is not enabled, a
     * load is already running on this thread, or no translation exists. projectNum and lang must
     * be non-null, since they are trimmed and named below.
     */
    public static String getPromptWord(String srcTran, String resId, Lang lang, String projectNum, Object... args) {
        RequestContext rc = RequestContext.get();

        // A null list means this account's enabled projects are not cached yet, either never
        // fetched or expired.
        List<String> prjNums = accountIdTermProject.get(rc.getAccountId());
        ReentrantLock accountIdLock = initialAccountLock(rc);

        if (prjNums == null) {
            // Another thread is fetching the list; this lookup returns empty rather than waiting.
            if (accountIdLock.isLocked()) {
                return "";
            }
            // tryLock lets only one thread per account fetch the list, and the others return empty
            // instead of blocking.
            if(accountIdLock.tryLock()){
                try{
                    // Re-read under the lock, since another thread may have stored the list
                    // between the first read and getting the lock.
                    if (accountIdTermProject.get(rc.getAccountId()) == null) {
                        prjNums = getProjectNumber();
                        // A failed query is not cached, so the next lookup asks again.
                        if (prjNums == null) {
                            return "";
                        }
                        accountIdTermProject.put(rc.getAccountId(), prjNums);
                        // A freshly fetched list drops the account's loaded markers, project
                        // caches and loaded keys, so each project is loaded again.
                        clearAccountProjectSpecialKeyMap(rc.getAccountId());
                    }else{
                        prjNums = accountIdTermProject.get(rc.getAccountId());
                    }
                }finally {
                    accountIdLock.unlock();
                }
            }else{
                return "";
            }
        }

        // The trimmed number is checked, and used for the cache key and the query below.
        projectNum = projectNum.trim();
        // Only enabled projects are served; with the list [P1, P2], a call for " P3 " returns
        // empty without touching the database.
        if(prjNums != null && !prjNums.contains(projectNum)) {
            return "";
        }

        // For account A1, project P1, resId R and language name L, the keys are A1#P1, R#L and
        // R#L#A1#P1.
        String accountProjectKey = rc.getAccountId() + '#' + projectNum;
        LocalMemoryCache localCache = initialLocalMemoryCache(accountProjectKey);

        //缓存key
        String language = lang.name();
        String resKey = resId + '#' + language;
        // Matches the form recorded in loadResIdAndPros: a loaded resId#locale key followed by '#'
        // and the account#project key.
        String resKeyPro = resId + '#' + language + '#' + accountProjectKey;

        // 1. 查找本地内存缓存
        String trans = localCache.get(resKey);
        if (trans != null) {
            return PromptUtils.format(trans, args);
        }

        // 2. 查找是否加载过projectNumber
        Map<String, String> specialKeyMap = accountProjectSpecialKeyMap.computeIfAbsent(accountProjectKey, key -> new ConcurrentHashMap<>());
        if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {
            synchronized (specialKeyMap) {
                // 二次检查
                if (specialKeyMap.get(PROJECT_LOADED_KEY) == null) {
                    // 如果在执行加载，返回空
                    if (threadLoadingBarrier.get() != null) {
                        return "";
                    }
                    // Loads every translation of the project in one query and fills the cache.
                    // Each key is also recorded with its account#project suffix, so step 3 can
                    // tell loaded keys from keys never seen.
                    final Map<String, String> map = loadByProject(projectNum);
                    for (Map.Entry<String, String> entry : map.entrySet()) {
                        localCache.put(entry.getKey(), entry.getValue());
                        loadResIdAndPros.add(entry.getKey() + '#' + accountProjectKey);
                    }
                    // Step 3 depends on this expiring flag: while it is present, a key that was
                    // not loaded returns empty without a query.
                    loadResIdAndProsCache.put(accountProjectKey, "true");
                    specialKeyMap.put(PROJECT_LOADED_KEY, "");

                    trans = localCache.get(resKey);
                    if(trans == null){
                        specialKeyMap.put(resKey,"");
                        return "";
                    }
                    return PromptUtils.format(trans, args);
                }
            }
        }
        // 3. 查找是否加载过key
        if (!loadResIdAndPros.contains(resKeyPro) && loadResIdAndProsCache.get(accountProjectKey) != null) {
            return "";
        }
        // 同一租户项目的重新加载串行执行
        synchronized (specialKeyMap) {
            // 如果在执行加载，返回空
            if (threadLoadingBarrier.get() != null) {
                return "";
            }
            trans = localCache.get(resKey);
            // 二次检查
            if (trans == null) {
                // Setting the flag before reloading means that keys still absent after this reload
                // are answered empty by step 3 without another query.
                loadResIdAndProsCache.put(accountProjectKey, "true");
                // Drops this project's loaded keys before reloading; each key ends with
                // '#' and the account and project key.
                loadResIdAndPros.removeIf(key -> key.endsWith('#' + accountProjectKey));

                Map<String, String> map = loadByProject(projectNum);
                for (Map.Entry<String, String> entry : map.entrySet()) {
                    localCache.put(entry.getKey(), entry.getValue());
                    loadResIdAndPros.add(entry.getKey() + '#' + accountProjectKey);
                }
                trans = localCache.get(resKey);
            }
        }

        if (trans != null) {
            return PromptUtils.format(trans, args);
        }
        specialKeyMap.put(resKey, "");
        return "";
    }

    /**
     * Removes every project marker, project cache entry and loaded key whose key contains the
     * account id. Iterating a ConcurrentHashMap key set while removing from the map does not
     * throw.
     */
    private static void clearAccountProjectSpecialKeyMap(String accountId) {
        Set<String> keys = accountProjectSpecialKeyMap.keySet();
        for (String key : keys) {
            if(key.contains(accountId)) {
                accountProjectSpecialKeyMap.remove(key);
            }
        }

        Set<String> keyPros = accountProjectLocalCacheMap.keySet();
        for (String key : keyPros) {
            if(key.contains(accountId)) {
                accountProjectLocalCacheMap.remove(key);
            }
        }

        loadResIdAndPros.removeIf(key -> key.contains(accountId));
    }


    /**
     * Returns resId#locale mapped to its translation for each row of the project, and a later
     * duplicate row overwrites an earlier one. A thread already loading gets an empty map, so its
     * caller stores nothing.
     */
    private static Map<String, String> loadByProject(String projectNumber) {
        // 跳过读取
        if (threadLoadingBarrier.get() != null) {
            return Collections.emptyMap();
        }
        String sql = "SELECT fresid,flocaleid,ftranslation from T_INT_PROMPTWORDTRAN_TERM where fprojectnumber = ?";
        // Closing the handle clears the loading flag, and ends any managed thread feature it
        // started, even when the query throws.
        try (Queriable q = readyQuery()) {
            return DB.query(DBRoute.base, sql, new Object[]{projectNumber}, rs -> {
                final Map<String, String> map = new HashMap<>(256);
                while (rs.next()) {
                    map.put(rs.getString("fresid") + '#' + rs.getString("flocaleid"), rs.getString("ftranslation"));
                }
                return map;
            });
        }

    }

    /**
     * Returns the distinct project numbers that have prompt-word terms and whose term project has
     * fenable = '1'. Because the filter is on the joined table, only rows with a match are kept.
     * Any exception is logged and null is returned, which getPromptWord does not cache.
     */
    private static List<String> getProjectNumber() {
        // 跳过读取
        if (threadLoadingBarrier.get() != null) {
            return Collections.emptyList();
        }
        try {
            String sql = "SELECT distinct a.fprojectnumber  fnumber FROM t_int_promptwordtran_term a left join  t_cts_termproject b on a.fprojectnumber =b.fnumber WHERE b.fenable = '1'";
            try (Queriable q = readyQuery()) {
                return DB.query(DBRoute.base, sql, rs -> {
                    List<String> list = new ArrayList<>(16);
                    while (rs.next()) {
                        list.add(rs.getString("fnumber"));
                    }
                    return list;
                });
            }
        }catch (Exception e){
            DisCardUtil.discard();
            logger.error("getProjectNumber error", e);
        }
        return null;
    }

    /**
     * 清除内存缓存
     *
     * @param projectNums 要刷新的项目
     */
    public static void removeProjectKey(Set<String> projectNums) {
        // Does nothing for null or empty input, or when there is no request context.
        if(projectNums == null || projectNums.isEmpty()) {
            return;
        }

        RequestContext context = RequestContext.get();
        if (context == null) {
            return;
        }
        String accountId = context.getAccountId();
        // For each project, drops the loaded marker, the loaded keys ending in #account#project
        // and the loaded flag. It clears the translation cache in place rather than removing it,
        // so the next lookup runs the full load in step 2.
        projectNums.forEach(num -> {
            accountProjectSpecialKeyMap.remove(accountId + '#' + num);
            loadResIdAndPros.removeIf(key -> key.endsWith('#' + accountId + '#' + num));
            loadResIdAndProsCache.remove(accountId + '#' + num);
            if(accountProjectLocalCacheMap.get(accountId + '#' + num) != null){
                accountProjectLocalCacheMap.get(accountId + '#' + num).clear();
            }
        });

        // Dropping the account's project list makes the next lookup fetch it again, which also
        // clears all of that account's project state.
        accountIdTermProject.remove(context.getAccountId());
    }

    /**
     * Clears translations, loaded keys and loaded-project flags but keeps the load markers and
     * project lists, so the next misses take the reload path in step 3.
     */
    public static boolean removeAll() {
        if (!accountProjectLocalCacheMap.isEmpty()) {
            for(LocalMemoryCache cache : accountProjectLocalCacheMap.values()){
                if(cache != null){
                    cache.clear();
                }
            }
            loadResIdAndPros.clear();
        }
        // The loaded flags are cleared even when no project cache exists; the method always
        // returns true.
        loadResIdAndProsCache.clear();
        return true;
    }
}
