package com.elrilia.networkbroadcast;

import android.os.Bundle;

/**
 * Pairs an action with its extras. Both are stored as given and may be null.
 */
public final class AuxBroadcast {
  public static final int $stable = 8;
  private final String action;
  private final Bundle extras;

  public AuxBroadcast(String action, Bundle extras) {
    this.action = action;
    this.extras = extras;
  }

  public final String getAction() {
    return this.action;
  }

  public final Bundle getExtras() {
    return this.extras;
  }
}
