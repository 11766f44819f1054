/*
 * Keeps the queue's scheduler in step with the loader state: stops the scheduler while the loader
 * is not ready, and resumes it when the loader is ready but the queue is not running.
 */
package com.ironsource.adqualitysdk.sdk.init;

final class TaskQueueSchedulerTask extends BaseTask
{
  private ConfigLoader.TaskQueue queue;

  TaskQueueSchedulerTask(ConfigLoader.TaskQueue taskQueue)
  {
    super();
    this.queue = taskQueue;
  }

  @Override
  public final void run()
  {
    if (!queue.getLoader().getState().isReady())
    {
      ConfigLoader.TaskQueue.getScheduler(queue).stop();
      return;
    }
    if (!queue.isRunning())
      ConfigLoader.TaskQueue.getScheduler(queue).resume();
  }
}
