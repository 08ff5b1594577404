package com.valrera.android.xsbusi.module;

/**
 * The common part of every server answer. code "0" is success. timeStamp is set when a config
 * arrives.
 */
public class BaseRespBean {
    public String code;
    public String msg;
    public long timeStamp;
}
