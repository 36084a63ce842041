/*
 * Server reply holding a status code, a message and a payload of type T.
 */
package com.example.yinleme.zhuanzhuandashi.bean;

/**
 * 服务器的返回
 */
public class BaseSocketBean<T> {
    private int code;
    private String msg;
    private T data;
}
