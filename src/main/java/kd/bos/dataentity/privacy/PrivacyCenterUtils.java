package kd.bos.dataentity.privacy;

import java.util.Collections;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Static facade over one reflectively loaded service. When no service could be loaded, every
 * method returns the value that means no encryption, no masking and no check.
 */
public class PrivacyCenterUtils {


    private static final Log log = LogFactory.getLog(PrivacyCenterUtils.class);

    /**
     * Stays null for the life of the class if loading failed; loading is never retried.
     */
    private static IPrivacyCenterService service = null;


    static {
        // Loading by name keeps this module free of a compile-time dependency on the privacy
        // module. Catching Throwable also covers a missing class or a failed cast, so class
        // initialization never fails.
        try {
            service = (IPrivacyCenterService) Class.forName("kd.bos.privacy.service.PrivacyCenterService").newInstance();
        } catch (Throwable t) {
            // Only logged; the class stays usable with service left null.
            log.error(t);
        }
    }

    /**
     * 判断字段是否加密
     *
     * @param prop 字段属性
     * @return 是否加密
     */
    public static boolean isEncryptField(IDataEntityProperty prop) {
        if (service == null) {
            return false;
        }
        return service.isEncryptField(prop);
    }

    /**
     * 对外服务，判断数据实体字段是否需要脱敏
     *
     * @param prop           dynamic属性
     * @param localeid       实体localeId
     * @param operateType    操作类型
     * @param dynamicObject  数据实体
     * @return 判断字段是否需要脱敏
     */
    public static boolean isDesensitizeField(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject) {
        if (service == null) {
            return false;
        }
        return service.isDesensitizeField(prop, localeid, operateType, dynamicObject);
    }


    /**
     * 对外服务，判断数据实体字段是否需要脱敏
     *
     * @param prop           dynamic属性
     * @param localeid       实体localeId
     * @param operateType    操作类型
     * @return 判断字段是否需要脱敏
     */
    public static boolean isDesensitizeField(IDataEntityProperty prop, String localeid, String operateType) {
        if (service == null) {
            return false;
        }
        // Goes to the three-argument service form, whose default returns false unless the
        // implementation overrides it.
        return service.isDesensitizeField(prop, localeid, operateType);
    }


    /**
     * 获得表的加密字段
     *
     * @param parentTableName 父表名称
     * @return 加密字段集合
     */
    public static Set<String> getEncryptFields(String parentTableName) {
        if (service == null) {
            // An empty set rather than null, so callers can iterate the result without a check.
            return Collections.emptySet();
        }
        return service.getEncryptFields(parentTableName);
    }

    /**
     * 对外服务，获取脱敏后的字段值
     *
     * @param prop           dynamic属性
     * @param localeid       实体localeId
     * @param operateType    操作类型
     * @param dynamicObject  数据实体
     * @param value          字段值
     * @return 对字段值依照脱敏策略进行处理之后得出实际值
     */
    public static Object getDesensitizeValue(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value) {
        if (service == null) {
            // With no service the value is returned unchanged, i.e. unmasked.
            return value;
        }
        return service.getDesensitizeValue(prop, localeid, operateType, dynamicObject, value);
    }

    /**
     * 获得脱敏字段的脱敏策略
     *
     * @param prop dynamic属性
     * @param operateType    操作类型
     * @return 脱敏规则
     */
    @Deprecated
    public static String getDesensitizeStrategy(IDataEntityProperty prop, String operateType) {
        if (service == null) {
            // With no service the strategy is always "PLAINTEXT".
            return "PLAINTEXT";
        }
        return service.getDesensitizeStrategy(prop, operateType);
    }

    /**
     * 获得脱敏字段的脱敏策略
     * 建议引入DynamicObject这个参数
     *
     * @param prop 如果是分录字段，那么是分录本身的IDataEntityProperty，而不是分录内对应的字段元数据
     * @param operateType    操作类型
     * @param dynamicObject  数据对象
     * @return 脱敏规则
     */
    public static String getDesensitizeStrategy(IDataEntityProperty prop, String operateType, DynamicObject dynamicObject) {
        if (service == null) {
            return "PLAINTEXT";
        }
        return service.getDesensitizeStrategy(prop, operateType, dynamicObject);
    }

    /**
     * 对外服务，校验该属性是否在该状态下可解密，如不可则抛异常
     *
     * @param prop             dynamic属性
     * @param operateType      实体加密状态
     * @param operateTerminal  客户端
     */
    @Deprecated
    public static void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal) {
        // Passes a null data entity to the four-argument form, so the deprecated three-argument
        // service method is never called from here.
        checkDecryptPermission(prop, operateType, operateTerminal, null);
    }

    /**
     * 对外服务，校验该属性是否在该状态下可解密，如不可则抛异常
     * 传入dynamicObject对象
     *
     * @param prop             dynamic属性
     * @param operateType      实体加密状态
     * @param operateTerminal  客户端
     * @param dynamicObject    数据实体
     */
    public static void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal, DynamicObject dynamicObject) {
        if (service == null) {
            // With no service nothing is thrown, so decryption is always allowed.
            return;
        }
        service.checkDecryptPermission(prop, operateType, operateTerminal, dynamicObject);
    }

    /**
     * 对外服务，判断数据实体字段是否需要脱敏，不考虑权限配置
     *
     * @param prop           dynamic属性
     * @param localeid       实体localeId
     * @param operateType    操作类型
     * @param dynamicObject  数据实体
     * @return 判断字段是否需要脱敏
     */
    public static boolean isDesensitizeFieldWithoutPerm(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject) {
        if (service == null) {
            return false;
        }
        return service.isDesensitizeFieldWithoutPerm(prop, localeid, operateType, dynamicObject);
    }


    /**
     * 对外服务，获取脱敏后的字段值，不考虑权限配置
     *
     * @param prop           dynamic属性
     * @param localeid       实体localeId
     * @param operateType    操作类型
     * @param dynamicObject  数据实体
     * @param value          字段值
     * @return 对字段值依照脱敏策略进行处理之后得出实际值
     */
    public static Object getDesensitizeValueWithoutPerm(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value) {
        if (service == null) {
            return value;
        }
        return service.getDesensitizeValueWithoutPerm(prop, localeid, operateType, dynamicObject, value);
    }



    /**
     * May return null when the implementation failed to load.
     */
    public static IPrivacyCenterService getService() {
        return service;
    }
}
