/*
 * Drops every waiting and listed job and unsets the current job without executing any of them,
 * unlike the cancel task.
 */
package com.ironsource.adqualitysdk.sdk.init;

final class TaskQueueClearTask extends BaseTask
{
  private ConfigLoader.TaskQueue queue;

  TaskQueueClearTask(ConfigLoader.TaskQueue taskQueue)
  {
    super();
    this.queue = taskQueue;
  }

  @Override
  public final void run() {
    ConfigLoader.TaskQueue.waitingJobs(queue).clear();
    ConfigLoader.TaskQueue.allJobs(queue).clear();
    ConfigLoader.TaskQueue.setCurrentJob(queue, null);
  }
}
