/*
 * Backs a ViewPager with one fragment per entry of fragmentInfos, titled from a string array
 * resource. The base class calls getItem to build a page's fragment from its class and arguments.
 * instantiateItem and destroyItem keep registeredFragments in step with the live pages, so callers
 * can reach the fragment shown at a position. fragmentInfos starts empty, so no pages appear until
 * entries are added to it.
 */
package app.common;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/** Pager component that supplies content fragments. */
public class TabPagerAdapter extends FragmentPagerAdapter {

    /** Information about a fragment used by this pager. */
    public static final class FragmentInfo {

        /** Fragment class hosted in a page. */
        public final Class<?> fragmentClass;

        /** Bundle of fixed arguments for the fragment class. */
        public final Bundle arguments;

        /** Creates a new fragment info object with the given fragment class and arguments. */
        public FragmentInfo(Class<?> cls, Bundle args) {
            // The class is later created by name through the FragmentFactory, so it must be a
            // Fragment subclass that the factory can build.
            fragmentClass = cls;
            arguments = args;
        }
    }

    /** Context owning this adapter. */
    public final Context context;

    /** Fragment manager supporting the adapter. */
    public final FragmentManager fragmentManager;

    /** Text titles assigned to pages in this adapter. */
    public final String[] titles;

    /** Information about each fragment supplied by this pager. */
    public final List<FragmentInfo> fragmentInfos = new ArrayList<>();

    /** Fragments currently instantiated by the adapter, by position. */
    public SparseArray<Fragment> registeredFragments = new SparseArray<>();

    /** Creates a new adapter providing fragments for the given activity. */
    public TabPagerAdapter(FragmentActivity activity, int titleArrayResId) {
        // BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT keeps only the visible page's fragment resumed,
        // while the other pages are held at STARTED.
        super(activity.getSupportFragmentManager(), BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        context = activity;
        // This is the same manager the base class uses, so the factory in getItem is the one that
        // also hosts and restores these fragments.
        fragmentManager = activity.getSupportFragmentManager();
        // Titles are resolved once at construction and are not reloaded afterwards.
        titles = context.getResources().getStringArray(titleArrayResId);
    }

    @Override
    public int getCount() {
        // The page count comes from fragmentInfos, not titles, so titles needs at least that many
        // entries or getPageTitle(int) throws ArrayIndexOutOfBoundsException.
        return fragmentInfos.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Keep track of the fragment created for this position
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Only pages the base class currently holds are tracked; put replaces any earlier fragment
        // at the same position.
        registeredFragments.put(position, fragment);
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The entry is dropped before the base class destroys the page, so a destroyed page is
        // never returned by getRegisteredFragment.
        registeredFragments.remove(position);
        super.destroyItem(container, position, object);
    }

    /** Creates the fragment of a page: its class with a copy of its fixed arguments. */
    @Override
    public Fragment getItem(int position) {
        FragmentInfo info = fragmentInfos.get(position);
        // Creating the fragment through the manager's FragmentFactory follows any custom factory
        // set on it, the same path the manager uses when it restores fragments.
        Fragment fragment = fragmentManager.getFragmentFactory().instantiate(
                context.getClassLoader(), info.fragmentClass.getName());
        if (info.arguments != null) {
            // Each fragment gets its own new Bundle, so changes a fragment makes to its arguments
            // do not reach info.arguments or later instances.
            fragment.setArguments(new Bundle(info.arguments));
        }
        return fragment;
    }

    /** Returns the registered fragment for the given position in the adapter. */
    public Fragment getRegisteredFragment(int position) {
        // Returns null for a position with no live fragment.
        return registeredFragments.get(position);
    }
}
