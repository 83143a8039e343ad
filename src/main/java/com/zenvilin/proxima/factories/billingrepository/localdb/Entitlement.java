package com.zenvilin.proxima.factories.billingrepository.localdb;

import androidx.room.PrimaryKey;

/**
 * Something the user has bought and keeps. Each kind of entitlement has its own table holding a
 * single row, so the primary key is always 1.
 */
public abstract class Entitlement {

    @PrimaryKey
    private int id = 1;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
