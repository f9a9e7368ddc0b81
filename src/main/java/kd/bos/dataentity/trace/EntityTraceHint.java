/*
 * Carries one flag telling a new trace span whether to also open a linked APM span. Two shared
 * instances cover the true and false cases, and the constructors let callers build their own.
 */
package kd.bos.dataentity.trace;

import kd.sdk.annotation.SdkPublic;

/**
 * 创建跟踪Span时的提示信息，指示跟踪Span是否需要连接到APM。
 */
@SdkPublic
public class EntityTraceHint
{
	private static final EntityTraceHint disLinkAPM;
	private static final EntityTraceHint linkAPM;
	static{
		disLinkAPM = new EntityTraceHint(false);
		linkAPM = new EntityTraceHint(true);
	}
	
	/**
	 * Mutable, so calling setLinkToApm on a shared instance from getHintLinkAPM or
	 * getHintDisLinkAPM changes it for every later caller.
	 */
	private boolean linkToApm;
	
	public EntityTraceHint()
	{
		// The no-argument form links to APM, which matches how EntityTraceSpanImpl treats a null
		// hint.
		this.linkToApm = true;
	}
	
	public EntityTraceHint(boolean linkToApm)
	{
		this.linkToApm = linkToApm;
	}
	
	public static EntityTraceHint getHintDisLinkAPM(){
		return disLinkAPM;
	}
	
	public static EntityTraceHint getHintLinkAPM(){
		return linkAPM;
	}

	public boolean isLinkToApm()
	{
		return linkToApm;
	}

	public void setLinkToApm(boolean linkToApm)
	{
		this.linkToApm = linkToApm;
	}

	@Override
	public String toString()
	{
		return String.valueOf(this.linkToApm);
	}
	
}
