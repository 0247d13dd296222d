package com.brimelia.util.verticalmenu;

/**
 * Simple item list class.
 * 
 */
public class Thematic {
    public static final String LOG_TAG = Thematic.class.getSimpleName();

    /**
     * Starts at 0 until set. isThematicFocused matches items by this id, while a menu item click
     * compares Thematic references, not ids.
     */
    private long mThematicId = 0;
    private String mThematicName = "";

    /**
     * Returns id
     * @return id of item
     */
    public long getThematicId() {
        return mThematicId;
    }

    /**
     * Set Id for a particular item.
     * @param id id for the item
     */
    public void setThematicId(long id) {
        this.mThematicId = id;
    }

    /**
     * Get name for a particular item.
     * @return name name of the item
     */
    public String getThematicName() {
        return mThematicName;
    }

    /**
     * Set name for a particular item.
     * @param name name of the item
     */
    public void setThematicName(String name) {
        this.mThematicName = name;
    }
}
