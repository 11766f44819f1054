/*
 * Executes the job immediately when the queue is running. Otherwise it adds the job to the waiting
 * list, which the cancel task executes and empties and the clear task empties.
 */
package com.ironsource.adqualitysdk.sdk.init;

import java.io.UnsupportedEncodingException;

final class TaskQueueRunOrWaitTask extends BaseTask
{
  private ConfigLoader.TaskQueue queue;
  private Job job;

  TaskQueueRunOrWaitTask(ConfigLoader.TaskQueue taskQueue, Job job)
  {
    super();
    this.queue = taskQueue;
    this.job = job;
  }

  @Override
  public final void run()
    throws UnsupportedEncodingException
  {
    if (queue.isRunning())
    {
      job.execute();
      return;
    }
    ConfigLoader.TaskQueue.waitingJobs(queue).add(job);
  }
}
