/*
 * Supplies the view pager with one NewsHeadlineFragment per tab, each built for the category at
 * the same position in the list passed in. The tab count comes from the constructor, not from the
 * list's size.
 */
package tfa.example.PFM2FA.a2fasample;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import java.util.ArrayList;
import java.util.List;

import tfa.example.PFM2FA.a2fasample.classes.NewsCategory;

public class PagerAdapter extends FragmentStatePagerAdapter {

    int mNumOfTabs;
    Fragment fragment = null;
    private List<NewsCategory> Dataset = new ArrayList<>();

    public PagerAdapter(FragmentManager fm, int NumOfTabs, List<NewsCategory> Dataset) {
        super(fm);
        this.mNumOfTabs = NumOfTabs;
        this.Dataset = Dataset;
    }

    @Override
    public Fragment getItem(int position) {


        // The list needs at least NumOfTabs entries, because getItem reads it by tab position.
        for(int i = 0; i < mNumOfTabs; i++) {
            if(i == position) {
                fragment = NewsHeadlineFragment.newInstance(Dataset.get(position).getCategoryId());
                break;
            }

        }
        return fragment;
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }
}
