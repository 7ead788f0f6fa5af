/*
 * Builds one row of the navigation drawer in one of three layouts chosen at construction (a menu
 * entry, a lock entry or an add-lock entry) and forwards taps on that row to every registered
 * listener. The constructor finds only the views of the chosen layout, so the other fields stay
 * null. Callers must use the bind methods that match the row type: bindMenuList,
 * setSelectedMenuItem and unsetMenuItem for MENU_LIST, bindLockList for LOCK_LIST and
 * bindAddLockView for ADD_LOCK. Menu rows identify themselves by comparing their shown text with
 * localized string resources. Each click also carries the item last stored by setSelectedMenuItem.
 */
package de.talrolor.haveltec.ilockit.screens.menu;

import android.graphics.Paint;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import de.talrolor.haveltec.ilockit.R;
import de.talrolor.haveltec.ilockit.common.application.StartApplication;
import de.talrolor.haveltec.ilockit.screens.common.BaseObservableViewMvc;
import de.talrolor.haveltec.ilockit.screens.common.model.Lock;

public class NavigationMenuAdapterViewMvcImpl extends BaseObservableViewMvc<NavigationMenuAdapterViewMvc.Listener> implements NavigationMenuAdapterViewMvc{

    private static final String LOG_TAG = NavigationMenuAdapterViewMvcImpl.class.getName();

    //Menu List
    private TextView textViewHeader;
    private TextView textViewSub;
    private View viewTextSub;
    private ImageView imageViewIcon;
    private ImageView imageViewDivider;
    /**
     * Set only by setSelectedMenuItem and sent with every menu click, so it stays null until that
     * method has run on this row.
     */
    private MenuItems selectedItem;
    private ConstraintLayout constraintLayout;


    //Lock List
    private TextView textViewLockName;
    private View viewLockName;
    private View container;
    private TextView textViewHeaderLockList;

    //Add Lock
    private TextView textViewAddLock;
    private ImageView imageViewAddLock;
    private View viewAddLock;
    private ImageView seperator;

    /**
     * Inflates with attachToRoot false, so the parent only supplies layout parameters and the row
     * is attached later by whoever owns it. Only these three view types inflate a layout.
     */
    public NavigationMenuAdapterViewMvcImpl(LayoutInflater layoutInflater, ViewGroup parent, MenuViewType menuViewType) {
        switch (menuViewType){
            case MENU_LIST:
                setRootView(layoutInflater.inflate(R.layout.navigation_drawer_list_item_header_and_sub, parent, false));
                textViewHeader = findViewById(R.id.navigation_drawer_list_item_headtext_tv);
                textViewSub = findViewById(R.id.navigation_drawer_list_item_subtext_tv);
                viewTextSub = findViewById(R.id.navigation_drawer_list_item_subtext_view);
                imageViewIcon = findViewById(R.id.navigation_drawer_list_item_icon_iv);
                imageViewDivider = findViewById(R.id.navigation_drawer_list_item_header_and_sub_divider_iv);
                constraintLayout = findViewById(R.id.container);
                break;
            case LOCK_LIST:
                setRootView(layoutInflater.inflate(R.layout.navigation_drawer_list_item_locks, parent, false));
                textViewLockName = findViewById(R.id.navigation_drawer_list_item_locks_name_tv);
                viewLockName = findViewById(R.id.navigation_drawer_list_item_locks_name_view);
                container = findViewById(R.id.navigation_drawer_list_item_locks_name_bg_view);
                textViewHeaderLockList = findViewById(R.id.navigation_drawer_list_item_locks_header_tv);
                break;

            case ADD_LOCK:
                setRootView(layoutInflater.inflate(R.layout.navigation_drawer_list_item_add_lock, parent, false));
                textViewAddLock = findViewById(R.id.navigation_drawer_list_item_add_lock_tv);
                imageViewAddLock = findViewById(R.id.navigation_drawer_list_item_add_lock_iv);
                viewAddLock = findViewById(R.id.navigation_drawer_list_item_add_lock_view);
                seperator = findViewById(R.id.seperator);
                break;
        }
    }

    @Override
    public void bindMenuList(NavigationMenu navigationMenu, boolean isILIPlus) {
        // Starts each bind from INVISIBLE so that only the entries matched below show a divider.
        // Settings shows one only when isILIPlus is false, because the true branch just repeats
        // INVISIBLE. Logbook and email support always show one.
        imageViewDivider.setVisibility(View.INVISIBLE);
        if (isILIPlus){
            if(navigationMenu.getSubText().equals(getContext().getString(R.string.settings))){
                imageViewDivider.setVisibility(View.INVISIBLE);
            }
        }else {
            if(navigationMenu.getSubText().equals(getContext().getString(R.string.settings))){
                imageViewDivider.setVisibility(View.VISIBLE);
            }
        }
        if (navigationMenu.getSubText().equals(getContext().getString(R.string.logbook))){
            imageViewDivider.setVisibility(View.VISIBLE);
        } else if (navigationMenu.getSubText().equals(getContext().getString(R.string.email_support))){
            imageViewDivider.setVisibility(View.VISIBLE);
        }
        imageViewIcon.setImageDrawable(navigationMenu.getIcon());
        textViewSub.setText(navigationMenu.getSubText());

        // A tap is mapped back to a MenuItems value by matching the displayed text against each
        // string resource in turn. Text that matches none of them notifies no one. The selected
        // item is read at click time, not at bind time.
        viewTextSub.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v){
                for (NavigationMenuAdapterViewMvc.Listener listener : getListeners()) {
                    if (textViewSub.getText().equals(getContext().getString(R.string.home)))
                        listener.onMenuItemClicked(MenuItems.HOME, getSelectedItem());
                    else if(textViewSub.getText().equals(getContext().getString(R.string.settings)))
                        listener.onMenuItemClicked(MenuItems.SETTINGS, getSelectedItem());
                    else if(textViewSub.getText().equals(getContext().getString(R.string.help)))
                        listener.onMenuItemClicked(MenuItems.HELP, getSelectedItem());
                    else if(textViewSub.getText().equals(getContext().getString(R.string.email_support)))
                        listener.onMenuItemClicked(MenuItems.SUPPORT, getSelectedItem());
                    else if (textViewSub.getText().equals(getContext().getString(R.string.check_for_updates)))
                        listener.onMenuItemClicked(MenuItems.UPDATE_CHECK, getSelectedItem());
                    else if(textViewSub.getText().equals(getContext().getString(R.string.info)))
                        listener.onMenuItemClicked(MenuItems.INFO, getSelectedItem());
                    else if(textViewSub.getText().equals(getContext().getString(R.string.exit)))
                        listener.onMenuItemClicked(MenuItems.EXIT, getSelectedItem());
                    else if(textViewSub.getText().equals(getContext().getString(R.string.logbook)))
                        listener.onMenuItemClicked(MenuItems.LOGBOOK, getSelectedItem());
                    else if(textViewSub.getText().equals(getContext().getString(R.string.lizenz_credits)))
                        listener.onMenuItemClicked(MenuItems.LICENSE, getSelectedItem());
                    else if(textViewSub.getText().equals(getContext().getString(R.string.activity_live_tracking))) {
                        listener.onMenuItemClicked(MenuItems.LIVE_TRACKING, getSelectedItem());
                    }
                }
            }
        });
    }

    @Override
    public void bindLockList(Lock lock, int i) {
        // Only a null nickname falls back to the lock's name, so an empty nickname is still shown
        // as it is.
        if(lock.getNickName() == null)
            textViewLockName.setText(lock.getName());
        else
            textViewLockName.setText(lock.getNickName());
        // Only the first row, at i == 0, keeps the header as inflated. Every later row hides it so
        // the list has a single header.
        if (i > 0)
            textViewHeaderLockList.setVisibility(View.GONE);
        Log.d(LOG_TAG, "bindLockList: "+ StartApplication.getLock().getId() + " " + lock.getId());
        // The lock held by StartApplication.getLock() is highlighted with the accent background
        // and white text. Every other lock gets the inverted colours.
        if (StartApplication.getLock().getId() == lock.getId() ) {
            container.setBackgroundColor(getContext().getResources().getColor(R.color.colorAccent));
            textViewLockName.setTextColor(getContext().getResources().getColor(R.color.white));
        } else {
            container.setBackgroundColor(getContext().getResources().getColor(R.color.white));
            textViewLockName.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
        }

        // The listener captures this lock, so a tap reports the id of the lock bound here.
        viewLockName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for(NavigationMenuAdapterViewMvc.Listener listener: getListeners()){
                    listener.onLockSwitchedClicked(lock.getId());
                }
            }
        });
    }

    @Override
    public void bindAddLockView(int totalLocks) {
        // With zero locks the whole add-lock row is hidden and no click listener is attached.
        if (totalLocks == 0) {
            imageViewAddLock.setVisibility(View.GONE);
            textViewAddLock.setVisibility(View.GONE);
            viewAddLock.setVisibility(View.GONE);
            seperator.setVisibility(View.GONE);
        } else {
            viewAddLock.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    for(NavigationMenuAdapterViewMvc.Listener listener: getListeners()){
                        listener.onAddNewILockItClicked();
                    }
                }
            });
        }
    }

    @Override
    public void setSelectedMenuItem(MenuItems item) {
        selectedItem = item;
        textViewSub.setTextColor(getContext().getResources().getColor(R.color.colorAccent));
        // ORing in the underline flag keeps any paint flags that are already set.
        textViewSub.setPaintFlags(textViewSub.getPaintFlags()| Paint.UNDERLINE_TEXT_FLAG);
        viewTextSub.setSelected(true);
    }

    @Override
    public void unsetMenuItem() {
        textViewSub.setTextColor(getContext().getResources().getColor(android.R.color.black));
        // Setting 0 clears every paint flag, not only the underline added by setSelectedMenuItem.
        textViewSub.setPaintFlags(0);
        viewTextSub.setSelected(false);
    }

    public MenuItems getSelectedItem() {
        return selectedItem;
    }
}
