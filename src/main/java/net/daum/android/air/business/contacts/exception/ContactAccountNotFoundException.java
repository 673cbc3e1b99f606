package net.daum.android.air.business.contacts.exception;

/**
 * The app's account is not in the AccountManager.
 */
public class ContactAccountNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;
}
