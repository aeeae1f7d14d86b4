/*
 * Supplies the main pager with tab fragments. Positions 0, 1 and 2 create the call, contacts and
 * messages fragments and keep a reference to the latest of each; any other position returns null.
 * The page count and titles come from the titles array given to the constructor.
 */
package unnamed;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.syberen.smartcall.fragments.CallFragment;
import com.syberen.smartcall.fragments.ContactsFragment;
import com.syberen.smartcall.fragments.MessagesFragment;
import com.syberen.smartcall.fragments.SettingsFragment;

public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * Starts at 3 from englishLabels and is then replaced by titles.length in the constructor.
     */
    int count = TabLabels.englishLabels.length;
    private CallFragment callFragment = null;
    private ContactsFragment contactsFragment = null;
    private MessagesFragment messagesFragment = null;
    private SettingsFragment settingsFragment = null;
    private MediaSettingFragment mediaSettingFragment = null;

    private String[] titles;

    public MainPagerAdapter(FragmentManager fragmentManager,String[] titles) {
        super(fragmentManager);
        this.titles = titles;
        count = titles.length;
    }


    @Override
    public Fragment getItem(int position) {
        // FragmentPagerAdapter calls this only when the manager holds no fragment for the
        // position, so each field points at the most recently created instance. A count above 3
        // makes the extra positions return null.
        BaseFragment fragment = null;

        switch (position) {
            case 0:
                CallFragment f0 = CallFragment.newInstance(position);
                fragment = f0;
                callFragment = f0;
                break;
            case 1:
                ContactsFragment f1 = ContactsFragment.newInstance(position);
                fragment = f1;
                contactsFragment = f1;
                break;
            case 2:
                MessagesFragment f2 = MessagesFragment.newInstance(position);
                fragment = f2;
                messagesFragment = f2;
                break;
            default:
                break;

        }

        return fragment;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // position must be below titles.length or this throws ArrayIndexOutOfBoundsException.
        return titles[position];
    }

    @Override
    public int getCount() {
        return count;
    }
}
