/*
 * Full-screen photo pager. It reads the photo type and the list of file names from the launching
 * intent, builds one ImageDetailFragment per name on demand, and opens at the requested page only
 * on first creation.
 */
package com.welvozo.android;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.common.ImageDetailFragment;

import com.homeonthephone.android.R;

import java.util.ArrayList;

/**
 * Shows listing or pre-listing photos full screen, one ImageDetailFragment page per photo.
 *
 * Extras: photoType ("listing" or "preListing"), imageList (the photo file names) and currentItem
 * (the page the viewer opens at).
 */
public class PhotoDetailActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);

        Intent intent = getIntent();
        final String photoType = intent.getStringExtra("photoType");
        final ArrayList<String> imageList = intent.getStringArrayListExtra("imageList");

        ViewPager pager = findViewById(R.id.photo_pager);
        // FragmentStatePagerAdapter keeps only nearby pages as fragments and saves the rest as
        // state, and the behavior flag resumes just the visible page.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager(),
                FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {
            @Override
            public int getCount() {
                // A missing list gives zero pages, so getItem is never called with a null list.
                return imageList == null ? 0 : imageList.size();
            }

            @Override
            public Fragment getItem(int position) {
                // ImageDetailFragment builds the photo URL from these two arguments.
                Bundle args = new Bundle();
                args.putString("extra_image_type", photoType);
                args.putString("extra_image_data", imageList.get(position));
                ImageDetailFragment fragment = new ImageDetailFragment();
                fragment.setArguments(args);
                return fragment;
            }
        });

        // On recreation the pager restores the page the user was on.
        if (savedInstanceState == null) {
            // This runs after setAdapter so there are pages to select, and ViewPager clamps an
            // index past the end to the last page.
            pager.setCurrentItem(intent.getIntExtra("currentItem", 0));
        }
    }
}
