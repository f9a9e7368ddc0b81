/*
 * Stand-in for the platform's privacy service kd.bos.privacy.service.PrivacyCenterService, which
 * PrivacyCenterUtils creates by name: it answers from the fields its caller registered as
 * encrypted, as masked with a strategy, or as not to be decrypted. Registrations are static,
 * because the facade makes its own instance.
 */
package kd.bos.privacy.service;

import java.util.Collections;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.privacy.IPrivacyCenterService;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;

public class PrivacyCenterService implements IPrivacyCenterService {

    /**
     * The value is left as it is.
     */
    public static final String PLAINTEXT = "PLAINTEXT";
    /**
     * Every character becomes a star.
     */
    public static final String MASK_ALL = "MASK_ALL";
    /**
     * The first and last characters stay, the ones between become stars.
     */
    public static final String KEEP_FIRST_LAST = "KEEP_FIRST_LAST";

    /**
     * Registrations are keyed by entity and field name (see key), since properties of different
     * types can be equal.
     */
    private static final Map<String, IDataEntityProperty> ENCRYPTED = new ConcurrentHashMap<>();
    private static final Map<String, String> STRATEGIES = new ConcurrentHashMap<>();
    private static final Set<String> NO_DECRYPT = ConcurrentHashMap.newKeySet();

    public static void registerEncryptField(IDataEntityProperty prop) {
        ENCRYPTED.put(key(prop), prop);
    }

    public static void registerDesensitizeField(IDataEntityProperty prop, String strategy) {
        STRATEGIES.put(key(prop), strategy);
    }

    public static void registerNoDecrypt(IDataEntityProperty prop) {
        NO_DECRYPT.add(key(prop));
    }

    public static void clear() {
        ENCRYPTED.clear();
        STRATEGIES.clear();
        NO_DECRYPT.clear();
    }

    @Override
    public boolean isEncryptField(IDataEntityProperty prop) {
        return ENCRYPTED.containsKey(key(prop));
    }

    @Override
    public boolean isDesensitizeField(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject) {
        // No user holds a permission to see plain values here, so the permission check changes nothing.
        return isDesensitizeFieldWithoutPerm(prop, localeid, operateType, dynamicObject);
    }

    @Override
    public boolean isDesensitizeField(IDataEntityProperty prop, String localeid, String operateType) {
        return isDesensitizeField(prop, localeid, operateType, null);
    }

    /**
     * The encrypted fields whose type is stored in that table, by column name.
     */
    @Override
    public Set<String> getEncryptFields(String parentTableName) {
        Set<String> fields = new HashSet<>();
        for (IDataEntityProperty prop : ENCRYPTED.values()) {
            if (prop.getParent() != null && parentTableName.equalsIgnoreCase(prop.getParent().getAlias())) {
                fields.add(prop.getAlias());
            }
        }
        return fields;
    }

    @Override
    public Object getDesensitizeValue(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value) {
        return getDesensitizeValueWithoutPerm(prop, localeid, operateType, dynamicObject, value);
    }

    @Override
    @Deprecated
    public String getDesensitizeStrategy(IDataEntityProperty prop, String operateType) {
        return getDesensitizeStrategy(prop, operateType, null);
    }

    @Override
    public String getDesensitizeStrategy(IDataEntityProperty prop, String operateType, DynamicObject dynamicObject) {
        return STRATEGIES.getOrDefault(key(prop), PLAINTEXT);
    }

    @Override
    @Deprecated
    public void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal) {
        checkDecryptPermission(prop, operateType, operateTerminal, null);
    }

    @Override
    public void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal, DynamicObject dynamicObject) {
        if (NO_DECRYPT.contains(key(prop))) {
            throw new KDException(BosErrorCode.bOS, "field " + prop.getName() + " may not be decrypted (" + operateType
                    + ", " + operateTerminal + ")");
        }
    }

    @Override
    public boolean isDesensitizeFieldWithoutPerm(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject) {
        return !PLAINTEXT.equals(getDesensitizeStrategy(prop, operateType, dynamicObject));
    }

    @Override
    public Object getDesensitizeValueWithoutPerm(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value) {
        if (value == null) {
            return null;
        }
        String strategy = getDesensitizeStrategy(prop, operateType, dynamicObject);
        String text = value.toString();
        if (KEEP_FIRST_LAST.equals(strategy) && text.length() > 2) {
            return text.charAt(0) + stars(text.length() - 2) + text.charAt(text.length() - 1);
        }
        // Two characters or fewer have nothing between the ends; all of them are hidden.
        if (MASK_ALL.equals(strategy) || KEEP_FIRST_LAST.equals(strategy)) {
            return stars(text.length());
        }
        return value;
    }

    /**
     * "entity.field", or the field name alone for a property outside any type.
     */
    private static String key(IDataEntityProperty prop) {
        return prop.getParent() == null ? prop.getName() : prop.getParent().getName() + "." + prop.getName();
    }

    private static String stars(int count) {
        return String.join("", Collections.nCopies(count, "*"));
    }
}
