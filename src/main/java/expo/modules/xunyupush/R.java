package expo.modules.xunyupush;

public final class R {
  private R() {}
}
