/*
 * Passes each span lifecycle event to a list of trace listeners in the order they were added. An
 * Exception thrown by one listener neither stops the others nor reaches the traced code. A
 * per-thread set of listener class names means each failing class is logged only once per thread,
 * whatever the event kind. EntityTracerImpl builds one proxy per thread, adds listeners, then
 * calls setConfig; spans then call the fire methods.
 */
package kd.bos.dataentity.trace.internal;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.trace.EntityTraceConfig;
import kd.bos.dataentity.trace.EntityTraceListener;
import kd.bos.dataentity.trace.EntityTraceSpanInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

class EntityTraceListenerProxy
{
	private static final Log LOG = LogFactory.getLog(EntityTraceListenerProxy.class);

	/**
	 * Static and per-thread, keyed by class name, so two listener instances of one class share an
	 * entry. Entries are never removed, so a class that has failed once on a thread is not logged
	 * there again.
	 */
	private static ThreadLocal<Set<String>> expCL = new ThreadLocal<>();
	
	private List<EntityTraceListener> listeners;
	private EntityTraceConfig config;
	
	EntityTraceListenerProxy()
	{
		listeners = new ArrayList<>(8);
	}
	
	/**
	 * Removes the listeners only; config and the per-thread logged-failure set stay as they are.
	 */
	public void init(){
		listeners.clear();
	}
	
	public void addListener(List<EntityTraceListener> listener){
		if(listener != null){
			listeners.addAll(listener);
		}
	}
	
	public void addListener(EntityTraceListener listener){
		if(listener != null){
			listeners.add(listener);
		}
	}
	
	public EntityTraceConfig getConfig()
	{
		return config;
	}

	/**
	 * Pushes the config only to listeners already added, so it must be called after addListener
	 * for them to get it.
	 */
	public void setConfig(EntityTraceConfig config)
	{
		this.config = config;
		for(EntityTraceListener listener : listeners){
			listener.setConfig(config);
		}
	}

	/**
	 * Only Exception is caught; an Error thrown by a listener leaves the loop and skips the
	 * remaining listeners.
	 */
	public void fireCreate(EntityTraceSpanInfo span)
	{
		for(EntityTraceListener listener : listeners){
			try{
				listener.create(span);
			} catch (Exception exp){
				Set<String> expClasses = expCL.get();
				if (expClasses == null){
					expClasses = new HashSet<>(listeners.size());
					expCL.set(expClasses);
				}
				// add returns false when the class is already recorded, so a listener that fails
				// on create twice in one thread is logged only the first time.
				if (expClasses.add(listener.getClass().getName())){	
					//First time exception being thrown by this listener
					LOG.error(exp);
				}
			}
		}
	}
	
	public void fireEvent(EntityTraceSpanInfo span, String event){
		for(EntityTraceListener listener : listeners){
			try{
				listener.event(span, event);
			} catch (Exception exp){
				//Plugin error would be logged only once by the same listener
				Set<String> expClasses = expCL.get();
				if (expClasses == null){
					expClasses = new HashSet<>(listeners.size());
					expCL.set(expClasses);
				}
				if (expClasses.add(listener.getClass().getName())){	
					//First time exception being thrown by this listener
					LOG.error(exp);
				}
			}
		}
	}
	
	public void throwException(EntityTraceSpanInfo span, String msg, Throwable e){
		for(EntityTraceListener listener : listeners){
			try{
				listener.throwException(span, msg, e);
			} catch (Exception exp){
				Set<String> expClasses = expCL.get();
				if (expClasses == null){
					expClasses = new HashSet<>(listeners.size());
					expCL.set(expClasses);
				}
				if (expClasses.add(listener.getClass().getName())){
					LOG.error(exp);
				}
			}
		}
	}
	
	public void ignoreException(EntityTraceSpanInfo span){
		for(EntityTraceListener listener : listeners){
			try{
				listener.ignoreException(span);
			} catch (Exception exp){
				Set<String> expClasses = expCL.get();
				if (expClasses == null){
					expClasses = new HashSet<>(listeners.size());
					expCL.set(expClasses);
				}
				if (expClasses.add(listener.getClass().getName())){	
					LOG.error(exp);
				}
			} 
		}			
	}
	
	public void fireError(EntityTraceSpanInfo span, String msg, Throwable e){
		for(EntityTraceListener listener : listeners){
			try{
				listener.error(span, msg, e);
			} catch (Exception exp){
				Set<String> expClasses = expCL.get();
				if (expClasses == null){
					expClasses = new HashSet<>(listeners.size());
					expCL.set(expClasses);
				}
				if (expClasses.add(listener.getClass().getName())){
					LOG.error(exp);
				}
			}
		}
		
	}
	
	/**
	 * EntityTraceSpanImpl.close calls this before restoring the parent span, so listeners still
	 * see the closing span as the thread's current one.
	 */
	public void fireClose(EntityTraceSpanInfo span){
		for(EntityTraceListener listener : listeners){
			try{
				listener.close(span);
			} catch (Exception exp){
				Set<String> expClasses = expCL.get();
				if (expClasses == null){
					expClasses = new HashSet<>(listeners.size());
					expCL.set(expClasses);
				}
				if (expClasses.add(listener.getClass().getName())){
					LOG.error(exp);
				}
			}
		}
	}

}
