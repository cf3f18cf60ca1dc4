// Stand-in for the update checker library: how an available update would be shown.
package com.github.javiersantos.appupdater.enums;

public enum Display {
    DIALOG,
    NOTIFICATION
}
