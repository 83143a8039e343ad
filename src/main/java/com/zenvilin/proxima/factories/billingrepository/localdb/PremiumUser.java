package com.zenvilin.proxima.factories.billingrepository.localdb;

import androidx.room.Entity;

/**
 * The premium entitlement, stored in the single row of premium_user once a purchase was granted.
 */
@Entity(tableName = "premium_user")
public class PremiumUser extends Entitlement {

    private final boolean entitled;

    public PremiumUser(boolean entitled) {
        this.entitled = entitled;
    }

    public boolean getEntitled() {
        return entitled;
    }
}
