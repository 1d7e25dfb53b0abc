package com.privavel.mobile.launcher;

/** Result of UpdateService's check, sent as "status" with message 5. */
public enum GameStatus {
    Unknown, Updated, UpdateRequired, GameUpdateRequired
}
