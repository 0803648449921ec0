// Stand-in for the Firebase Realtime Database's com.google.firebase.database.Transaction (its real
// client half needs the Play services app on the phone and Google's servers, which this host
// lacks).
package com.google.firebase.database;

public class Transaction {

    /**
     * doTransaction gets the location's current data; onComplete follows on the calling thread,
     * without waiting for the main looper.
     */
    public interface Handler {
        Result doTransaction(MutableData currentData);

        void onComplete(DatabaseError error, boolean committed, DataSnapshot currentData);
    }

    public static class Result {
        private final boolean success;
        private final MutableData data;

        private Result(boolean success, MutableData data) {
            this.success = success;
            this.data = data;
        }

        boolean isSuccess() {
            return success;
        }

        MutableData getData() {
            return data;
        }
    }

    public static Result success(MutableData resultData) {
        return new Result(true, resultData);
    }

    public static Result abort() {
        return new Result(false, null);
    }
}
