package com.miviria.divestory.frgs.utils;

/** Outcome of a paged load: OK with rows, OK with none left, failed, or no reply from the server. */
public enum TaskResult {
    OK, OK_NO_DATA, NG, NG_NO_NETWORK
}
