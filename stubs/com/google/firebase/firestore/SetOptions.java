// Stand-in for Cloud Firestore (not served here).
package com.google.firebase.firestore;

/**
 * Only merge() is offered; Firestore's mergeFields and mergeFieldPaths options are absent.
 */
public final class SetOptions {
    final boolean merge;

    private SetOptions(boolean merge) {
        this.merge = merge;
    }

    public static SetOptions merge() {
        return new SetOptions(true);
    }
}
