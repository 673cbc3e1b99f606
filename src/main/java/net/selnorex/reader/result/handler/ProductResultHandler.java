/*
 * Constructor-only ResultHandler subclass forwarding parsed and raw results; ResultHandlerFactory
 * sends PRODUCT results to TextResultHandler instead.
 */
package net.selnorex.reader.result.handler;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Handles products.
 */
public final class ProductResultHandler extends ResultHandler {
  
  public ProductResultHandler(ParsedResult result, Result rawResult) {
    super(result, rawResult);
  }

}
