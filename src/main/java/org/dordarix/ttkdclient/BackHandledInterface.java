/*
 * Lets a host be told which BackHandledFragment is currently selected.
 */
package org.dordarix.ttkdclient;

public interface BackHandledInterface{

    /**
     * 回调接口的设置
     */
    void setSelectedFragment(BackHandledFragment selectedFragment);
}
