/*
 * Checked exception holding a message and an optional cause.
 */
package ru.privevik.pay.services;

public class PaymentFatalException extends Exception {
    public PaymentFatalException(String msg){
        super (msg);
    }
    public PaymentFatalException(String msg, Throwable e){
        super (msg,e);
    }
}
