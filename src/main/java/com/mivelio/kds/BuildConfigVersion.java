/*
 * Holds the fixed version string that the bridge returns and the WebView user agent appends.
 */
package com.mivelio.kds;

/** App version, as reported to the web page and in the user agent. */
final class BuildConfigVersion {
  static final String NAME = "1.0.0";
}
