package com.ironsource.adqualitysdk.sdk.init;

final class TaskRegistry$5 extends BaseTask
{
  private TaskRegistry registry;

  TaskRegistry$5(TaskRegistry registry)
  {
    super();
    this.registry = registry;
  }

  @Override
  public final void run()
  {
    TaskRegistry.getItems(registry).clear();
    TaskRegistry.setItems(registry, null);
  }
}
