/*
 * Picks a ResultHandler for a decoded barcode. ZXing's ResultParser turns the raw result into a
 * typed ParsedResult, and only the ADDRESSBOOK type gets a handler of its own.
 */
package net.selnorex.reader.result.handler;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ParsedResultType;
import com.google.zxing.client.result.ResultParser;

public final class ResultHandlerFactory {

	private ResultHandlerFactory() {
	}

	public static ResultHandler makeResultHandler(Result rawResult) {
		ParsedResult result = parseResult(rawResult);
		ParsedResultType type = result.getType();

		if (type.equals(ParsedResultType.ADDRESSBOOK)) {
			return new AddressBookResultHandler(result, rawResult);
		} 
		// Every other parsed type, such as URI or WIFI, gets the text handler.
		return new TextResultHandler(result, rawResult);
	}

	private static ParsedResult parseResult(Result rawResult) {
		return ResultParser.parseResult(rawResult);
	}
}
