package app.remote.keymap;

import android.util.SparseIntArray;

// Maps raw key codes of a device remote to the key codes the app handles; unmapped codes pass through.
public abstract class KeyMap {

    /**
     * Keys are raw remote codes and values are app codes; subclasses fill this in their
     * constructors.
     */
    protected SparseIntArray mappings = new SparseIntArray();

    public int translate(int keyCode) {
        return mappings.get(keyCode, keyCode);
    }

    public int findScanCode(int keyCode) {
        // Reverse lookup. When several raw codes share a value, the lowest raw code is returned,
        // because keys are kept sorted.
        int index = mappings.indexOfValue(keyCode);
        return index < 0 ? keyCode : mappings.keyAt(index);
    }

}
