/*
 * Forwards straight to CreerGroupeActivity with the "type" extra set to "activite", then finishes
 * itself so it does not stay on the back stack.
 */
package com.zenvilin.proxima.activities.groupes;

import android.content.Intent;
import android.os.Bundle;

import com.zenvilin.proxima.activities.ProxActivity;

public class CreerActiviteProxyActivity extends ProxActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent=new Intent(this, CreerGroupeActivity.class);
        intent.putExtra("type", "activite");
        startActivity(intent);
        finish();
    }
}
