package com.lannoro.vis.eagvisentertainment.prefs;

/**
 * 订阅消息时的回调接口
 */
public interface MessageCallback {
    /**
     * 接收订阅的消息
     *
     * @param message 订阅消息
     */
    public void onMessage(String message);
}
