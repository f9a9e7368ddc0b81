/*
 * Checks how ResManager resolves translated text from rows inserted into the prompt-word
 * translation tables. Results depend on the current language, the project, whether the project is
 * an enabled term project, and the PromptWordCacheNew cache, which must be invalidated before new
 * or changed rows are seen. Each test sets a thread-bound request context and language through
 * enter(). restore() then resets that state and deletes every row whose key starts with "i9".
 */
package kd.bos.dataentity.resource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.bundle.Resources;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.cache.PromptWordCacheNew;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.lang.Lang;

class ResManagerTest {

    /**
     * Both insert statements fill the same columns; L is the per-project translation table and T
     * is the term table.
     */
    private static final String L = "insert into T_INT_PROMPTWORDTRAN_L (fresid, flocaleid, ftranslation, fprojectnumber) values (?, ?, ?, ?)";
    private static final String T = "insert into T_INT_PROMPTWORDTRAN_TERM (fresid, flocaleid, ftranslation, fprojectnumber) values (?, ?, ?, ?)";
    /**
     * The text expected when no translation exists for the default "d", computed by the same
     * helper the library uses so it need not be written out here.
     */
    private static final String MISS = Resources.missBundle("d");

    // Each test uses its own account and "i9" ids, so no cache or row reaches other tests.
    private static void enter(String account, Lang lang) {
        RequestContext rc = new RequestContext();
        rc.setAccountId(account);
        rc.setUserId("u1");
        // Context and language are thread-bound, and restore() clears both after each test.
        RequestContext.set(rc);
        Lang.set(lang);
    }

    private static void row(String sql, String resId, String text, String project) {
        // Every row is for en_US, which is why zh_TW lookups of the same ids find nothing.
        DB.update(DBRoute.base, sql, resId, "en_US", text, project);
    }

    @AfterEach
    void restore() {
        Lang.set(Lang.zh_CN);
        RequestContext.set(null);
        // The subsystem type is static state that one test sets, so it is reset here.
        ResManager.setSubSystemTpe(null);
        DB.update(DBRoute.base, "delete from T_INT_PROMPTWORDTRAN_L where fresid like ?", "i9%");
        DB.update(DBRoute.base, "delete from T_INT_PROMPTWORDTRAN_TERM where fresid like ?", "i9%");
        DB.update(DBRoute.base, "delete from t_cts_termproject where fnumber like ?", "i9%");
    }

    @Test
    void translatesFromPromptTableWithArguments() {
        enter("i9-a1", Lang.en_US);
        row(L, "i9_1", "Order {0} saved", "i9job");
        // The en_US row replaces the Chinese default, and its {0} placeholder is filled with 42.
        assertEquals("Order 42 saved", ResManager.loadKDString("订单{0}已保存", "i9_1", "i9job", 42));
    }

    @Test
    void promptTableRules() {
        enter("i9-a2", Lang.en_US);
        // With no project and no row, the default text comes back as given, placeholder included,
        // even though an argument was passed.
        assertEquals("x{0}", ResManager.loadKDString("x{0}", "i9_2", (String) null, 1));
        row(L, "i9_2", "Own", "i9p");
        row(L, "i9_2", "Prompt", "prompt-i9p");
        // When rows exist under both "i9p" and "prompt-i9p", the row from the "prompt-" project is
        // returned.
        assertEquals("Prompt", ResManager.loadKDString("d", "i9_2", "i9p"));
        Lang.set(Lang.zh_TW);
        assertEquals(MISS, ResManager.loadKDString("d", "i9_2", "i9p"));
        Lang.set(Lang.en_US);
        // This row is added after the project was loaded for this account, so the next lookup
        // still misses until the project's cache entry is removed.
        row(L, "i9_3", "Later", "i9p");
        assertEquals(MISS, ResManager.loadKDString("d", "i9_3", "i9p"));
        new PromptWordCacheNew().removeProjectKey(Collections.singleton("i9p"));
        assertEquals("Later", ResManager.loadKDString("d", "i9_3", "i9p"));
        // An update is also invisible until the project key is removed from the cache again.
        DB.update(DBRoute.base, "update T_INT_PROMPTWORDTRAN_L set ftranslation = ? where fresid = ?", "Changed", "i9_3");
        new PromptWordCacheNew().removeProjectKey(Collections.singleton("i9p"));
        assertEquals("Changed", ResManager.loadKDString("d", "i9_3", "i9p"));
    }

    @Test
    void termOfEnabledProjectWins() {
        // Each project gets a term row, its own row and a "prompt-" row; only "i9on" is marked
        // enabled (fenable "1") in the term-project table.
        for (String p : new String[] { "i9on", "i9off" }) {
            row(T, "i9_4", "Term " + p, p);
            row(L, "i9_4", "Own", p);
            row(L, "i9_4", "Prompt", "prompt-" + p);
            DB.update(DBRoute.base, "insert into t_cts_termproject (fnumber, fenable) values (?, ?)", p, p.equals("i9on") ? "1" : "0");
        }
        enter("i9-a3", Lang.en_US);
        // For the enabled project the term row wins; the disabled project falls back to its
        // "prompt-" row.
        assertEquals("Term i9on", ResManager.loadKDString("d", "i9_4", "i9on"));
        assertEquals("Prompt", ResManager.loadKDString("d", "i9_4", "i9off"));
        row(T, "i9_5", "New term", "i9on");
        // removeAll drops every cached project, so the term row added after loading becomes
        // visible.
        new PromptWordCacheNew().removeAll();
        assertEquals("Term i9on", ResManager.loadKDString("d", "i9_4", "i9on"));
        assertEquals("New term", ResManager.loadKDString("d", "i9_5", "i9on"));
    }

    @Test
    void fileFormatSubSystemAndLocales() {
        enter("i9-a4", Lang.en_US);
        // No row is inserted for i9_6/i9file, so this text comes from outside the two tables, and
        // only for en_US, as zh_TW gets MISS.
        assertEquals("File 7", ResManager.loadKDString("d", "i9_6", "i9file", 7));
        Lang.set(Lang.zh_TW);
        assertEquals(MISS, ResManager.loadKDString("d", "i9_6", "i9file"));

        Lang.set(Lang.en_US);
        row(L, "i9_7", "%2 / %1", "i9fmt");
        // loadResFormat takes no project argument, so the subsystem type set here acts as its
        // project.
        ResManager.setSubSystemTpe("i9fmt");
        // %1 and %2 are filled by argument position: "%2 / %1" with 1, 2 gives "2 / 1".
        assertEquals("2 / 1", ResManager.loadResFormat("%1 of %2", "i9_7", 1, 2));
        // With no row for the id, the miss marker wraps the formatted default: "%1 of %2" becomes
        // "1 of 2".
        assertEquals(Resources.missBundle("1 of 2"), ResManager.loadResFormat("%1 of %2", "i9_9", 1, 2));
        row(L, "i9_8", "Bos", SubSystemType.BOS.toString());
        // The SubSystemType overload finds the row stored under that constant's toString().
        assertEquals("Bos", ResManager.loadKDString("d", "i9_8", SubSystemType.BOS));

        // One item per locale. en_US holds the raw row text without formatting, zh_CN holds the
        // default text and zh_TW holds the miss marker.
        LocaleString ls = ResManager.getLocaleString("d", "i9_7", "i9fmt");
        assertEquals(3, ls.size());
        assertEquals("%2 / %1", ls.getItem("en_US"));
        assertEquals("d", ls.getItem("zh_CN"));
        assertEquals(MISS, ls.getItem("zh_TW"));
    }
}
