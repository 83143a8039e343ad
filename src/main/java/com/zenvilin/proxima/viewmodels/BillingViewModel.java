package com.zenvilin.proxima.viewmodels;

import android.app.Activity;
import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;

import com.zenvilin.proxima.factories.billingrepository.BillingRepository;
import com.zenvilin.proxima.factories.billingrepository.localdb.PremiumUser;

/**
 * The screens' side of billing: holds a connection to the store while the screen lives, reads the
 * purchases again, buys premium, and shows the stored premium entitlement (null until granted).
 */
public class BillingViewModel extends AndroidViewModel {

    private final BillingRepository repository;
    private final LiveData<PremiumUser> premiumUserLiveData;

    public BillingViewModel(@NonNull Application application) {
        super(application);
        repository = BillingRepository.getInstance(application);
        repository.startDataSourceConnections();
        premiumUserLiveData = repository.getPremiumUserLiveData();
    }

    public LiveData<PremiumUser> getPremiumUserLiveData() {
        return premiumUserLiveData;
    }

    public void queryPurchases() {
        repository.queryPurchasesAsync();
    }

    public void makePurchase(Activity activity) {
        repository.launchBillingFlow(activity, BillingRepository.SKU_PREMIUM);
    }

    @Override
    protected void onCleared() {
        super.onCleared();
        repository.endDataSourceConnections();
    }
}
