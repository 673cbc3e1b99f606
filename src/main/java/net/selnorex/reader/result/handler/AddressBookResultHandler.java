/*
 * Result handler for address book entries; it adds nothing to the base and keeps the raw result it
 * is given.
 */
package net.selnorex.reader.result.handler;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;

/**
 * Handles address book entries (vCard, MECARD).
 */
public final class AddressBookResultHandler extends ResultHandler {

  public AddressBookResultHandler(ParsedResult result, Result rawResult) {
    super(result, rawResult);
  }
}
