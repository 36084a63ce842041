package com.example.yinleme.zhuanzhuandashi.base;

/**
 * 界面创建的presenter
 */
public class BasePresent {
}
