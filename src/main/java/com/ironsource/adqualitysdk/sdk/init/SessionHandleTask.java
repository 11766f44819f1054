/*
 * A deferred call that, when run, passes the name and JSON data given at construction to
 * Session.handle for the held session.
 */
package com.ironsource.adqualitysdk.sdk.init;

import org.json.JSONObject;

final class SessionHandleTask extends BaseTask
{
  private Session session;
  private String name;
  private JSONObject data;

  SessionHandleTask(Session session, String name, JSONObject data)
  {
    super();
    this.session = session;
    this.name = name;
    this.data = data;
  }

  @Override
  public final void run()
  {
    Session.handle(session, name, data);
  }
}
