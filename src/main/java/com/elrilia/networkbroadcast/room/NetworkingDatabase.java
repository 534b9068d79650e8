/*
 * Abstract Room database exposing FilesDisposabilityDao, shared process-wide through
 * Companion.getDatabase, which builds it at most once using double-checked locking on the volatile
 * instance field.
 */
package com.elrilia.networkbroadcast.room;

import dao.FilesDisposabilityDao;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

public abstract class NetworkingDatabase extends RoomDatabase {
    public abstract FilesDisposabilityDao getFilesDisposabilityDao();

    /**
     * Volatile so a thread that reads a non-null value outside the lock sees a fully built
     * database.
     */
    private static volatile NetworkingDatabase instance;

    public static final class Companion {
        private Companion() {
            // no-op
        }

        public final NetworkingDatabase getDatabase(Context context) {
            NetworkingDatabase networkingDatabase = getInstance();
            if (networkingDatabase == null) {
                synchronized (this) {
                    // Re-reading inside the lock stops two threads that both saw null from each
                    // building a database.
                    networkingDatabase = getInstance();
                    if (networkingDatabase == null) {
                        // The application context is used so the database does not keep a
                        // shorter-lived context alive.
                        RoomDatabase database = Room.databaseBuilder(context.getApplicationContext(), NetworkingDatabase.class, "networkignsdk.db").b().a();
                        NetworkingDatabase body = (NetworkingDatabase) database;
                        NetworkingDatabase.setInstance(body);
                        networkingDatabase = body;
                    }
                }
            }

            return networkingDatabase;
        }
    }

    public static final NetworkingDatabase getInstance() {
        return instance;
    }

    public static final void setInstance(NetworkingDatabase networkingDatabase) {
        instance = networkingDatabase;
    }

    public static final Companion Companion = new Companion();
}
