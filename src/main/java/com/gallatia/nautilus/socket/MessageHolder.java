/*
 * Mutable wrapper holding one BaseMessage for a SendTask; getMessage returns null until setMessage
 * is called.
 */
package com.gallatia.nautilus.socket;

import com.gallatia.nautilus.socket.message.BaseMessage;

public class MessageHolder {
    private BaseMessage message;

    public void setMessage(BaseMessage message){
        this.message = message;
    }

    public BaseMessage getMessage(){
        return message;
    }
}
