/*
 * Shows one recording as a list row, with its date, time, channel name, title and duration in
 * child TextViews of a layout that each constructor inflates. The text setters write to their
 * TextView only when the value changes. The look of the row comes from two inputs: the theme gives
 * text sizes, colors and icons, and the selection state picks which of them apply. Both the theme
 * and state setters go through applyTheme, so a state change restyles the row right away. Every
 * setter finds its child by id with !!, so the inflated layout must contain each id or the setter
 * throws.
 */
package tv.fenlebex.android.mycontent.module.presentation

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import tv.fenlebex.android.mycontent.module.Resources2.LayoutIds
import tv.fenlebex.android.mycontent.module.Resources2.ResourceIds
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract.RecordingRowContract.RecordingRowTheme
import tv.fenlebex.android.mycontent.module.lib.contract.RecordingItemContract.RecordingRowViewActions
import tv.fenlebex.android.mycontent.module.lib.model.Recording

/**
 * Implements the list's item-selection contract; the list drives the row only through the
 * overridden properties below.
 */
class RecordingRowView : RelativeLayout, RecordingItemContract.ItemSelection {

    /**
     * The theme is applied only when it is non-null and differs from the stored one. Setting null
     * clears the field but leaves the last applied colors on screen. Setting an equal theme again
     * does not restyle the row; changing state does.
     */
    override var theme: RecordingRowTheme? = null
        set(value) {
            if (value != field && value != null) {
                applyTheme(value)
            }
            field = value
        }

    override var date: String? = null
        set(value) {
            // Skipping equal values avoids needless text updates when a row is rebound with the
            // same recording. The date, time, channel name, title and duration setters all follow
            // this pattern.
            if (value != field) {
                findViewById<TextView>(ResourceIds.recordingRowDate)!!.let {
                    it.text = value
                }
            }
            field = value
        }

    override var time: String? = null
        set(value) {
            if (value != field) {
                findViewById<TextView>(ResourceIds.recordingRowTime)!!.let {
                    it.text = value
                }
            }
            field = value
        }

    override var channelName: String? = null
        set(value) {
            if (value != field) {
                findViewById<TextView>(ResourceIds.recordingRowChannelName)!!.let {
                    it.text = value
                }
            }
            field = value
        }

    override var title: String? = null
        set(value) {
            if (value != field) {
                findViewById<TextView>(ResourceIds.recordingRowTitle)!!.let {
                    it.text = value
                }
            }
            field = value
        }

    override var duration: String? = null
        set(value) {
            if (value != field) {
                findViewById<TextView>(ResourceIds.recordingRowDuration)!!.let {
                    it.text = value
                }
            }
            field = value
        }

    /**
     * Unlike the other setters this one has no equality check, so assigning the same state still
     * restyles the row. With no theme yet, only isSelected changes. The colors catch up once a
     * theme is set, because applyTheme reads the current state.
     */
    override var state: RecordingItemContract.ItemSelection.ItemState = RecordingItemContract.ItemSelection.ItemState.NORMAL
        set(value) {
            field = value
            // The View's own selected flag tells the list whether this row is selected.
            isSelected = value == RecordingItemContract.ItemSelection.ItemState.SELECTED
            theme?.let {
                applyTheme(it)
            }
        }

    /**
     * Starts true. Hiding uses INVISIBLE rather than GONE, so the icon keeps its space and the
     * texts beside it do not shift when it toggles.
     */
    override var showPlayIcon = true
        set(value) {
            if (value != field) {
                findViewById<ImageView>(ResourceIds.recordingRowPlayIndicator)!!.let {
                    it.visibility = if (value) View.VISIBLE else View.INVISIBLE
                }
            }
            field = value
        }

    /**
     * Stored for the contract; nothing in this class reads or calls it.
     */
    override var actions: RecordingRowViewActions? = null

    /**
     * The recording this row shows; the list tells rows apart by it.
     */
    override var data: Recording? = null

    /**
     * Only a row that shows a recording can be removed.
     */
    override val isRemovable: Boolean
        get() = data != null

    /**
     * All three constructors inflate the same layout with attachToRoot set to true. This places
     * the row's children directly under this RelativeLayout, where the findViewById calls in the
     * setters expect them.
     */
    constructor(context: Context) : super(context) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(LayoutIds.view_recording_row, this, true)
    }

    constructor(context: Context, attributeSet: AttributeSet) : super(context, attributeSet) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(LayoutIds.view_recording_row, this, true)
    }

    constructor(context: Context, attributeSet: AttributeSet, defStyleAttr: Int) : super(context, attributeSet, defStyleAttr) {
        val inflater = LayoutInflater.from(context)
        inflater.inflate(LayoutIds.view_recording_row, this, true)
    }

    /**
     * Text sizes come from the theme alone. Colors and icons come in sets of three numbered theme
     * values for each element, one for each of NORMAL, SELECTED and REMOVING in that order. For
     * example, with state SELECTED the date gets rowColor2, the time rowColor5, the channel name
     * rowColor8, the title rowColor11 and the separator rowColor17. The sizes are passed through
     * toFloat to TextView.setTextSize, which reads them as scaled pixels.
     */
    private fun applyTheme(t: RecordingRowTheme) {
        findViewById<TextView>(ResourceIds.recordingRowDate)!!.let {
            it.textSize = t.rowDetailTextSize.toFloat()
        }
        findViewById<TextView>(ResourceIds.recordingRowDate)!!.let {
            // Each when lists every ItemState, so a new state value will not compile until each
            // element here gives it a color or icon.
            it.setTextColor(when (state) {
                RecordingItemContract.ItemSelection.ItemState.NORMAL -> t.rowColor1
                RecordingItemContract.ItemSelection.ItemState.SELECTED -> t.rowColor2
                RecordingItemContract.ItemSelection.ItemState.REMOVING -> t.rowColor3
            })
        }
        findViewById<TextView>(ResourceIds.recordingRowTime)!!.let {
            it.textSize = t.rowInfoTextSize.toFloat()
        }
        findViewById<TextView>(ResourceIds.recordingRowTime)!!.let {
            it.setTextColor(when (state) {
                RecordingItemContract.ItemSelection.ItemState.NORMAL -> t.rowColor4
                RecordingItemContract.ItemSelection.ItemState.SELECTED -> t.rowColor5
                RecordingItemContract.ItemSelection.ItemState.REMOVING -> t.rowColor6
            })
        }
        findViewById<TextView>(ResourceIds.recordingRowChannelName)!!.let {
            it.textSize = t.rowSubtitleTextSize.toFloat()
        }
        findViewById<TextView>(ResourceIds.recordingRowChannelName)!!.let {
            it.setTextColor(when (state) {
                RecordingItemContract.ItemSelection.ItemState.NORMAL -> t.rowColor7
                RecordingItemContract.ItemSelection.ItemState.SELECTED -> t.rowColor8
                RecordingItemContract.ItemSelection.ItemState.REMOVING -> t.rowColor9
            })
        }
        findViewById<TextView>(ResourceIds.recordingRowTitle)!!.let {
            it.textSize = t.rowTitleTextSize.toFloat()
        }
        findViewById<TextView>(ResourceIds.recordingRowTitle)!!.let {
            it.setTextColor(when (state) {
                RecordingItemContract.ItemSelection.ItemState.NORMAL -> t.rowColor10
                RecordingItemContract.ItemSelection.ItemState.SELECTED -> t.rowColor11
                RecordingItemContract.ItemSelection.ItemState.REMOVING -> t.rowColor12
            })
        }
        findViewById<TextView>(ResourceIds.recordingRowDuration)!!.let {
            it.textSize = t.rowLabelTextSize.toFloat()
        }
        findViewById<TextView>(ResourceIds.recordingRowDuration)!!.let {
            it.setTextColor(when (state) {
                RecordingItemContract.ItemSelection.ItemState.NORMAL -> t.rowColor13
                RecordingItemContract.ItemSelection.ItemState.SELECTED -> t.rowColor14
                RecordingItemContract.ItemSelection.ItemState.REMOVING -> t.rowColor15
            })
        }
        // From here on the state picks background colors instead of text colors: for the separator
        // line, the delete area and the main row container.
        findViewById<View>(ResourceIds.recordingRowSeparator)!!.let {
            it.setBackgroundColor(when (state) {
                RecordingItemContract.ItemSelection.ItemState.NORMAL -> t.rowColor16
                RecordingItemContract.ItemSelection.ItemState.SELECTED -> t.rowColor17
                RecordingItemContract.ItemSelection.ItemState.REMOVING -> t.rowColor18
            })
        }
        findViewById<RelativeLayout>(ResourceIds.recordingRowDeleteContainer)!!.let {
            it.setBackgroundColor(when (state) {
                RecordingItemContract.ItemSelection.ItemState.NORMAL -> t.rowColor19
                RecordingItemContract.ItemSelection.ItemState.SELECTED -> t.rowColor20
                RecordingItemContract.ItemSelection.ItemState.REMOVING -> t.rowColor21
            })
        }
        findViewById<LinearLayout>(ResourceIds.recordingRowContainer)!!.let {
            it.setBackgroundColor(when (state) {
                RecordingItemContract.ItemSelection.ItemState.NORMAL -> t.rowColor22
                RecordingItemContract.ItemSelection.ItemState.SELECTED -> t.rowColor23
                RecordingItemContract.ItemSelection.ItemState.REMOVING -> t.rowColor24
            })
        }
        // Here the REMOVING state uses the focused bin icon, while SELECTED uses the selected one.
        findViewById<ImageView>(ResourceIds.recordingRowBinIcon)!!.let {
            it.setImageResource(when (state) {
                RecordingItemContract.ItemSelection.ItemState.NORMAL -> t.binIcon
                RecordingItemContract.ItemSelection.ItemState.SELECTED -> t.binSelectedIcon
                RecordingItemContract.ItemSelection.ItemState.REMOVING -> t.binFocusedIcon
            })
        }
        // The play image is picked for every state even while showPlayIcon keeps it invisible, so
        // it is already correct when the icon is shown again.
        findViewById<ImageView>(ResourceIds.recordingRowPlayIndicator)!!.let {
            it.setImageResource(when (state) {
                RecordingItemContract.ItemSelection.ItemState.NORMAL -> t.playIcon
                RecordingItemContract.ItemSelection.ItemState.SELECTED -> t.playSelectedIcon
                RecordingItemContract.ItemSelection.ItemState.REMOVING -> t.playFocusedIcon
            })
        }
    }

}
