/*
 * Sets up the main screen. It restores the form fields from stored settings, then builds two tabs,
 * BLOG and PHOTOS, in a ViewPager that is linked to a TabLayout. The fragments call back into this
 * activity through restoreFormFromSettings, pickPhoto and photoViews, which it inherits from
 * BaseActivity.
 */
package brabenix;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import brabenix.mobileblog.R;

public class mobileblogActivity extends BaseActivity {

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);

        // Restore form fields from local storage
        View view = this.getWindow().getDecorView().findViewById(android.R.id.content);
        // At this point the pager has no adapter, so the fragments' views do not exist yet.
        // BlogFragment restores its own layout when it is created.
        restoreFormFromSettings(view);

        // Create the tabs
        ViewPager viewPager = findViewById(R.id.viewpager);
        setupViewPager(viewPager);
        TabLayout tabLayout = findViewById(R.id.tabs);
        // setupWithViewPager takes the tab labels from getPageTitle, so it must come after the
        // adapter is set.
        tabLayout.setupWithViewPager(viewPager);
    }

    private void setupViewPager(ViewPager viewPager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(new BlogFragment(), "BLOG");
        adapter.addFragment(new PhotoFragment(), "PHOTOS");
        viewPager.setAdapter(adapter);
    }

    // Adapter for the view pager
    static class TabPagerAdapter extends FragmentPagerAdapter {
        /**
         * fragments and titles are parallel lists sharing an index, and addFragment keeps them
         * aligned. A position past their size throws IndexOutOfBoundsException.
         */
        private final List<Fragment> fragments  = new ArrayList<>();
        private final List<String> titles  = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return titles.get(position);
        }
    }

}
