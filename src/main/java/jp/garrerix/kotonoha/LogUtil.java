/*
 * Logging entry point whose log method discards its argument.
 */
package jp.garrerix.kotonoha;

public class LogUtil {
  // ログ出力は無効
  public static final void log(String data) {
  }
}
