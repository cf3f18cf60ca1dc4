package com.valvador.hidechat;

import java.lang.reflect.Field;

/**
 * Shared test set-up: the curtain handler is a singleton that would keep the first test's activity.
 */
final class TestSupport {
    private TestSupport() {
    }

    static void resetCurtain() throws Exception {
        Field instance = MaskViewHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
