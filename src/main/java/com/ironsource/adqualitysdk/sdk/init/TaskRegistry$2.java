package com.ironsource.adqualitysdk.sdk.init;

final class TaskRegistry$2 extends BaseTask
{
  private TaskRegistry registry;
  private String name;
  private Request.ResponseType responseType;

  TaskRegistry$2(TaskRegistry registry, String name, Request.ResponseType responseType)
  {
    super();
    this.registry = registry;
    this.name = name;
    this.responseType = responseType;
  }

  @Override
  public final void run()
  {
    Request request = TaskRegistry.getItem(registry, name);
    if (request != null)
      request.setResponseType(responseType);
  }
}
