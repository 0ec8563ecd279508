package org.ixledor.helper;

public final class R {
  private R() {}
}
