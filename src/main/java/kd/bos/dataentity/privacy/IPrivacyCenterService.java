package kd.bos.dataentity.privacy;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * Contract behind PrivacyCenterUtils. That class creates the implementation by class name with
 * newInstance, so an implementation needs a public no-argument constructor.
 */
public interface IPrivacyCenterService {
    /**
     * 判断字段是否加密
     *
     * @param prop 字段属性
     * @return 是否加密
     */
    boolean isEncryptField(IDataEntityProperty prop);

    /**
     * 对外服务，判断数据实体字段是否需要脱敏
     *
     * @param prop           dynamic属性
     * @param localeid       实体localeId
     * @param operateType    操作类型
     * @param dynamicObject  数据实体
     * @return 判断字段是否需要脱敏
     */
    boolean isDesensitizeField(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject);


    /**
     * 对外服务，判断数据实体字段是否需要脱敏，默认不脱敏
     *
     * @param prop           dynamic属性
     * @param localeid       实体localeId
     * @param operateType    操作类型
     * @return 判断字段是否需要脱敏
     */
    default boolean isDesensitizeField(IDataEntityProperty prop, String localeid, String operateType) {
        // Only callers that have no data entity reach this form. An implementation that does not
        // override it never masks for them, so they get plain values.
        return false;
    }

    /**
     * 获得表的加密字段
     *
     * @param parentTableName 父表名称
     * @return 加密字段集合
     */
    Set<String> getEncryptFields(String parentTableName);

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
    Object getDesensitizeValue(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value);

    /**
     * 获得脱敏字段的脱敏策略
     *
     * @param prop dynamic属性
     * @param operateType    操作类型
     * @return 脱敏规则
     */
    @Deprecated
    String getDesensitizeStrategy(IDataEntityProperty prop, String operateType);

    /**
     * 获得脱敏字段的脱敏策略
     * 建议引入DynamicObject这个参数
     *
     * @param prop 如果是分录字段，那么是分录本身的IDataEntityProperty，而不是分录内对应的字段元数据
     * @param operateType    操作类型
     * @param dynamicObject  数据对象
     * @return 脱敏规则
     */
    String getDesensitizeStrategy(IDataEntityProperty prop, String operateType, DynamicObject dynamicObject);

    /**
     * 对外服务，校验该属性是否在该状态下可解密，如不可则抛异常
     *
     * @param prop             dynamic属性
     * @param operateType      实体加密状态
     * @param operateTerminal  客户端
     */
    @Deprecated
    void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal);

    /**
     * 对外服务，校验该属性是否在该状态下可解密，如不可则抛异常
     * 传入dynamicObject对象，默认不做校验
     *
     * @param prop             dynamic属性
     * @param operateType      实体加密状态
     * @param operateTerminal  客户端
     * @param dynamicObject    数据实体
     */
    default void checkDecryptPermission(IDataEntityProperty prop, String operateType, String operateTerminal, DynamicObject dynamicObject) {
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
    boolean isDesensitizeFieldWithoutPerm(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject);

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
    Object getDesensitizeValueWithoutPerm(IDataEntityProperty prop, String localeid, String operateType, DynamicObject dynamicObject, Object value);
}
