package com.privavel.mobile.launcher;

/** What UpdateService is doing, sent as "status" with message 4. */
public enum UpdateStatus {
    Undefined, CheckUpdate, DownloadGameData, DownloadGame
}
