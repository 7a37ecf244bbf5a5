package com.lannoro.vis.eagvisentertainment.prefs;

/**
 * Receives the asynchronous reply to sendRequest; RemoteClient ignores the returned string.
 */
public interface ResultProcessor{
    /**
     * 接收接收方返回的String类型数据
     *
     * @param jsonResult 反馈结果的JSON字符串
     * @return 处理后的String
     */
    public String process(String jsonResult);
}
