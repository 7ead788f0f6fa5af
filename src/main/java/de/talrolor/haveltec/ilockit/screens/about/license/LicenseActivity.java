/*
 * Lists the names of four bundled libraries and opens a detail screen for the one tapped. The
 * toolbar shows the screen title together with the current lock's nickname, or its name when no
 * nickname is set. When an entry is tapped, its list position is put into the detail screen's
 * intent under the key "LICENSE_ID".
 */
package de.talrolor.haveltec.ilockit.screens.about.license;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.about.license.licensedetails.LicenseDetailActivity;
import de.talrolor.haveltec.ilockit.screens.common.BaseActivity;
import de.talrolor.haveltec.ilockit.storage.SharedPreferencesManager;

public class LicenseActivity extends BaseActivity {

    private SharedPreferencesManager sharedPreferencesManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_license);

        sharedPreferencesManager = SharedPreferencesManager.getInstance();

        // Only a null nickname falls back to the lock name; an empty nickname is still shown as
        // is.
        String name = StartApplication.getLock().getNickName() == null? StartApplication.getLock().getName() : StartApplication.getLock().getNickName();
        setToolbarText(getString(R.string.activity_license), name);

        ListView listView = findViewById(R.id.activity_license_lv);

        // The array order is the contract with the detail screen, because only the position is
        // sent: tapping "Picasso" sends 3, and reordering or inserting entries shifts every later
        // index.
        String[] elements = new String[] {
                "android-gif-drawable",
                "Transitions-Everywhere",
                "lottie-android",
                "Picasso"

        };

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(LicenseActivity.this, android.R.layout.simple_list_item_1, elements);
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent intent = new Intent(LicenseActivity.this, LicenseDetailActivity.class);
                // The position i is passed as an int, not the displayed string, so the detail
                // screen receives the array index.
                intent.putExtra("LICENSE_ID", i);
                startActivity(intent);
            }
        });
    }
}
