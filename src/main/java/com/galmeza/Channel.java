/*
 * Plain mutable holder for one comet channel's cname, seq, token and noop values.
 */
package com.galmeza;

/**
 * <p>
 * Comet服务器分配的频道信息
 */
public class Channel {
    public String cname;
    public int seq;
    public String token;
    public int noop;
}
