package expo.modules.xunyuamap;

public final class R {
  private R() {}
}
