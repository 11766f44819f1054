package com.ironsource.adqualitysdk.sdk.init;

final class ConfigLoader$TaskQueue$2 extends BaseTask
{
  private ConfigLoader.TaskQueue queue;

  ConfigLoader$TaskQueue$2(ConfigLoader.TaskQueue taskQueue)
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
