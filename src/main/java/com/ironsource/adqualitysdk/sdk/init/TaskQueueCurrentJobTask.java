/*
 * Makes a job the queue's current job and executes it at once when the queue is running; otherwise
 * it stays set so that the cancel task still executes it.
 */
package com.ironsource.adqualitysdk.sdk.init;

import java.io.UnsupportedEncodingException;

final class TaskQueueCurrentJobTask extends BaseTask
{
  private ConfigLoader.TaskQueue queue;
  private Job job;

  TaskQueueCurrentJobTask(ConfigLoader.TaskQueue taskQueue, Job job)
  {
    super();
    this.queue = taskQueue;
    this.job = job;
  }

  @Override
  public final void run()
    throws UnsupportedEncodingException
  {
    ConfigLoader.TaskQueue.setCurrentJob(queue, job);
    if (queue.isRunning())
      job.execute();
  }
}
