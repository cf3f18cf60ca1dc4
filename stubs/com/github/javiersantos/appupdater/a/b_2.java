// Stand-in for the update checker library: how an available update would be shown.
package com.github.javiersantos.appupdater.a;

public enum b_2 {
    DIALOG,
    NOTIFICATION
}
