/*
 * Callbacks fired when a MaskViewHandler is attached or detached.
 */
package com.valvador.hidechat;

public interface MaskViewListener {
    void onHandlerAttached(MaskViewHandler maskViewHandler);

    void onHandlerDetached(MaskViewHandler maskViewHandler);
}
