/*
 * ResultHandler subclass forwarding parsed and raw results; ResultHandlerFactory returns it for
 * every parsed type except ADDRESSBOOK.
 */
package net.selnorex.reader.result.handler;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Handles raw text.
 */
public final class TextResultHandler extends ResultHandler {
  
  public TextResultHandler(ParsedResult result,Result rawResult) {
    super(result,rawResult);
  }

}
