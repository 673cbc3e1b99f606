package net.selnorex.reader.result.handler;

import com.google.zxing.client.result.ParsedResult;

/**
 * Handles any sort of URIs.
 */
public final class URIResultHandler extends ResultHandler {

  /**
   * Gets only the parsed result, with no raw Result passed up.
   */
  public URIResultHandler(ParsedResult result) {
    super(result);
  }

}
