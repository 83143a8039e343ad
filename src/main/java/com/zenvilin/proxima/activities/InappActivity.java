package com.zenvilin.proxima.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.ViewModelProvider;

import com.zenvilin.proxima.R;
import com.zenvilin.proxima.viewmodels.BillingViewModel;

/**
 * Purchase screen of premium. The buy button opens the store's purchase flow; the screen follows
 * the stored premium entitlement, which only a granted purchase sets.
 */
public class InappActivity extends AppCompatActivity {

    BillingViewModel billingViewModel;
    Button btnAcheter;
    TextView txtPremiumActif;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inapp);

        btnAcheter = findViewById(R.id.btn_acheter);
        txtPremiumActif = findViewById(R.id.txt_premium_actif);

        billingViewModel = new ViewModelProvider(this).get(BillingViewModel.class);
        billingViewModel.getPremiumUserLiveData().observe(this, premiumUser -> {
            boolean premium = premiumUser != null && premiumUser.getEntitled();
            btnAcheter.setVisibility(premium ? View.GONE : View.VISIBLE);
            txtPremiumActif.setVisibility(premium ? View.VISIBLE : View.GONE);
        });
        // A purchase made before (other device, reinstall) is granted again.
        billingViewModel.queryPurchases();
    }

    public void acheter(View view) {
        billingViewModel.makePurchase(this);
    }
}
