package kd.bos.dataentity.trace;

/**
 * TODO(trace helper)
 */
public class WriterManager {
}
