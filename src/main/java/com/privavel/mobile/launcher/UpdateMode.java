package com.privavel.mobile.launcher;

/** What the launcher asked UpdateService to update. */
public enum UpdateMode {
    Undefined, GameDataUpdate, GameUpdate
}
