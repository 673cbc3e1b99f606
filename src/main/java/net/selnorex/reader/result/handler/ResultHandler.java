package net.selnorex.reader.result.handler;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * A decoded code's parsed result, with the raw result when the decoder gave one.
 */
public abstract class ResultHandler {

  private final ParsedResult result;
  private final Result rawResult;

  ResultHandler(ParsedResult result) {
    this(result, null);
  }

  ResultHandler(ParsedResult result, Result rawResult) {
    this.result = result;
    this.rawResult = rawResult;
  }

  public ParsedResult getResult() {
    return result;
  }

  /**
   * The text as encoded in the code; without a raw result, the parsed result's display text.
   */
  public CharSequence getRawText() {
    return rawResult == null ? result.getDisplayResult() : rawResult.getText();
  }
}
