/*
 * Only passes the Main activity to NativePlugin; it adds no fields or methods.
 */
package com.taldevik.acecasino;

import com.telvator.cobra.NativePlugin;

/**
 * Registered as "Leanplum"; it has no actions of its own, so every hook keeps NativePlugin's
 * default.
 */
public class LeanplumPlugin extends NativePlugin {

  LeanplumPlugin(Main main) {
    super(main);
  }
}
