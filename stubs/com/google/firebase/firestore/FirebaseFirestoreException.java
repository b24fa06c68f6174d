// Stand-in for the doc store library's FirebaseFirestoreException, as a pending task gets it on a user change.
package com.google.firebase.firestore;

public final class FirebaseFirestoreException extends Exception {
    /**
     * This carries no error code, unlike the real class, whose constructors take a Code.
     */
    public FirebaseFirestoreException() {
        super("Pending task cancelled because the signed-in user changed.");
    }
}
