package com.midara.applovin;

/** The life of one ad wrapper: Created, Loading, Ready, InProgress, Used. */
public enum AdState {
    Created,
    Loading,
    Ready,
    InProgress,
    Used
}
