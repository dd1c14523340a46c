/*
 * Supplies a list of fragments, kept in page order, to a ViewPager. The first time the artist list
 * at slot 0 or the song list at slot 1 is fetched, it is given one shared change listener. When
 * one of them asks to switch, the listener removes the fragment in that slot from the fragment
 * manager, puts a newly built fragment in the same list slot and calls notifyDataSetChanged.
 * getItemPosition then answers POSITION_NONE for the fragment that no longer matches its slot, so
 * the pager drops it and fetches the slot again, and POSITION_UNCHANGED for all other fragments.
 */
package com.callaza.horizon.Adapters;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.fragment.app.FragmentTransaction;

import com.callaza.horizon.interfaces.FragmentChangeListener;
import com.callaza.horizon.ui.ArtistDetailFragment;
import com.callaza.horizon.ui.ArtistsFragment;
import com.callaza.horizon.ui.DetailViewFragment;
import com.callaza.horizon.ui.MainActivityFragment;

import java.util.ArrayList;

/**
 * Adapter class for view pager for swipe slide functionality
 * This adapter class keeps a list of fragments that may be of any type
 * and returns the fragment that is required to be shown.
 * Its change listener swaps the middle fragment between the song list and the detail view,
 * and the first fragment between the artist list and the artist detail view.
 * */
public class SwipeScreenPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Pages in order. The listener replaces entries at indices 0 and 1 in place, so the list must
     * hold at least two fragments.
     */
    ArrayList<Fragment> mFragmentList;
    FragmentManager mManager;
    /**
     * Indexed by page position, so it needs one title for each fragment in the list.
     */
    CharSequence[] mPageTitles;
    /**
     * A single listener instance is handed to every swappable fragment, so all switch requests
     * come back to this adapter.
     */
    ChangeListener mFragmentChangeListener = new ChangeListener();

    public SwipeScreenPagerAdapter(FragmentManager fm, ArrayList<Fragment> fragmentList, String[] pageTitles) {
        super(fm);
        mManager = fm;
        mFragmentList = fragmentList;
        mPageTitles = pageTitles;

    }

    @Override
    public androidx.fragment.app.Fragment getItem(int position) {
        Fragment fragment;
        switch (position){
            case 0:
                if(mFragmentList.get(0) instanceof ArtistsFragment){
                    ArtistsFragment f = (ArtistsFragment)mFragmentList.get(0);
                    f.setFragmentChangeListener(mFragmentChangeListener);
                    fragment = f;
                }
                else
                    fragment = mFragmentList.get(0);
                break;
            case 1:
                if(mFragmentList.get(1) instanceof MainActivityFragment){
                    MainActivityFragment f = (MainActivityFragment)mFragmentList.get(1);
                    f.setFirstFragmentListener(mFragmentChangeListener);
                    fragment = f;
                }
                else
                    fragment = mFragmentList.get(1);
                break;
            case 2:
                fragment = mFragmentList.get(2);
                break;
            case 3:
                fragment = mFragmentList.get(3);
                break;
            case 4:
                fragment = mFragmentList.get(4);
                break;
            default:
                fragment = mFragmentList.get(2);
                break;
        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mPageTitles[position];
    }

    @Override
    public int getItemPosition(Object object) {
        Fragment middleFrag = mFragmentList.get(1);
        Fragment leftFrag = mFragmentList.get(0);
        if((object instanceof MainActivityFragment && middleFrag instanceof DetailViewFragment) || (object instanceof DetailViewFragment && middleFrag instanceof MainActivityFragment))
            return POSITION_NONE;
        else if((object instanceof ArtistsFragment && leftFrag instanceof ArtistDetailFragment) || (object instanceof ArtistDetailFragment && leftFrag instanceof ArtistsFragment))
            return POSITION_NONE;
        return POSITION_UNCHANGED;
    }

    @Override
    public int getCount() {
        return mFragmentList.size();
    }

    private final class ChangeListener implements FragmentChangeListener {
        @Override
        public void onSwitchToNextFragment(int whichFragment, int position) {
            switch (whichFragment) {
                case 1:
                    Fragment mainFrag = mFragmentList.get(1);
                    FragmentTransaction transaction = mManager.beginTransaction();
                    // commit schedules the removal on the main thread rather than running it
                    // immediately.
                    transaction.remove(mainFrag).commit();
                    if(mainFrag instanceof  MainActivityFragment){
                        DetailViewFragment mDetailFragment = new DetailViewFragment();
                        Bundle bundle = new Bundle();
                        // The position passed in reaches the new fragment through its arguments
                        // under the key "position".
                        bundle.putInt("position", position);
                        mDetailFragment.setArguments(bundle);
                        mDetailFragment.setFirstFragmentListener(mFragmentChangeListener);
                        // Removing and then adding at the same index keeps every other page at its
                        // position.
                        mFragmentList.remove(1);
                        mFragmentList.add(1, mDetailFragment);
                    }else {
                            MainActivityFragment mMainFrag = new MainActivityFragment();
                            mMainFrag.setFirstFragmentListener(mFragmentChangeListener);
                            Bundle bundle = new Bundle();
                            bundle.putInt("position", position);
                            mMainFrag.setArguments(bundle);
                            mFragmentList.remove(1);
                            mFragmentList.add(1, mMainFrag);
                    }
                    break;
                case 3:
                    Fragment leftFrag = mFragmentList.get(0);
                    FragmentTransaction transas = mManager.beginTransaction();
                    transas.remove(leftFrag).commit();
                    if(leftFrag instanceof ArtistsFragment){
                        ArtistDetailFragment mDetailFragment = new ArtistDetailFragment();
                        Bundle bundle = new Bundle();
                        bundle.putInt("position", position);
                        mDetailFragment.setArguments(bundle);
                        mDetailFragment.setFragmentChangeListener(mFragmentChangeListener);
                        mFragmentList.remove(0);
                        mFragmentList.add(0, mDetailFragment);
                    }else {
                        // Unlike the other three branches, the new artist list is built without
                        // arguments, so no position is passed to it.
                        ArtistsFragment mArtistFragment = new ArtistsFragment();
                        mArtistFragment.setFragmentChangeListener(mFragmentChangeListener);
                        mFragmentList.remove(0);
                        mFragmentList.add(0, mArtistFragment);
                    }
                    break;
            }
            // Makes the pager ask getItemPosition about each fragment it holds, which detects the
            // swapped slot.
            notifyDataSetChanged();
        }
    }
}
