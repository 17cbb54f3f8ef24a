/*
 * Fragment showing one full image. onCreate builds the image URL from its arguments, onCreateView
 * inflates the layout and keeps its ImageView, and onActivityCreated loads the URL into that view
 * with Glide. A placeholder shows while the image loads and an error drawable shows on failure.
 */
package app.common;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.homeonthephone.android.R;

public class ImageDetailFragment extends Fragment {
    public String imageUrl;
    public ImageView imageView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // The type picks one of two path prefixes to put before extra_image_data. A missing or
            // unknown type leaves imageUrl null, and so do missing arguments.
            switch (args.getString("extra_image_type", "")) {
                case "listing":
                    imageUrl = "https://photo.app.example/photo/400/" + getArguments().getString("extra_image_data");
                    break;
                case "preListing":
                    imageUrl = "https://photo.app.example/photo/orig/" + getArguments().getString("extra_image_data");
                    break;
                default:
                    imageUrl = null;
                    break;
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        imageView = (ImageView) v.findViewById(R.id.imageView);
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses the imageView assigned in onCreateView, so that method must run before
        // this one.
        com.welvozo.android.AppUtils.getGlide(getContext())
                .load(imageUrl)
                .placeholder(R.drawable.empty_photo)
                .error(R.drawable.photo_error)
                .into(imageView);
    }
}
