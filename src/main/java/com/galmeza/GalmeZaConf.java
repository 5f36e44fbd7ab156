package com.galmeza;

/**
 * 里面包含应用服务器(签名服务器)的地址信息和comet对应的频道信息，用于应用服务器签名验证和
 * 客户端返回错误之后重新连接的验证使用
 */
public class GalmeZaConf {
    public String appServer_sign_url;
    public String connect_comet_sub_url;
    public String connect_comet_url;

    public Channel mAppServerSignChannel = null; // sign channel
    public Channel mCometServerChannel = null;//since user login successed then get commet server channel info
    //消息推送后需要在loop内处理的东西
    public PushMessageHandler mPushMsgHandler = null;
}
