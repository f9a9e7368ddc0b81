package kd.bos.dataentity.trace;

import java.util.Map;

import kd.bos.dataentity.trace.internal.EntityTracerImpl;
import kd.sdk.annotation.SdkPublic;

/**
 * 实体链路跟踪器。
 * 
 * 一个跟踪Span中不允许自行切换线程，否则跟踪场景将出现异常。
 *
 * 平台SDK模块（kd.bos.dataentity）
 */
@SdkPublic
public final class EntityTracer
{
	private EntityTracer()
	{
	}
	
	/**
	 * 创建新的跟踪Span。
	 * <p>
	 * 如果当前执行线程内没有已创建的Span，则新的Span为当前执行线程内的根Span；否则，新建的Span为嵌套跟踪Span。
	 * <p>
	 *【强烈建议】
	 * 1. 在try-with内使用此方法，以避免忘记关闭Span导致异常。
	 * 2. 【Span成对闭合】，在同一方法内开闭。
	 *
	 * @param type       跟踪Span的类型
	 * @param name       跟踪Span的名称
	 * @return 跟踪Span
	 */
	public static EntityTraceSpan create(String type, String name)
	{
		// The hint is derived from the configured reporter types, so only types listed in
		// gov.trace.reporter.types get an APM span.
		return EntityTracerImpl.create(type, name);
	}
	
	/**
	 * 创建新的跟踪Span。
	 * <p>
	 * 如果当前执行线程内没有已创建的Span，则新的Span为当前执行线程内的根Span；否则，新建的Span为嵌套跟踪Span。
	 * <p>
	 *【强烈建议】
	 * 1. 在try-with内使用此方法，以避免忘记关闭Span导致异常。
	 * 2. 【Span成对闭合】，在同一方法内开闭.
	 *
	 * @param type       跟踪Span的类型
	 * @param name       跟踪Span的名称
	 * @param hint       创建跟踪Span时的提示信息。目前用于跟踪Span是否需要连接到APM子系统，如果不需要连接，设置为false，否则为true。
	 * @return 跟踪Span
	 */
	public static EntityTraceSpan create(String type, String name, EntityTraceHint hint)
	{
		// A null hint links to APM, unlike the two-argument create, which decides from the
		// reporter types.
		return EntityTracerImpl.create(type, name, hint);
	}

	/**
	 * 返回当前执行线程内的跟踪Span。
	 * <p>
	 * 没有通过create方法创建过跟踪Span，或Span已全部关闭时，返回null。
	 * <p>
	 * 【强烈建议】谨慎使用此方法，不要因为一个问题扩大到另一个问题。
	 * 
	 * @return 当前的Span
	 */
	public static EntityTraceSpan getCurrent()
	{
		return EntityTracerImpl.getCurrent();
	}
	
	/**
	 * 关闭当前执行线程内的Span。
	 * <p>
	 * 【强烈建议】创建Span后，将该Span放置在try-with语句中，以便及时关闭Span，避免Span乱象导致异常(Span成对闭合)。
	 */
	public static void close(){
		// Closes whichever span is innermost on this thread; with no open span it does nothing.
		EntityTracerImpl.close();
	}
	
	/**
	 * 为当前执行线程内的Span添加标签
	 * <p>
	 * 【强烈建议】谨慎使用此方法，不要为每几行代码都添加标签；只有多个调用点，且在运行期间确实可能导致问题的，才放置此标签。
	 * 
	 * @param key   标签名称
	 * @param value 标签值
	 */
	public static void addTag(String key, String value){
		EntityTracerImpl.addTag(key, value);
	}
	
	/**
	 * 为当前执行线程内的Span添加自带国际化的标签
	 * <p>
	 *【强烈建议】谨慎使用此方法，不要为每几行代码都添加标签；只有多个调用点，且在运行期间确实可能导致问题的，才放置此标签。
	 * 
	 * @param key   标签名称
	 * @param value 标签值
	 */
	public static void addLocaleTag(String key, String value){
		EntityTracerImpl.addLocaleTag(key, value);
	}
	
	/**
	 * 为当前执行线程内的Span添加自带国际化的标签
	 * <p>
	 *【强烈建议】谨慎使用此方法，不要为每几行代码都添加标签；只有多个调用点，且在运行期间确实可能导致问题的，才放置此标签。
	 * 
	 * @param key   标签名称
	 * @param value 标签值
	 */
	public static void addLocaleTag(String key, Object value){
		EntityTracerImpl.addLocaleTag(key, value);
	}
	
	/**
	 * 在当前执行线程内的Span中记录日志事件，并分发给监听器
	 * 
	 * @param event 要分发的事件信息
	 */
	public static void logEvent(String event){
		EntityTracerImpl.logEvent(event);
	}
	
	/**
	 * 记录异常信息，但不抛出
	 * <p>
	 * 如果希望修复，建议慎用此接口，而是建立修复机制，同时这里报错
	 * <p>
	 * 如果希望不修复，建议加具体注释，告诉阅读人，为什么不修复，比如签名不一致时进行重试等
	 * <p>
	 *【强烈建议】谨慎使用此方法，不要为每几行代码都添加标签；只有多个调用点，且在运行期间确实可能导致问题的，才放置此标签。
	 * 
	 * @param msg 标签值
	 */
	public static void throwException(String msg){
		// Like every static helper here except the five-argument overload, this does nothing when
		// the thread has no open span.
		EntityTracerImpl.throwException(msg, null);
	}
	
	/**
	 * 记录异常信息，但不抛出
	 * <p>
	 * 如果希望修复，建议慎用此接口，而是建立修复机制，同时这里报错
	 * <p>
	 * 如果希望不修复，建议加具体注释，告诉阅读人，为什么不修复，比如签名不一致时进行重试等
	 * 
	 * @param e 异常
	 */
	public static void throwException(Throwable e){
		EntityTracerImpl.throwException(null, e);
	}
	
	/**
	 * 记录异常信息，但不抛出
	 * <p>
	 * 如果希望修复，建议慎用此接口，而是建立修复机制，同时这里报错
	 * <p>
	 *如果希望不修复，建议加具体注释，告诉阅读人，为什么不修复，比如签名不一致时进行重试等
	 * 
	 * @param msg 标签值
	 * @param e 异常
	 */
	public static void throwException(String msg, Throwable e){
		EntityTracerImpl.throwException(msg, e);
	}
	
	/**
	 * 无需抛出异常但记录一个错误事件时触发此事件。
	 * 
	 * @param type       跟踪Span的类型
	 * @param name       跟踪Span的名称
	 * @param msg        异常信息
	 * @param e          异常
	 * @param tags		 自带国际化的标签
	 */
	public static void throwException(String type, String name, String msg, Throwable e, Map<String, Object> tags) {
		// Opens its own span, reports to it and closes it, so it records even when the thread has
		// no open span; if one is open, the new span nests under it for the duration.
		EntityTracerImpl.throwException(type, name, msg, e, tags);
	}
	
	/**
	 * 记录不需要，但可以记录忽略的异常信息
	 * <p>
	 *【强烈建议】
	 * 1. 除非异常明显表示错误，无需补救，否则不需要将异常类型转换，直接忽略即可。
	 * <p>
	 * 2. 合理控制在一次事件下，多次执行ignoreException时的情况，谨慎使用
	 */
	public static void ignoreException(){
		EntityTracerImpl.ignoreException();
	}
	
	/**
	 * 记录一个消耗跟踪事件
	 * <p>
	 * 至少要记录的原因
	 * <p>
	 *【强烈建议】谨慎使用此方法，不要为每几行代码都添加标签；只有多个调用点，且在运行期间确实可能导致问题的，才放置此标签。
	 * 
	 * @param msg 标签值
	 */
	public static void error(String msg){
		EntityTracerImpl.error(msg, null);
	}
	
	/**
	 *记录一个消耗跟踪事件
	 * <p>
	 *至少要记录的原因
	 * <p>
	 *【强烈建议】谨慎使用此方法，不要为每几行代码都添加标签；只有多个调用点，且在运行期间确实可能导致问题的，才放置此标签。
	 * 
	 * @param e 异常
	 */
	public static void error(Throwable e){
		EntityTracerImpl.error(null, e);
	}
	
	/**
	 *记录一个消耗跟踪事件
	 * <p>
	 *至少要记录的原因
	 * <p>
	 *【强烈建议】谨慎使用此方法，不要为每几行代码都添加标签；只有多个调用点，且在运行期间确实可能导致问题的，才放置此标签。
	 * 
	 * @param msg 标签值
	 * @param e 异常
	 */
	public static void error(String msg, Throwable e){
		EntityTracerImpl.error(msg, e);
	}

	/**
	 * 是否执行实时功能
	 * @return 当前Span存在且为实时功能时返回true
	 */
	public static boolean isRealtime() {
		// Returns false when there is no open span, or when the span has no listener proxy or
		// config.
		EntityTraceSpan current = getCurrent();
		if (current != null && current.isRealtime()) {
			return true;
		}
		return false;
	}
}
