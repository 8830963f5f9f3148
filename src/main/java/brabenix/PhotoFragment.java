package brabenix;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import brabenix.mobileblog.R;

public class PhotoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_photo, container, false);

        // Get the GridView
        GridView gridView = v.findViewById(R.id.myGrid);

        // Set up the grid view
        gridView.setAdapter(new PhotoAdapter());
        // The tapped grid position goes straight to pickPhoto, so position numbering must match
        // getView: 5 is the camera tile.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Get activity so method within it can be called
                mobileblogActivity namedActivity = (mobileblogActivity) getActivity();
                namedActivity.pickPhoto(position);
            }
        });

        return v;
    }

    public class PhotoAdapter extends BaseAdapter {

        /**
         * Items are identified only by position, so there is no item object to return.
         */
        @Override
        public Object getItem(int position) { return null; }

        /**
         * Five album tiles before API level R; from R on, a sixth tile at position 5 opens the
         * camera.
         */
        public final int getCount() {
            //  Add option to open camera
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
                return 5;
            }
            return 6;
        }

        public final long getItemId(int position) {
            return position;
        }

        // create a new ImageView for each item referenced by the Adapter
        public View getView(int position, View convertView, ViewGroup parent) {

            // Let's get the current activity
            mobileblogActivity namedActivity = (mobileblogActivity) getActivity();

            // If this photo is not already stored then create it and store for future use
            ImageView photoView = namedActivity.photoViews[position];
            if (photoView == null) {

                photoView = new ImageView(getActivity().getApplicationContext());
                if (position == 5) {
                    photoView.setImageResource(R.drawable.camera);
                } else {
                    photoView.setImageResource(R.drawable.album);
                }
                photoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // Converts 36 dp to pixels, rounded to nearest: at density 2.0, 36 * 2 + 0.5 gives
                // 72.
                int prop = (int) (36 * getResources().getDisplayMetrics().density + 0.5f);
                // Each tile is a 108 dp square, which is 216 px at density 2.0.
                photoView.setLayoutParams(new AbsListView.LayoutParams(prop * 3, prop * 3));
                namedActivity.photoViews[position] = photoView;
            } else if (photoView.getParent() != null && photoView.getParent() != parent) {
                // The stored tile still sits in the grid of a view destroyed since, so it moves
                ((ViewGroup) photoView.getParent()).removeViewInLayout(photoView);
            }
            return photoView;
        }
    }
}
