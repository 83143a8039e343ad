package com.zenvilin.proxima.factories.billingrepository.localdb;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;
import androidx.room.Update;

/**
 * Access to the entitlement tables. The committed EntitlementsDao_Impl implements it; the bodies of
 * the two generic writes live in DefaultImpls, where Kotlin puts the default methods of an
 * interface, and the _Impl runs them inside its transaction.
 */
@Dao
public interface EntitlementsDao {

    @Transaction
    void insert(Entitlement... entitlements);

    @Transaction
    void update(Entitlement... entitlements);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(PremiumUser premium);

    @Update
    void update(PremiumUser premium);

    @Delete
    void delete(PremiumUser premium);

    @Query("SELECT * FROM premium_user LIMIT 1")
    LiveData<PremiumUser> getPremiumUser();

    final class DefaultImpls {

        private DefaultImpls() {
        }

        // Each entitlement goes to the write of its own table.
        public static void insert(EntitlementsDao dao, Entitlement... entitlements) {
            for (Entitlement entitlement : entitlements) {
                if (entitlement instanceof PremiumUser)
                    dao.insert((PremiumUser) entitlement);
            }
        }

        public static void update(EntitlementsDao dao, Entitlement... entitlements) {
            for (Entitlement entitlement : entitlements) {
                if (entitlement instanceof PremiumUser)
                    dao.update((PremiumUser) entitlement);
            }
        }
    }
}
