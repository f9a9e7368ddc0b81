/*
 * Stand-in for the platform's kd.bos.util.JVMMemoryUsage: the heap left, from the runtime's
 * figures.
 */
package kd.bos.util;

public final class JVMMemoryUsage {

    private JVMMemoryUsage() {
    }

    /**
     * The heap still available in MB: the maximum less what is in use.
     */
    public static long getLeftMemory_MB() {
        Runtime runtime = Runtime.getRuntime();
        return (runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())) / 1024 / 1024;
    }
}
