package kd.bos.dataentity.trace;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Where a listener writes what it records of a span: one line per record in the trace log.
 */
public class WriterManager {

    private static final Log LOG = LogFactory.getLog(WriterManager.class);

    public void write(EntityTraceSpanInfo span, String record) {
        // Type save, name order and record x give the line "save.order: x".
        LOG.info(span.getType() + "." + span.getName() + ": " + record);
    }
}
