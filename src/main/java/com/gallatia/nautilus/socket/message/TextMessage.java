/*
 * Text payload that WriteThread sends as the raw bytes of content.
 */
package com.gallatia.nautilus.socket.message;

public class TextMessage extends BaseMessage {
    public String content;
}
