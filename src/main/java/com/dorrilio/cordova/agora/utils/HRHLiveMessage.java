/*
 * A mutable holder for one chat-room message, filled through setters; the list adapter reads only
 * the nickname, the type and the content.
 */
package com.dorrilio.cordova.agora.utils;

/**
 * 直播间消息; messageType 0 = system notice, 1 = chat text, 2 = gift (content is the gift's position)
 */
public class HRHLiveMessage {
    private int roomId;
    private String nickName;
    private int messageType;
    /**
     * For type 2 this is a decimal gift index rather than display text; the adapter turns it into
     * the gift message.
     */
    private String content;
    private int isAudienceSend;
    private int isRead;
    private String time;

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public int getMessageType() {
        return messageType;
    }

    public void setMessageType(int messageType) {
        this.messageType = messageType;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setIsAudienceSend(int isAudienceSend) {
        this.isAudienceSend = isAudienceSend;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public void setTime(String time) {
        this.time = time;
    }
}
