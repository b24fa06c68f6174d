// Stand-in for the doc store library's user-change exception b_2.
package com.google.firebase.firestore;

public final class b_2 extends Exception {
    public b_2() {
        super("Pending task cancelled because the signed-in user changed.");
    }
}
