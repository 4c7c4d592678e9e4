package com.tencent.qnet.global;

/**
 * 全局定义：HTTP 请求结果类型和界面消息类型
 */
public class QnetGlobalDefine {

    // HttpProcessor 返回结果的类型
    public enum QNET_HTTP_RESP_TYPE {
        HTTP_RESP_SUCCESS,
        HTTP_RESP_TIMEOUT,
        HTTP_RESP_UNDEFINED
    }

    // 发给 MainActivity 的消息类型（msg.arg1 = ordinal()）
    public enum QnetMessageType {
        MS_NET_PROPOSAL_LOADED,
        MS_NET_PROPOSAL_LOAD_FAILED
    }
}
