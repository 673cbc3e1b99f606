/*
 * ResultHandler subclass that only passes the parsed result to its superclass;
 * ResultHandlerFactory never creates it.
 */
package net.selnorex.reader.result.handler;

import com.google.zxing.client.result.ParsedResult;

/**
 * Handles email addresses.
 */
public final class EmailAddressResultHandler extends ResultHandler {

  public EmailAddressResultHandler(ParsedResult result) {
    super(result);
  }
  
}
