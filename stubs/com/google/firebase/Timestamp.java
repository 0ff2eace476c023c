// Stand-in for Firebase core (not served here): a point in time stored in Firestore.
package com.google.firebase;

import java.util.Date;

public final class Timestamp {
    private final long millis;

    public Timestamp(Date date) {
        millis = date.getTime();
    }

    public Date toDate() {
        return new Date(millis);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Timestamp && ((Timestamp) other).millis == millis;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(millis);
    }

    @Override
    public String toString() {
        // Firebase's Timestamp prints seconds and nanoseconds; this stub prints the date.
        return "Timestamp(" + toDate() + ")";
    }
}
