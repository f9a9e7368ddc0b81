/*
 * Checks that PrivacyCenterUtils answers questions about encryption, desensitization and decrypt
 * permission from rules registered on PrivacyCenterService. Each test registers rules for a
 * customer type with two string fields, runs the queries, and the registrations are cleared
 * afterwards. Fields without a rule come back as plain text: the strategy is reported as
 * "PLAINTEXT" and values pass through unchanged.
 */
package kd.bos.dataentity.privacy;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Collections;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.exception.KDException;
import kd.bos.privacy.service.PrivacyCenterService;

class PrivacyCenterUtilsTest {

    /**
     * Field initializers run in declaration order, so the type exists before prop() registers into
     * it, and customer is built only once both properties are on its type.
     */
    private final DynamicObjectType type = new DynamicObjectType("bd_customer");
    private final DynamicProperty phone = prop("phone", "fphone");
    private final DynamicProperty name = prop("name", "fname");
    private final DynamicObject customer = new DynamicObject(type);

    private DynamicProperty prop(String key, String column) {
        // Runs on both prop() calls and sets the same table name each time; getEncryptFields looks
        // fields up by this alias.
        type.setAlias("t_bd_customer");
        DynamicProperty p = type.registerSimpleProperty(new DynamicSimpleProperty(key, String.class, null));
        // getEncryptFields reports this column alias ("fphone"), not the property key.
        p.setAlias(column);
        return p;
    }

    @AfterEach
    void clear() {
        // The service's registrations are static, so they are cleared after every test to keep
        // rules from one test out of the next.
        PrivacyCenterService.clear();
    }

    @Test
    void answersFromTheRegisteredPrivacyRules() {
        PrivacyCenterService.registerEncryptField(phone);
        PrivacyCenterService.registerDesensitizeField(name, PrivacyCenterService.KEEP_FIRST_LAST);
        // Phone is both encrypted and barred from decryption, so both checkDecryptPermission
        // overloads throw for it.
        PrivacyCenterService.registerNoDecrypt(phone);

        assertTrue(PrivacyCenterUtils.isEncryptField(phone));
        assertEquals(Collections.singleton("fphone"), PrivacyCenterUtils.getEncryptFields("t_bd_customer"));
        assertTrue(PrivacyCenterUtils.isDesensitizeField(name, "zh_CN", "view", customer));
        assertTrue(PrivacyCenterUtils.isDesensitizeField(name, "zh_CN", "view"));
        assertEquals("KEEP_FIRST_LAST", PrivacyCenterUtils.getDesensitizeStrategy(name, "view", customer));
        // KEEP_FIRST_LAST keeps the first and last characters and masks the rest: "Alice" becomes
        // "A***e".
        assertEquals("A***e", PrivacyCenterUtils.getDesensitizeValue(name, "zh_CN", "view", customer, "Alice"));
        assertThrows(KDException.class, () -> PrivacyCenterUtils.checkDecryptPermission(phone, "view", "web"));
        assertThrows(KDException.class,
                () -> PrivacyCenterUtils.checkDecryptPermission(phone, "view", "web", customer));
        // Name has no no-decrypt rule, so this check returns without throwing.
        PrivacyCenterUtils.checkDecryptPermission(name, "view", "web", customer);
    }

    @Test
    void unregisteredFieldIsPlain() {
        // A rule exists for phone only, which shows that rules apply per field and never spill
        // onto name.
        PrivacyCenterService.registerDesensitizeField(phone, PrivacyCenterService.MASK_ALL);

        assertFalse(PrivacyCenterUtils.isEncryptField(name));
        // A desensitize rule does not make a field encrypted, so the table's encrypted-column set
        // is empty.
        assertTrue(PrivacyCenterUtils.getEncryptFields("t_bd_customer").isEmpty());
        assertFalse(PrivacyCenterUtils.isDesensitizeField(name, "zh_CN", "view", customer));
        assertFalse(PrivacyCenterUtils.isDesensitizeFieldWithoutPerm(name, "zh_CN", "view", customer));
        assertEquals("PLAINTEXT", PrivacyCenterUtils.getDesensitizeStrategy(name, "view"));
        assertEquals("Alice", PrivacyCenterUtils.getDesensitizeValue(name, "zh_CN", "view", customer, "Alice"));
        assertEquals("Alice",
                PrivacyCenterUtils.getDesensitizeValueWithoutPerm(name, "zh_CN", "view", customer, "Alice"));
    }
}
