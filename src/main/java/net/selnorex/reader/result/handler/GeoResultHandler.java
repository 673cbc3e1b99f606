/*
 * Constructor-only ResultHandler subclass that takes the parsed result without the raw Result;
 * ResultHandlerFactory never creates it.
 */
package net.selnorex.reader.result.handler;

import com.google.zxing.client.result.ParsedResult;

/**
 * Handles geographic coordinates.
 */
public final class GeoResultHandler extends ResultHandler {

  public GeoResultHandler(ParsedResult result) {
    super(result);
  }

}
