/*
 * The list is loaded synchronously on the main thread during onCreate, so every creation,
 * including after a rotation, rereads the asset.
 */
package com.brisania.earphonemodeoffon.ads;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brisania.earphonemodeoffon.beta.R;

import ads.AppListLoader;
import ads.AppsAdapter;

/**
 * Lists the bundled promoted apps; tapping one opens its store page.
 */
public class InAppAdsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_in_app_ads);
        // The layout must contain in_app_ads_list. Otherwise findViewById returns null and the
        // next line throws.
        RecyclerView list = findViewById(R.id.in_app_ads_list);
        list.setLayoutManager(new LinearLayoutManager(this));
        // When the asset is unreadable the loader returns an empty list, and the screen shows no
        // rows.
        list.setAdapter(new AppsAdapter(new AppListLoader(this, "DO_NOTHING").loadApps()));
    }
}
