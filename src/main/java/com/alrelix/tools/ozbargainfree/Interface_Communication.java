/*
 * Callback receiving messages as a type tag and a string payload.
 */
package com.alrelix.tools.ozbargainfree;

public interface Interface_Communication {

    public void onMessage(String type, String data);
}
