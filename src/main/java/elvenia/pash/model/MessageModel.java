/*
 * Plain data holder for one message: a text ID and name, three dates, and two integer settings,
 * each exposed through a matching getter and setter. Every setter stores the argument reference
 * directly and every getter returns it, so a Date passed in or read out is the same object the
 * model holds.
 */
package elvenia.pash.model;

import java.util.Date;

public class MessageModel {

   	private String MessageID;
    private String MessageName;
    /**
     * Reference fields start as null and the int fields start at 0 until a setter is called.
     */
    private Date MessageDate;
    private Date MessagePlayDate;
    private Date MessageReceivedDate;
    private int MessageRepeat;
    private int MessageInterval;

    public String getMessageID() {
        return MessageID;
    }

    public void setMessageID(String messageID) {
        this.MessageID = messageID;
    }

    public String getMessageName() {
        return MessageName;
    }

    public void setMessageName(String messageName) {
        this.MessageName = messageName;
    }

    public Date getMessageDate() {
        return MessageDate;
    }

    /**
     * Stores the caller's Date instance, so later changes to that Date show through
     * getMessageDate; the other Date setters behave the same way.
     */
    public void setMessageDate(Date messageDate) {
        this.MessageDate = messageDate;
    }

    public Date getMessagePlayDate() {
        return MessagePlayDate;
    }

    public void setMessagePlayDate(Date MessagePlayDate) {
        this.MessagePlayDate = MessagePlayDate;
    }

    public int getMessageRepeat() {
        return MessageRepeat;
    }

    public void setMessageRepeat(int messageRepeat) {
        this.MessageRepeat = messageRepeat;
    }

    public int getMessageInterval() {
        return MessageInterval;
    }

    public void setMessageInterval(int messageInterval) {
        this.MessageInterval = messageInterval;
    }

    public Date getMessageReceivedDate() {
        return MessageReceivedDate;
    }

    public void setMessageReceivedDate(Date messageReceivedDate) {
        this.MessageReceivedDate = messageReceivedDate;
    }
}
