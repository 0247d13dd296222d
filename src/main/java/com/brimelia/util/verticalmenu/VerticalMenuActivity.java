package com.brimelia.util.verticalmenu;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.brimelia.util.R;

/**
 * Base applications class : each application should implements this class to manage the vertical menu behaviour
 * 
 */
public abstract class VerticalMenuActivity extends Activity {
    private VerticalMenuView mVerticalMenu;
    private ListView mListView;
    private View mButtonView;
    /**
     * When null, Back on a closed menu shows the built-in exit confirmation dialog.
     */
    private ExitListener mExitListener;

    //Menu selected Item
    /**
     * Current thematic
     */
    public static Thematic mSelectedItem;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.vertical_menu);

        // Must run after setContentView. The cast requires vertical_view in the layout to be a
        // VerticalMenuView.
        mVerticalMenu = (VerticalMenuView) findViewById(R.id.vertical_view);
        mVerticalMenu.setOpenCloseListener(new VerticalMenuView.OpenCloseListener() {
            @Override
            public void onPanelOpen() {
                onMenuOpen();
            }

            @Override
            public void onPanelClose() {
                onMenuClose();
            }
        });
    }

    /**
     * Set views and adapter for the menu list. The adapter is used to display the menu items.
     * @param layoutApp layout specific for the application
     * @param cursorAdapterList adapter filling the menu list
     */
    public void setViews(int layoutApp, ListAdapter cursorAdapterList) {
        // -1 means no toggle button is wired.
        setViews(layoutApp, cursorAdapterList, -1);
    }

    /**
     * Set views and adapter for the menu list. The adapter is used to display the menu items.
     * @param layoutApp layout specific for the application
     * @param cursorAdapterList adapter filling the menu list
     * @param buttonViewId button opening and closing the menu
     */
    public void setViews(int layoutApp, ListAdapter cursorAdapterList, int buttonViewId) {
        mListView = new ListView(getApplicationContext());

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Every adapter item must be a Thematic, or this cast throws ClassCastException.
                Thematic newThematic = (Thematic) adapterView.getItemAtPosition(position);
                // Reference comparison: clicking the selected instance again does nothing, but an
                // equal-id copy still triggers a switch.
                // While an animation runs, switchMenu would ignore the call, so the click is
                // ignored too and the selection stays as it was.
                if (newThematic != mSelectedItem && !mVerticalMenu.isAnimInProgress()) {
                    mSelectedItem = newThematic;

                    mVerticalMenu.switchMenu(new VerticalMenuView.FlyListener() {
                        public void onAnimationEnd() {
                            // Reads the static field when the animation ends, so it opens whatever
                            // is selected at that moment.
                            openThematic(mSelectedItem);
                        }
                    });
                }
            }
        });

        mListView.setAdapter(cursorAdapterList);

        //Set view
        mVerticalMenu.setViews(layoutApp, mListView);

        if (buttonViewId != -1) {
            View v = findViewById(buttonViewId);
            // A missing button view is ignored, and getButtonView then returns null.
            if (v != null) {
                mButtonView = v;
                mButtonView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        switchMenu();
                    }
                });
            }
        }
    }

    /**
     * Get the ListView used to display the menu
     * @return the ListView
     */
    public ListView getListView() {
        return this.mListView;
    }

    /**
     * Get the button managing the menu
     * @return the View of the button
     */
    public View getButtonView() {
        return mButtonView;
    }

    /**
     * Check if an item of the menu is currently selected
     * @param item the item to check
     * @return true if the item selected is not null and if it the id corresponds to the current menu item
     */
    public static boolean isThematicFocused(Thematic item) {
        // False if either side is null. Items match by id, not by instance.
        return item != null && mSelectedItem != null && item.getThematicId() == mSelectedItem.getThematicId();
    }

    /**
     * Set the newly clicked item in the menu as current item
     * @param item the new current item
     */
    public void setThematicItem(Thematic item) {
        // Static field: the selection is shared by every VerticalMenuActivity in the process.
        mSelectedItem = item;
    }

    @Override
    public void onBackPressed() {
        // Back with the menu open closes the menu instead of leaving.
        if (mVerticalMenu.isOpen()) {
            switchMenu();
        } else {
            if (mExitListener != null) {
                mExitListener.onBackPressed();
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                // Not cancelable, so the dialog can only be closed with its two buttons.
                builder.setMessage(R.string.exit).setCancelable(false).setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                        // Called right after finish so that the fade replaces the default exit
                        // transition.
                        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
                    }
                }).setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
                final AlertDialog alert = builder.create();
                alert.show();
            }
        }
    }

    /**
     * Open or close the menu
     */
    public void switchMenu() {
        // The flag stays set until the next ACTION_UP reaching VerticalMenuView.onTouchEvent. That
        // event clears it and toggles the menu again instead of snapping the dragged panel.
        mVerticalMenu.mFromButton = true;
        mVerticalMenu.switchMenu(null);
    }

    /**
     * Called when we open the menu.
     */
    public abstract void onMenuOpen();

    /**
     * Called when we close the menu.
     */
    public abstract void onMenuClose();

    /**
     * Called when an item is opened.
     * @param item used to select the thematic to open
     */
    public abstract void openThematic(Thematic item);

    /**
     * Set the size of the menu (size of the panel displaying the MenuView)
     * @param size the size to set
     */
    public void setMenuSize(int size) {
        // Size is in dp and is converted to pixels for this view only.
        this.mVerticalMenu.setMenuSize(size);
    }

    /**
     * Set the size of the menu (size of the panel displaying the MenuView) (density independant)
     * @param size the size to set
     */
    public void setDefaultMenuSize(int size) {
        // Stored statically in pixels. It only affects VerticalMenuViews constructed afterwards.
        this.mVerticalMenu.setDefaultMenuSize(size);
    }

    /**
     * Get the size of the menu
     * @return the size of the menu
     */
    public int getMenuSize() {
        return this.mVerticalMenu.getMenuSize();
    }

    /**
     * Sets a listener to manage the back button
     * @param exitListener listener
     */
    public void setExitListener(ExitListener exitListener) {
        mExitListener = exitListener;
    }

    /**
     * A listener to be called when the back button is pressed. If not set, a dialog will appear
     * asking if you really want to close the application and the default behavior.
     * 
     */
    public interface ExitListener {
        /**
         * Callback when the back button is pressed
         */
        public void onBackPressed();
    }
}
