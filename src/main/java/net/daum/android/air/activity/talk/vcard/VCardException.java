/*
 * Checked exception for vCard handling, with an optional message and no cause.
 */
package net.daum.android.air.activity.talk.vcard;

public class VCardException extends Exception {
	private static final long serialVersionUID = 1L;

    public VCardException() {
    }

    public VCardException(String message) {
        super(message);
    }
}
