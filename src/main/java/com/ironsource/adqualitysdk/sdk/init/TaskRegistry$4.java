package com.ironsource.adqualitysdk.sdk.init;

final class TaskRegistry$4 extends BaseTask
{
  private TaskRegistry registry;
  private String name;
  private Message message;
  private boolean flag;

  TaskRegistry$4(TaskRegistry registry, String name, Message message, boolean flag)
  {
    super();
    this.registry = registry;
    this.name = name;
    this.message = message;
    this.flag = flag;
  }

  @Override
  public final void run()
  {
    Request request = TaskRegistry.getItem(registry, name);
    if (request != null)
      request.handle(message);
  }
}
