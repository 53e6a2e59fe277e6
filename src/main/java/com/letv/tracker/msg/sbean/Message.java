/*
 * Abstract base for message wrappers that send themselves with a priority or save themselves
 * locally, plus shared log texts.
 */
package com.letv.tracker.msg.sbean;

/**
 * Class : Message.
 *
 * Description:
 * Pack to proto message hierarchy.
 */
public abstract class Message {
    protected final static long SECOND_TO_MS = 1000;
    protected final static String SEND_SUCCESSED = "Send success.";
    protected final static String SEND_FAILED = "Send failed, will try later.";

    public abstract void buildMessage();

    public abstract boolean sendToServer(int pri);

    public abstract void saveToLocal(int pri);
}
