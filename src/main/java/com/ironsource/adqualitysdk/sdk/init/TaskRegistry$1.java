package com.ironsource.adqualitysdk.sdk.init;

final class TaskRegistry$1 extends BaseTask
{
    private TaskRegistry registry;
    private String name;
    private Request.RequestType type;

    TaskRegistry$1(TaskRegistry registry, String name, Request.RequestType type)
    {
        super();
        this.registry = registry;
        this.name = name;
        this.type = type;
    }

    @Override
    public final void run()
    {
        Request request = TaskRegistry.getItem(registry, name);
        if (request != null)
            request.start(type);
    }
}
