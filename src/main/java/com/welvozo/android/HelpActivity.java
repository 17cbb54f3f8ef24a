/*
 * Lists two support options, call and email, and opens the matching system action when one is
 * tapped. Each action starts only when AppUtils.canHandle accepts the intent. The toolbar's up
 * button simply finishes the screen.
 */
package com.welvozo.android;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.homeonthephone.android.R;

public class HelpActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {
    @Override
    public void onCreate(@Nullable Bundle savedState) {
        super.onCreate(savedState);
        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // The order of these strings fixes the positions onItemClick switches on: 0 is call and 1
        // is email.
        String[] supportOptions = {getResources().getString(R.string.support_list_call),
                getResources().getString(R.string.support_list_email)};
        ListView supportList = (ListView) findViewById(R.id.simple_list);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,
                android.R.layout.simple_list_item_1, supportOptions);
        supportList.setAdapter(adapter);
        supportList.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent supportAction = null;
        switch (position) {
            case 0:
                supportAction = new Intent(Intent.ACTION_DIAL);
                // The dial URI is tel:+1 followed by the support_phone string, which pre-fills the
                // dialer without placing the call.
                supportAction.setData(Uri.parse("tel:+1" + getString(R.string.support_phone)));
                // When AppUtils.canHandle returns false, nothing is started.
                if (! AppUtils.canHandle(this, supportAction)) {
                    return;
                }
                break;
            case 1:
                supportAction = new Intent(Intent.ACTION_SENDTO);
                // SENDTO with a mailto URI limits the choice to email apps. The subject comes from
                // a string resource.
                supportAction.setData(Uri.parse("mailto:" + getString(R.string.support_email)));
                supportAction.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.support_email_subject));
                if (! AppUtils.canHandle(this, supportAction)) {
                    return;
                }
                break;
        }

        // A position other than 0 or 1 leaves supportAction null, so nothing starts.
        if (supportAction != null) {
            startActivity(supportAction);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        int menuItemId = menuItem.getItemId();
        if (menuItemId == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }
}
