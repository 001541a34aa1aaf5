/*
 * Callback contract through which the text of a received message is handed to an implementer.
 */
package com.veldalia.sky.pipi;

public interface SmsListener{
    public void messageReceived(String messageText);
}
