/*
 * Four outcomes of handling an event, built from two flags, processed and blocked, where
 * BLOCKED_AND_PROCESSED carries both; or merges two outcomes and without clears one flag.
 */
package com.ixledex.ui;

public enum EventState {
    IGNORED, PROCESSED, BLOCKED, BLOCKED_AND_PROCESSED;

    /**
     * Works as a union of the two flags: the result is blocked if either side is and processed if
     * either side is, so PROCESSED or BLOCKED gives BLOCKED_AND_PROCESSED, and IGNORED or X gives
     * X.
     */
    public final EventState or(final EventState other) {
        if (isBlocked() || other.isBlocked()) {
            if (this == PROCESSED || other == PROCESSED
                    || this == BLOCKED_AND_PROCESSED || other == BLOCKED_AND_PROCESSED) {
                return BLOCKED_AND_PROCESSED;
            } else {
                return BLOCKED;
            }
        } else {
            if (this == IGNORED) {
                return other;
            } else if (other == IGNORED) {
                return this;
            }
            return PROCESSED;
        }
    }

    /**
     * Clears only the flag named by other, so BLOCKED_AND_PROCESSED without PROCESSED gives
     * BLOCKED; an argument of IGNORED or BLOCKED_AND_PROCESSED leaves this unchanged.
     */
    public final EventState without(final EventState other) {
        if (other == PROCESSED) {
            if (this == PROCESSED) {
                return IGNORED;
            } else if (this == BLOCKED_AND_PROCESSED) {
                return BLOCKED;
            }
        } else if (other == BLOCKED) {
            if (this == BLOCKED) {
                return IGNORED;
            } else if (this == BLOCKED_AND_PROCESSED) {
                return PROCESSED;
            }
        }
        return this;
    }

    public final boolean isBlocked() {
        return this == BLOCKED || this == BLOCKED_AND_PROCESSED;
    }
}
