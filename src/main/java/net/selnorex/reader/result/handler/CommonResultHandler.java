/*
 * ResultHandler subclass that only forwards the parsed and raw results to its superclass
 * constructor.
 */
package net.selnorex.reader.result.handler;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

public class CommonResultHandler extends ResultHandler {

  public CommonResultHandler(ParsedResult result, Result rawResult) {
    super(result, rawResult);
  }
}
