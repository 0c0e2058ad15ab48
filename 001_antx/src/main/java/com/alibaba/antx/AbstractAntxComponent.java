package com.alibaba.antx;

/**
 * Antx内部组件(plugin)的根基类。
 * 
 */
public abstract class AbstractAntxComponent {

}
