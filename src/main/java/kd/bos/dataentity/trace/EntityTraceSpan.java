package kd.bos.dataentity.trace;

import kd.sdk.annotation.SdkPublic;

/**
 * 实体链路跟踪Span。
 * <p>
 * 【线程不安全】
 * <p>
 * 平台SDK模块（kd.bos.dataentity）
 */
@SdkPublic
public interface EntityTraceSpan extends AutoCloseable {

    /**
     * 关闭此跟踪Span。
     */
    @Override
    void close();

    /**
     * 为此跟踪Span添加标签。
     *
     * @param key   标签Key
     * @param value 标签值
     * @return 当前跟踪Span
     */
    EntityTraceSpan addTag(String key, String value);

    /**
     * 为此跟踪Span添加标签。
     *
     * @param key        标签Key
     * @param value      标签值
     * @param forceWrite 强制写入存储
     * @return 当前跟踪Span
     */
    EntityTraceSpan addTag(String key, String value, boolean forceWrite);

    /**
     * 在此跟踪Span中记录日志事件。
     *
     * @param event 日志事件
     * @return 当前跟踪Span
     */
    EntityTraceSpan logEvent(String event);

    /**
     * 返回此跟踪Span的类型。
     * <p>
     * 此跟踪Span被创建时，指定的跟踪类型。
     *
     * @return 此跟踪Span的类型
     */
    String getType();

    /**
     * 返回此跟踪Span的名称。
     * <p>
     * 此跟踪Span被创建时，指定的名称。
     *
     * @return 此跟踪Span的名称。
     */
    String getName();

    /**
     * 返回此跟踪Span的耗时。
     * <p>
     * 自从此跟踪Span被创建后所经过的时间。
     *
     * @return 耗时，单位毫秒（ms）
     */
    int getCost();

    /**
     * 返回此跟踪Span的开始时间。
     * <p>
     * 此跟踪Span被创建的时间。
     *
     * @return 此跟踪Span的开始时间。单位毫秒（ms）
     */
    long getStartTime();

    /**
     * 执行线程Dump时，用于标记方法执行过程
     */
    void methodInstrumentForThreaddump();

    /**
     * 是否链路跟踪系统的实时功能
     *
     * @return false-免费跟踪；true-实时功能
     */
    boolean isRealtime();

    /**
     * 添加自带国际化的标签
     *
     * @param key   标签Key
     * @param value 标签值
     * @return 当前跟踪Span
     */
    EntityTraceSpan addLocaleTag(String key, Object value);

    /**
     * 分发事件
     *
     * @param event 事件
     */
    void fireEvent(String event);

    /**
     * 无异常抛出，但需要抛出异常事件时使用此方法。
     *
     * @param msg 错误信息
     */
    default void throwException(String msg){

    }

    /**
     * 无异常抛出，但需要抛出异常事件时使用此方法。
     *
     * @param e 错误异常
     */
    default void throwException(Throwable e){

    }

    /**
     * 无异常抛出，但需要抛出异常事件时使用此方法。
     *
     * @param msg 错误信息
     * @param e   错误异常
     */
    default void throwException(String msg, Throwable e){

    }

    /**
     * 忽略异常事件时使用此方法。
     */
    default void ignoreException(){

    }

    /**
     * 无异常抛出，但需要抛出异常事件时使用此方法。
     *
     * @param msg 错误信息
     */
    default void error(String msg){

    }

    /**
     * 无异常抛出，但需要抛出异常事件时使用此方法。
     *
     * @param e 错误异常
     */
    default void error(Throwable e){

    }

    /**
     * 无异常抛出，但需要抛出异常事件时使用此方法。
     *
     * @param msg 错误信息
     * @param e   错误异常
     */
    default void error(String msg, Throwable e){

    }
}
