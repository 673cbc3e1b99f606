package net.daum.android.air.business.contacts.exception;

public class ContactSyncException extends Exception {
    private static final long serialVersionUID = 1L;
}
