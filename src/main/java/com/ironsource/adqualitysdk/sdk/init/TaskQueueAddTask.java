/*
 * Appends a job to the queue's full job list and executes it at once if the queue is already
 * running; otherwise the job stays in that list until the cancel task executes it.
 */
package com.ironsource.adqualitysdk.sdk.init;

import java.io.UnsupportedEncodingException;

final class TaskQueueAddTask extends BaseTask
{
  private ConfigLoader.TaskQueue queue;
  private Job job;

  TaskQueueAddTask(ConfigLoader.TaskQueue taskQueue, Job job)
  {
    super();
    this.queue = taskQueue;
    this.job = job;
  }

  @Override
  public final void run()
    throws UnsupportedEncodingException
  {
    ConfigLoader.TaskQueue.allJobs(queue).add(job);
    if (queue.isRunning())
      job.execute();
  }
}
