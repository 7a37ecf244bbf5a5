package com.lannoro.vis.eagvisentertainment.prefs;

/**
 * UI页面连接远程服务的回调接口
 *
 */
public interface ConnectionListener {
    /**
     * 服务连接完成
     */
    public void onConnected();

    /**
     * 服务连接断开
     */
    public void onDisconnected();
}
