/*
 * Constructor-only ResultHandler subclass that takes only the parsed result; ResultHandlerFactory
 * sends WIFI results to TextResultHandler instead.
 */
package net.selnorex.reader.result.handler;

import com.google.zxing.client.result.ParsedResult;

/**
 * Handles WiFi network join parameters.
 */
public final class WifiResultHandler extends ResultHandler {

  public WifiResultHandler(ParsedResult result) {
    super(result);
  }

}
