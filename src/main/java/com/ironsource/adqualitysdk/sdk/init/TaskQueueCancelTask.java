/*
 * Marks the queue cancelled, then executes the current job, each waiting job and each job in the
 * full list. Only the waiting list is cleared.
 */
package com.ironsource.adqualitysdk.sdk.init;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Iterator;

final class TaskQueueCancelTask extends BaseTask
{
  private ConfigLoader.TaskQueue queue;

  TaskQueueCancelTask(ConfigLoader.TaskQueue taskQueue)
  {
    super();
    this.queue = taskQueue;
  }

  @Override
  public final void run()
    throws UnsupportedEncodingException
  {
    queue.setCancelled(true);
    if (ConfigLoader.TaskQueue.getCurrentJob(queue) != null)
      ConfigLoader.TaskQueue.getCurrentJob(queue).execute();
    // Both lists are copied before iterating, so a job that changes the queue's lists while
    // executing does not disturb these loops.
    Iterator waitingIterator = new ArrayList(ConfigLoader.TaskQueue.waitingJobs(queue)).iterator();
    while (waitingIterator.hasNext())
      ((Job)waitingIterator.next()).execute();
    ConfigLoader.TaskQueue.waitingJobs(queue).clear();
    Iterator allIterator = new ArrayList(ConfigLoader.TaskQueue.allJobs(queue)).iterator();
    while (allIterator.hasNext())
      ((Job)allIterator.next()).execute();
  }
}
