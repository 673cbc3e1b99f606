/*
 * Constructor-only ResultHandler subclass forwarding parsed and raw results; ResultHandlerFactory
 * sends ISBN results to TextResultHandler instead.
 */
package net.selnorex.reader.result.handler;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Handles ISBN numbers.
 */
public final class ISBNResultHandler extends ResultHandler {

  public ISBNResultHandler(ParsedResult result, Result rawResult) {
    super(result, rawResult);
  }
  
}
