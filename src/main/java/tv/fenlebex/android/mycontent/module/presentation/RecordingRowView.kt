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
import tv.fenlebex.android.mycontent.module.lib.contracts.RecordingRowContract
import tv.fenlebex.android.mycontent.module.lib.contracts.RecordingRowContract.Companion.RecordingRowTheme
import tv.fenlebex.android.mycontent.module.lib.contracts.RecordingRowContract.RecordingRowViewActions

/**
 * Row for one recording. Each contract property writes straight into a child view of the inflated
 * layout, and the theme together with state sets text sizes, colors and icons.
 */
class RecordingRowView : RelativeLayout, RecordingRowContract.RecordingRowView {

    override var theme: RecordingRowTheme? = null
        set(value) {
            // A null theme is stored but leaves the current sizes, colors and icons on the child
            // views as they are; nothing is reset.
            if (value != field && value != null) {
                applyTheme(value)
            }
            field = value
        }

    override var date: String? = null
        set(value) {
            // Setting an equal value skips the view write, so repeated binds with the same data do
            // not touch the TextView.
            if (value != field) {
                findViewById<TextView>(ResourceIds.recordingRowDate).let {
                    it.text = value
                }
            }
            field = value
        }

    override var time: String? = null
        set(value) {
            if (value != field) {
                findViewById<TextView>(ResourceIds.recordingRowTime).let {
                    it.text = value
                }
            }
            field = value
        }

    override var channelName: String? = null
        set(value) {
            if (value != field) {
                findViewById<TextView>(ResourceIds.recordingRowChannelName).let {
                    it.text = value
                }
            }
            field = value
        }

    override var title: String? = null
        set(value) {
            if (value != field) {
                findViewById<TextView>(ResourceIds.recordingRowTitle).let {
                    it.text = value
                }
            }
            field = value
        }

    override var duration: String? = null
        set(value) {
            if (value != field) {
                findViewById<TextView>(ResourceIds.recordingRowDuration).let {
                    it.text = value
                }
            }
            field = value
        }

    override var state: RecordingRowContract.RecordingRowView.State = RecordingRowContract.RecordingRowView.State.NORMAL
        set(value) {
            // Assign before re-theming, because applyTheme reads state to pick every color and
            // icon. If no theme is set yet, the state is only stored and takes effect once a theme
            // arrives.
            field = value
            theme?.let {
                applyTheme(it)
            }
        }

    override var showPlayIcon = true
        set(value) {
            if (value != field) {
                findViewById<ImageView>(ResourceIds.recordingRowPlayIndicator).let {
                    // INVISIBLE rather than GONE, so the indicator keeps its space and the row
                    // layout does not shift when it is hidden.
                    it.visibility = if (value) View.VISIBLE else View.INVISIBLE
                }
            }
            field = value
        }

    override var actions: RecordingRowViewActions? = null

    constructor(context: Context) : super(context) {
        val inflater = LayoutInflater.from(context)
        // Attached to this view, so the inflated children can be found with findViewById from the
        // property setters. Every constructor must do this before any property is set.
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
     * Text sizes do not depend on state; colors, backgrounds and icons are chosen per state. Every
     * `when` covers all State values, so a new State needs a branch in each block.
     */
    private fun applyTheme(t: RecordingRowTheme) {
        findViewById<TextView>(ResourceIds.recordingRowDate).let {
            // TextView.textSize is read as scaled pixels (sp), so the theme value is in sp, not
            // px.
            it.textSize = t.dateTextSize()
        }
        findViewById<TextView>(ResourceIds.recordingRowDate).let {
            it.setTextColor(when (state) {
                RecordingRowContract.RecordingRowView.State.NORMAL -> t.dateNormalColor()
                RecordingRowContract.RecordingRowView.State.SELECTED -> t.dateSelectedColor()
                RecordingRowContract.RecordingRowView.State.REMOVING -> t.dateRemovingColor()
            })
        }
        findViewById<TextView>(ResourceIds.recordingRowTime).let {
            it.textSize = t.timeTextSize()
        }
        findViewById<TextView>(ResourceIds.recordingRowTime).let {
            it.setTextColor(when (state) {
                RecordingRowContract.RecordingRowView.State.NORMAL -> t.timeNormalColor()
                RecordingRowContract.RecordingRowView.State.SELECTED -> t.timeSelectedColor()
                RecordingRowContract.RecordingRowView.State.REMOVING -> t.timeRemovingColor()
            })
        }
        findViewById<TextView>(ResourceIds.recordingRowChannelName).let {
            it.textSize = t.channelNameTextSize()
        }
        findViewById<TextView>(ResourceIds.recordingRowChannelName).let {
            it.setTextColor(when (state) {
                RecordingRowContract.RecordingRowView.State.NORMAL -> t.channelNameNormalColor()
                RecordingRowContract.RecordingRowView.State.SELECTED -> t.channelNameSelectedColor()
                RecordingRowContract.RecordingRowView.State.REMOVING -> t.channelNameRemovingColor()
            })
        }
        findViewById<TextView>(ResourceIds.recordingRowTitle).let {
            it.textSize = t.titleTextSize()
        }
        findViewById<TextView>(ResourceIds.recordingRowTitle).let {
            it.setTextColor(when (state) {
                RecordingRowContract.RecordingRowView.State.NORMAL -> t.titleNormalColor()
                RecordingRowContract.RecordingRowView.State.SELECTED -> t.titleSelectedColor()
                RecordingRowContract.RecordingRowView.State.REMOVING -> t.titleRemovingColor()
            })
        }
        findViewById<TextView>(ResourceIds.recordingRowDuration).let {
            it.textSize = t.durationTextSize()
        }
        findViewById<TextView>(ResourceIds.recordingRowDuration).let {
            it.setTextColor(when (state) {
                RecordingRowContract.RecordingRowView.State.NORMAL -> t.durationNormalColor()
                RecordingRowContract.RecordingRowView.State.SELECTED -> t.durationSelectedColor()
                RecordingRowContract.RecordingRowView.State.REMOVING -> t.durationRemovingColor()
            })
        }
        findViewById<View>(ResourceIds.recordingRowSeparator).let {
            it.setBackgroundColor(when (state) {
                RecordingRowContract.RecordingRowView.State.NORMAL -> t.separatorNormalColor()
                RecordingRowContract.RecordingRowView.State.SELECTED -> t.separatorSelectedColor()
                RecordingRowContract.RecordingRowView.State.REMOVING -> t.separatorRemovingColor()
            })
        }
        findViewById<RelativeLayout>(ResourceIds.recordingRowDeleteContainer).let {
            it.setBackgroundColor(when (state) {
                RecordingRowContract.RecordingRowView.State.NORMAL -> t.deleteContainerNormalColor()
                RecordingRowContract.RecordingRowView.State.SELECTED -> t.deleteContainerSelectedColor()
                RecordingRowContract.RecordingRowView.State.REMOVING -> t.deleteContainerRemovingColor()
            })
        }
        findViewById<LinearLayout>(ResourceIds.recordingRowContainer).let {
            it.setBackgroundColor(when (state) {
                RecordingRowContract.RecordingRowView.State.NORMAL -> t.containerNormalColor()
                RecordingRowContract.RecordingRowView.State.SELECTED -> t.containerSelectedColor()
                RecordingRowContract.RecordingRowView.State.REMOVING -> t.containerRemovingColor()
            })
        }
        findViewById<ImageView>(ResourceIds.recordingRowBinIcon).let {
            it.setImageResource(when (state) {
                RecordingRowContract.RecordingRowView.State.NORMAL -> t.binIconNormal()
                RecordingRowContract.RecordingRowView.State.SELECTED -> t.binIconSelected()
                RecordingRowContract.RecordingRowView.State.REMOVING -> t.binIconRemoving()
            })
        }
        findViewById<ImageView>(ResourceIds.recordingRowPlayIndicator).let {
            it.setImageResource(when (state) {
                RecordingRowContract.RecordingRowView.State.NORMAL -> t.playIndicatorNormal()
                RecordingRowContract.RecordingRowView.State.SELECTED -> t.playIndicatorSelected()
                RecordingRowContract.RecordingRowView.State.REMOVING -> t.playIndicatorRemoving()
            })
        }
    }

}
