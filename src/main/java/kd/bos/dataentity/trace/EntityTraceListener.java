package kd.bos.dataentity.trace;

import java.util.Set;

/**
 * 实体链路跟踪事件监听器。
 * 
 * 实现该接口以监听实体链路跟踪事件。
 */
public interface EntityTraceListener
{

	/**
	 * 创建了跟踪Span时触发此事件。
	 * 
	 * @param span 跟踪Span
	 */
	default void create(EntityTraceSpanInfo span)
	{
	}

	/**
	 * 在跟踪Span中记录了事件时触发此事件
	 * 
	 * @param span 事件所在的跟踪Span
	 * @param event 事件
	 */
	void event(EntityTraceSpanInfo span, String event);

	/**
	 * 跟踪Span关闭时触发此事件。
	 * 
	 * @param span 被关闭的跟踪Span
	 */
	void close(EntityTraceSpanInfo span);

	
	/**
	 * 无需抛出异常但记录一个错误事件时触发此事件。
	 * 
	 * @param span 所在跟踪span
	 * @param msg 错误信息
	 * @param e 错误异常
	 */
	default void throwException(EntityTraceSpanInfo span, String msg, Throwable e){
		
	}
	
	/**
	 * 无需抛出异常但记录一个忽略事件。
	 * 
	 * @param span 所在跟踪span
	 */
	default void ignoreException(EntityTraceSpanInfo span){
		
	}
	
	/**
	 * 无需抛出异常但记录一个消耗事件。
	 * 
	 * @param span 所在跟踪span
	 * @param msg 原因
	 * @param e 异常
	 */
	default void error(EntityTraceSpanInfo span, String msg, Throwable e){
		
	}
	
	/**
	 * The listener proxy only ever calls setConfig, never setWriterManager or setParam; the caller
	 * that builds the listeners must supply those.
	 */
	void setWriterManager(WriterManager writerManager);

	void setConfig(EntityTraceConfig config);
	
	void setParam(ListenSchemeParam param);
	
	/**
	 * The proxy never consults these types; any filtering on them happens outside the proxy.
	 */
	Set<String> getListenTypes();

}
