/*
 * Serializable callback contract with one no-argument method called on close, so implementations
 * can travel with serialized objects.
 */
package com.quararex.sysdev.act.callback;

import java.io.Serializable;

public interface ICloseCallback extends Serializable {

    /**
     * 关闭时回调
     */
    public void onClose();

}
