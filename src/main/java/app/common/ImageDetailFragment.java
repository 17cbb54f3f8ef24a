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
    public void b(Bundle savedInstanceState) {
        super.b(savedInstanceState);

        // extra_image_type chooses the URL prefix, with extra_image_data appended. Any other or
        // missing type leaves imageUrl null. Without arguments imageUrl keeps its current value.
        Bundle args = g_3;
        if (args != null) {
            switch (args.getString("extra_image_type", "")) {
                case "listing":
                    imageUrl = "https://photo.app.example/photo/400/" + g_3.getString("extra_image_data");
                    break;
                case "preListing":
                    imageUrl = "https://photo.app.example/photo/orig/" + g_3.getString("extra_image_data");
                    break;
                default:
                    imageUrl = null;
                    break;
            }
        }
    }

    @Override
    public View a(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attach set to false, because the fragment's container adds
        // the returned view.
        final View v = inflater.inflate(R.layout.image_detail_fragment, container, false);
        imageView = (ImageView) v.findViewById(R.id.imageView);
        return v;
    }

    @Override
    public void a(Bundle savedInstanceState) {
        F = true;
        // Uses the imageView assigned in a(LayoutInflater, ...), so that method must run before
        // this one.
        a.b.k.v.i(m())
                .a(imageUrl)
                .b(R.drawable.empty_photo)
                .a(R.drawable.photo_error)
                .a(imageView);
    }
}
