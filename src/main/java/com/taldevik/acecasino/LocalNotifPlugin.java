/*
 * Adds nothing to NativePlugin beyond a package-private constructor that hands it the Main
 * activity.
 */
package com.taldevik.acecasino;

import com.telvator.cobra.NativePlugin;

/**
 * Registered as "LocalNotif"; it has no actions of its own, so every hook keeps NativePlugin's
 * default.
 */
public class LocalNotifPlugin extends NativePlugin {

  LocalNotifPlugin(Main main) {
    super(main);
  }
}
