/*
 * Builds the side menu as a list whose header is the logo. mEntries holds the kind of each
 * position, and mTitles holds the text of each entry after the logo. refresh rebuilds both from
 * the customization controller. selectMenuItem maps a position back to its kind and runs it: it
 * switches content, opens the info document, starts the contact mail, toggles demo mode or exits.
 * The player fragment is created once and reused, and mShowingPlayer tracks whether it is the
 * current content.
 */
package com.pelrivo.mobile.android.uil.fragment.menu;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.pelrivo.mobile.android.R;
import com.pelrivo.mobile.android.bll.colleagues.CustomizationController;
import com.pelrivo.mobile.android.uil.activity.MainActivity;
import com.pelrivo.mobile.android.uil.activity.base.ActivityBase;
import com.pelrivo.mobile.android.uil.fragment.PlayerFragment;
import com.pelrivo.mobile.android.uil.fragment.SettingsFragment;
import com.pelrivo.mobile.android.uil.fragment.WebViewFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The menu behind the content: the logo, then Player, Settings, Info (when the customer has an
 * info document), the customer's links, Contact, Demo mode and Exit.
 */
public class SlidingMenuFragment extends Fragment implements AdapterView.OnItemClickListener {
    public static final String TAG = "SlidingMenuFragment";

    protected static final int ENTRY_LOGO = 0;
    protected static final int ENTRY_PLAYER = 1;
    protected static final int ENTRY_SETTINGS = 2;
    protected static final int ENTRY_INFO = 3;
    protected static final int ENTRY_LINK = 4;
    protected static final int ENTRY_CONTACT = 5;
    protected static final int ENTRY_DEMO = 6;
    protected static final int ENTRY_EXIT = 7;

    // The kind of each entry, by position; position 0 is the logo
    protected final List<Integer> mEntries = new ArrayList<>();
    /**
     * One title per entry after the logo, so position i has title mTitles.get(i - 1). The adapter
     * shows this same list, so after the header the rows line up with mEntries.
     */
    protected final List<String> mTitles = new ArrayList<>();
    /**
     * Position of the first link entry; link n sits at mFirstLink + n.
     */
    protected int mFirstLink;
    protected ArrayAdapter<String> mAdapter;
    protected PlayerFragment mPlayerFragment;
    /**
     * True while the player is the content, so tapping Player again only closes the menu instead
     * of replacing the content.
     */
    protected boolean mShowingPlayer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        ImageView logo = new ImageView(getActivity());
        logo.setImageResource(R.drawable.ic_stacked_logo);
        // The header takes position 0 in click callbacks, which matches ENTRY_LOGO at index 0 of
        // mEntries.
        list.addHeaderView(logo);
        // Filled before the adapter is made, so the adapter starts with the titles; mAdapter is
        // still null here, so no notify runs.
        refresh();
        mAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, mTitles);
        list.setAdapter(mAdapter);
        list.setOnItemClickListener(this);
        return list;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position counts the header, so it indexes mEntries directly.
        selectMenuItem(position, true);
    }

    /** Builds the entries anew, with the customer's info document and links. */
    public void refresh() {
        CustomizationController custom = CustomizationController.get();
        // Both lists are cleared together to keep them in step.
        mEntries.clear();
        mTitles.clear();
        mEntries.add(ENTRY_LOGO);
        add(ENTRY_PLAYER, getString(R.string.menu_player));
        add(ENTRY_SETTINGS, getString(R.string.menu_settings));
        if (custom.hasInfoDocument()) add(ENTRY_INFO, getString(R.string.menu_info));
        // Example: without an info document, the logo, Player and Settings give 3 entries, so
        // mFirstLink is 3.
        mFirstLink = mEntries.size();
        // mEntries.size() - mFirstLink is the number of links added so far, so this asks for link
        // 0, 1 and so on and stops at the first null. With two links it asks for 0, 1 and 2.
        for (Map.Entry<String, String> link; (link = custom.getMenuLinkAtIndex(mEntries.size() - mFirstLink)) != null; ) {
            add(ENTRY_LINK, link.getKey());
        }
        add(ENTRY_CONTACT, getString(R.string.menu_contact));
        add(ENTRY_DEMO, getString(R.string.menu_demo));
        add(ENTRY_EXIT, getString(R.string.menu_exit));
        // Null until onCreateView has made the adapter; after that, the shown list updates.
        if (mAdapter != null) mAdapter.notifyDataSetChanged();
    }

    private void add(int entry, String title) {
        mEntries.add(entry);
        mTitles.add(title);
    }

    public boolean isShowingPlayer() {
        return mShowingPlayer;
    }

    public PlayerFragment getPlayerFragment() {
        return mPlayerFragment;
    }

    /**
     * Runs the entry at the index (0 is the logo); closeMenu when the menu is open.
     */
    public void selectMenuItem(int index, boolean closeMenu) {
        // Entries are empty when this runs before the view was created, so they are built first to
        // let the index lookups work.
        if (mEntries.isEmpty()) refresh();
        // Index 0 (the logo) and out-of-range indexes do nothing.
        if (index <= ENTRY_LOGO || index >= mEntries.size()) return;

        MainActivity activity = (MainActivity) getActivity();
        CustomizationController custom = CustomizationController.get();
        switch (mEntries.get(index)) {
            case ENTRY_PLAYER:
                if (mShowingPlayer) {
                    // The player is already showing, so the content stays and only the menu is
                    // toggled when asked.
                    if (closeMenu) activity.toggle();
                    break;
                }
                mShowingPlayer = true;
                if (mPlayerFragment == null) mPlayerFragment = new PlayerFragment();
                activity.switchContent(mPlayerFragment, PlayerFragment.TAG, closeMenu);
                break;
            case ENTRY_SETTINGS:
                mShowingPlayer = false;
                // index - 1 skips the logo, which has no title; e.g. Settings at index 2 takes
                // mTitles.get(1).
                activity.switchContent(new SettingsFragment(), mTitles.get(index - 1), SettingsFragment.TAG, closeMenu);
                break;
            case ENTRY_INFO:
                if (closeMenu) activity.toggle();
                // The info document does not replace the content, so mShowingPlayer is left as it
                // is; the same holds for Contact and Demo.
                ActivityBase.displayPdf(activity, custom.getInfoDocument());
                break;
            case ENTRY_LINK:
                // index - mFirstLink turns the position back into the link's number, the reverse
                // of refresh; e.g. position 5 with mFirstLink 4 is link 1. The key is the title
                // refresh showed, and the value goes to the web view screen.
                Map.Entry<String, String> link = custom.getMenuLinkAtIndex(index - mFirstLink);
                mShowingPlayer = false;
                activity.switchContent(WebViewFragment.newInstance(link.getValue(), link.getKey()), link.getKey(), WebViewFragment.TAG, closeMenu);
                break;
            case ENTRY_CONTACT:
                if (closeMenu) activity.toggle();
                WebViewFragment.sendEmail(activity);
                break;
            case ENTRY_DEMO:
                if (closeMenu) activity.toggle();
                activity.getAudioController().toggleDemo();
                break;
            case ENTRY_EXIT:
                activity.exitApplicationClearHistory();
                break;
        }
    }
}
