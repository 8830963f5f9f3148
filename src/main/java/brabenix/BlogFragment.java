/*
 * Shows the blog form tab and fills its fields from stored settings, through the hosting activity,
 * each time the fragment's view is created.
 */
package brabenix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import brabenix.mobileblog.R;

public class BlogFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_blog, container, false);

        if (v != null)
        {
            // Restore form fields from local storage
            mobileblogActivity formActivity = (mobileblogActivity) getActivity();
            // The cast throws ClassCastException unless the host is a mobileblogActivity.
            formActivity.restoreFormFromSettings(v);
        }
        return v;
    }
}
