package com.zenvilin.proxima.factories.billingrepository.localdb;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

/**
 * Local copy of the entitlements, so premium is known without asking the store. One instance per
 * process; Room builds LocalBillingDb_Impl, written by hand since Room's processor is not run.
 */
@Database(entities = {PremiumUser.class}, version = 1, exportSchema = false)
public abstract class LocalBillingDb extends RoomDatabase {

    private static volatile LocalBillingDb INSTANCE = null;

    public abstract EntitlementsDao entitlementsDao();

    public static LocalBillingDb getInstance(Context context) {
        if (INSTANCE == null) {
            synchronized (LocalBillingDb.class) {
                if (INSTANCE == null)
                    INSTANCE = Room.databaseBuilder(context.getApplicationContext(), LocalBillingDb.class, "purchase_db").build();
            }
        }
        return INSTANCE;
    }
}
