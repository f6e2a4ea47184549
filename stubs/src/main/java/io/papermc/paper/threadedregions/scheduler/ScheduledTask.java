// Stand-in for Paper's io.papermc.paper.threadedregions.scheduler.ScheduledTask.
package io.papermc.paper.threadedregions.scheduler;

/**
 * Paper's ScheduledTask also has getOwningPlugin, isRepeatingTask and isCancelled; this stub
 * declares only cancel and getExecutionState.
 */
public interface ScheduledTask {

    CancelledState cancel();

    ExecutionState getExecutionState();

    enum CancelledState {
        CANCELLED_BY_CALLER, CANCELLED_ALREADY, NEXT_RUNS_CANCELLED, NEXT_RUNS_CANCELLED_ALREADY, ALREADY_EXECUTED, RUNNING
    }

    enum ExecutionState {
        IDLE, RUNNING, FINISHED, CANCELLED, CANCELLED_RUNNING
    }
}
