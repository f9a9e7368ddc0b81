/*
 * Spans form a per-thread stack kept as a linked list. The constructor makes itself current and
 * remembers the previous span; close restores that parent. A span may wrap an APM span from
 * Tracer, forwarding tags, events and timing to it. It reports lifecycle and error events to the
 * proxy the root fetched, which children inherit.
 */
package kd.bos.dataentity.trace.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.trace.EntityTraceHint;
import kd.bos.dataentity.trace.EntityTraceSpan;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.db.DB;
import kd.bos.trace.TraceSpan;
import kd.bos.trace.Tracer;

class EntityTraceSpanImpl implements EntityTraceSpan, EntityTraceSpanInfo 
{
	/**
	 * close sets this back to the parent captured at creation, so spans must close in reverse
	 * order of creation.
	 */
	private static ThreadLocal<EntityTraceSpanImpl> tl = new ThreadLocal<>();
	
	private EntityTraceSpanImpl parent = null;
	private String callFrom;
	/**
	 * Filled lazily by getId from DB.genGlobalLongId, and only when someone asks.
	 */
	private Long id;
	private boolean writeTag;
	
	private EntityTraceListenerProxy listenerProxy;
	private Map<String, String> tags = new LinkedHashMap<>(4);
	private Map<String, Object> localeTags = new LinkedHashMap<>(4);
	private TraceSpan innerSpan;
	private String type;
	private String name;
	private long startTime = System.currentTimeMillis();
	
	public EntityTraceSpanImpl(String type, String name, EntityTraceHint hint)
	{
		parent = tl.get();
		tl.set(this);
		// Only the root asks EntityTracerImpl for the thread's proxy; nested spans reuse the
		// parent's, so one nest always reports to the same listeners.
		if(parent == null){
			listenerProxy = EntityTracerImpl.getEntityTraceListenerProxy();
		} else {
			listenerProxy = parent.listenerProxy;
		}
		this.type = type;
		this.name = name;
		
		// A null hint links to APM, the same as a hint holding true.
		if (hint == null || hint.isLinkToApm()) {
			innerSpan = Tracer.create(type, name, false);
		}
		if(listenerProxy != null){
			listenerProxy.fireCreate(this);
		}
	}
	
	
	public static EntityTraceSpanImpl getCurrent(){
		return tl.get();
	}

	@Override
	public void close(){
		if(listenerProxy != null){
			listenerProxy.fireClose(this);
		}
		
		if (innerSpan != null) {
			innerSpan.close();
		}
		
		tl.set(parent);
	}

	@Override
	public EntityTraceSpan addTag(String key, String value){
		return addTag(key, value, false);
	}

	@Override
	public EntityTraceSpan addTag(String key, String value, boolean force){
		if (innerSpan != null) {
		    innerSpan.addTag(key, value, force);	
		}
		// Kept locally even without an APM span, so buildSpanInfo and getCallStack still see it. A
		// repeated key replaces the value but keeps its first position.
		tags.put(key, value);
		return this;
	}

	@Override
	public EntityTraceSpan logEvent(String event){
		if (innerSpan != null) {
			innerSpan.logEvent(event);
		}
		fireEvent(event);
		return this;
	}

	@Override
	public String getType()
	{
		return type;
	}

	@Override
	public String getName()
	{
		return name;
	}
	
	@Override
	public int getCost()
	{
		// Without an APM span, cost is the long difference from construction time cast to int.
		return innerSpan == null 
				? (int)(System.currentTimeMillis() - startTime) 
				: innerSpan.getCost();
	}
	
	@Override
	public long getStartTime(){
		return innerSpan == null
				? startTime
				: innerSpan.getStartTime();
	}

	@Override
	public void methodInstrumentForThreaddump() {
		if (innerSpan != null) {
			innerSpan.methodInstrumentForThreaddump();
		}
	}

	@Override
	public boolean isRealtime() {
		// Comes from the shared proxy's config, so all spans in one nest agree; with no proxy or
		// config the answer is false.
		if (listenerProxy != null 
				&& listenerProxy.getConfig() != null) {
			return listenerProxy.getConfig().isRealtime();
		}
		return false;
	}

	@Override
	public EntityTraceSpan addLocaleTag(String key, Object value) {
		localeTags.put(key, value);
		return this;
	}


	@Override
	public void fireEvent(String event)
	{
		if (listenerProxy != null) {
			listenerProxy.fireEvent(this, event);
		}
	}

	@Override
	public void throwException(String msg) {
		if (listenerProxy != null) {
			listenerProxy.throwException(this, msg, null);
		}		
	}

	@Override
	public void throwException(Throwable e) {
		if (listenerProxy != null) {
			listenerProxy.throwException(this, null, e);
		}		
	}

	@Override
	public void throwException(String msg, Throwable e) {
		if (listenerProxy != null) {
			listenerProxy.throwException(this, msg, e);
		}
	}

	@Override
	public void ignoreException() {
		if (listenerProxy != null) {
			listenerProxy.ignoreException(this);
		}		
	}

	@Override
	public void error(String msg) {
		if (listenerProxy != null) {
			listenerProxy.fireError(this, msg, null);
		}		
	}

	@Override
	public void error(Throwable e) {
		if (listenerProxy != null) {
			listenerProxy.fireError(this, null, e);
		}	
	}

	@Override
	public void error(String msg, Throwable e) {
		if (listenerProxy != null) {
			listenerProxy.fireError(this, msg, e);
		}
	}


	@Override
	public long getId()
	{
		if(id == null){
			id = DB.genGlobalLongId();
		}
		return id;
	}


	@Override
	public long getPId()
	{
		// A root reports 0; for a child, this call makes the parent generate its own id.
		return parent != null ? parent.getId() : 0L;
	}


	@Override
	public EntityTraceSpanInfo getParent()
	{
		return parent;
	}


	@Override
	public boolean isRootSpan()
	{
		return parent == null;
	}


	@Override
	public Map<String, String> getTags()
	{
		return tags;
	}
	
	@Override
	public Map<String, Object> getLocaleTags(){
		return localeTags;
	}

	@Override
	public List<Map<String, Object>> getCallStack()
	{
		// 从根Span开始依次追加各层Span的信息
		List<Map<String, Object>> callStack;
		// Recursing to the root first orders the list root-first: root A with child B gives [A,
		// B]. Each entry copies the tag maps, so later addTag calls leave it unchanged.
		if(parent != null){
			callStack = parent.getCallStack();
		} else {
			callStack = new ArrayList<>(8);
		}
		
		Map<String, Object> map = new HashMap<>(4);
		map.put("type", getType());
		map.put("name", getName());
		map.put("tags", new HashMap<>(tags));
		map.put("localetags", new HashMap<>(localeTags));
		callStack.add(map);
		return callStack;
	}

	@Override
	public String getCallFrom()
	{
		if (callFrom == null) {
			// Cached on the first call, and the parent's string is appended. Child "op.save" under
			// root "op.load" gives "at op.save() " newline "at op.load() " newline.
			callFrom = String.format("at %s.%s() %s%s", getType(), getName(), 
					System.lineSeparator(), parent == null ? "" : parent.getCallFrom());
		}
		return callFrom;
	}

	@Override
	public String buildSpanInfo(){
		if (tags.isEmpty())
		{
			return "";
		}
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> tag : tags.entrySet()) {
			sb.append(tag.getKey()).append(" = '").append(tag.getValue()).append("', ");
		}
		// Trims the trailing ", " after the last pair: tags a=1, b=2 give "a = '1', b = '2'".
		sb.setLength(sb.length() - 2);
		return sb.toString();
	}

	@Override
	public boolean isWriteTag() {
		return writeTag;
	}

	@Override
	public void setWriteTag(boolean writeTag) {
		this.writeTag = writeTag;		
	}
	
}
