package com.ironsource.adqualitysdk.sdk.init;

final class Session$2$5 extends BaseTask
{
  private Session$2 owner;

  Session$2$5(Session$2 owner)
  {
    super();
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    Session.getController(owner.session).refresh();
  }
}
