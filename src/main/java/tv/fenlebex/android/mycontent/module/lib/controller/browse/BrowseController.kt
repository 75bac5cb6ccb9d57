package tv.fenlebex.android.mycontent.module.lib.controller.browse

import tv.fenlebex.android.mycontent.module.lib.LocalizationProvider
import tv.fenlebex.android.mycontent.module.lib.MyContentActions
import tv.fenlebex.android.mycontent.module.lib.contract.BrowseContract
import tv.fenlebex.android.mycontent.module.lib.model.ContentCollection
import tv.fenlebex.android.mycontent.module.lib.contract.RemoteKeys
import tv.fenlebex.android.mycontent.module.lib.model.RecordingCollection
import tv.fenlebex.android.mycontent.module.presentation.PresentationException

/**
 * Keeps one selection across the series list followed by the singles list, addressed by a single
 * global index.
 */
class BrowseController(override var view: BrowseContract.BrowseView, private val localizationProvider: LocalizationProvider, override var contentActions: MyContentActions) : BrowseContract.BrowseController {

    /**
     * -1 means nothing is selected.
     */
    private var globalSelectedElementIndex = -1

    private var seriesCount = 0
    private var singlesCount = 0
    private var totalCount = 0


    /**
     * Changes only the stored index; the view is not updated, and the next move deselects whatever
     * element this index points to.
     */
    fun setGlobalSelectedElementIndex(index: Int) {
        globalSelectedElementIndex = index;
    }

    // in this function you can bind different data sources to the browse view, like singles and series
    override fun bind(myContent: ContentCollection) {
        view.seriesList = myContent.seriesRecordings
        // A null list counts as zero elements, so its empty message is set below.
        seriesCount = myContent.seriesRecordings?.size ?: 0
        view.singlesList = myContent.singleRecordings
        singlesCount = myContent.singleRecordings?.size ?: 0
        // Valid global indices run from 0 to totalCount - 1.
        totalCount = seriesCount + singlesCount

        // the BrowseViewActions need to know about the BrowseController, so they are set here
        // after the data has been bound and fed to the view.
        localizationProvider.validate();

        // A new BrowseViewActions is created on every bind.
        view.setActions(BrowseViewActions(view, this))

        if (seriesCount == 0) {
            view.setSeriesEmptyMessage(localizationProvider.string("browse.series_section.empty"))
        }
        view.setSeriesTitle(localizationProvider.string("browse.series_section.title"))

        if (singlesCount == 0) {
            view.setSinglesEmptyMessage(localizationProvider.string("browse.singles_section.empty"))
        }
        view.setSinglesTitle(localizationProvider.string("browse.singles_section.title"))
    }

    /**
     * selects the element next to the currently selected element. if the element is on the right
     * edge of the list, the selection will drop to the next line.
     */
    override fun selectNextElement(): Boolean {
        val nextSelectedGlobalIndex = globalSelectedElementIndex + 1
        if (nextSelectedGlobalIndex >= totalCount) {
            // At the last element the selection stays and true is still returned.
            return true
        }
        return selectElementWithGlobalIndex(nextSelectedGlobalIndex)
    }

    /**
     * selects the element left to the currently selected element. if the element is on the left
     * edge of the list, the selection will jump to the previous line.
     */
    override fun selectPreviousElement(): Boolean {
        // With nothing selected the index is -2 and also ends here.
        val nextSelectedGlobalIndex = globalSelectedElementIndex - 1
        if (nextSelectedGlobalIndex < 0) {
            return true
        }
        return selectElementWithGlobalIndex(nextSelectedGlobalIndex)
    }

    /**
     * selects the element at global index 0, the first element of the joined lists.
     */
    override fun selectFirstElement(): Boolean {
        return selectElementWithGlobalIndex(0)
    }

    /**
     * selects the element below, if possible. if the next row would be past the last element, the
     * selection stays where it is.
     */
    override fun selectElementInNextRow(): Boolean {
        val nextSelectedGlobalIndex = calculateNextRowIndex(globalSelectedElementIndex)
        if (nextSelectedGlobalIndex >= totalCount) {
            return true
        }
        return selectElementWithGlobalIndex(nextSelectedGlobalIndex)
    }

    /**
     * selects the element above, if possible. if the currently selected element is in the first row,
     * nothing gets selected and false is returned.
     */
    override fun selectElementInPreviousRow(): Boolean {
        val nextSelectedGlobalIndex = calculatePreviousRowIndex(globalSelectedElementIndex)
        // No range check here: from the first row the result is negative, and
        // selectElementWithGlobalIndex returns false.
        return selectElementWithGlobalIndex(nextSelectedGlobalIndex)
    }

    /**
     * selects the element in the lists at the specified global index.
     *
     * global index means, that the index depends on the fact, that the two lists (series and singles)
     * are joined. so if there is a series list at index 0 with 10 elements, and a singles list at index
     * 1 with 3 elements, the first element in the singles list would have to be addressed with index 10.
     * here, the third element in the singles list would be at index 12.
     */
    override fun selectElementWithGlobalIndex(globalIndex: Int): Boolean {

        // deselect the currently selected element
        if (globalSelectedElementIndex >= 0) {
            if (globalSelectedElementIndex >= 0 && seriesCount > globalSelectedElementIndex) {
                view.deselectSeriesElement(globalSelectedElementIndex)
            } else if (seriesCount <= globalSelectedElementIndex && totalCount > globalSelectedElementIndex) {
                view.deselectSinglesElement(globalSelectedElementIndex - seriesCount)
            }
        }

        // if the index lies within the series list, select the series element
        if (globalIndex >= 0 && seriesCount > globalIndex) {

            // If the view throws, the stored index and the state keep their previous values and
            // false is returned.
            try {
                view.selectSeriesElement(globalIndex)
            } catch (exception: PresentationException) {
                // todo: log stuff
                return false
            }
            setState(RemoteKeys.BrowseView.BrowseViewState.SERIES_SELECTED)
            // Set before manageScrollIndicatorVisibility, which reads this index.
            globalSelectedElementIndex = globalIndex

            // we're now making sure that the scroll down indicators are displayed correctly
            manageScrollIndicatorVisibility()

            return true

            // try to select one of the singles
        } else if (seriesCount <= globalIndex && totalCount > globalIndex) {

            try {
                view.selectSinglesElement(globalIndex - seriesCount)
            } catch (exception: PresentationException) {
                // todo: log stuff
                return false
            }
            setState(RemoteKeys.BrowseView.BrowseViewState.SINGLES_SELECTED)
            globalSelectedElementIndex = globalIndex

            // we're now making sure that the scroll down indicators are displayed correctly
            manageScrollIndicatorVisibility()

            return true
        } else {
            // the index lies outside of both lists
            return false
        }
    }

    /**
     * shows the details of the currently selected collection. a locked collection asks for
     * confirmation first.
     */
    override fun showDetailsForCurrentlySelectedCollection(): Boolean {

        var selectedCollection: RecordingCollection? = null

        // determine if the selected element is a series or a single
        if (globalSelectedElementIndex >= 0 && seriesCount > globalSelectedElementIndex) {
            selectedCollection = view.seriesList?.get(globalSelectedElementIndex)
        } else if (seriesCount <= globalSelectedElementIndex && totalCount > globalSelectedElementIndex) {
            selectedCollection = view.singlesList?.get(globalSelectedElementIndex - seriesCount)
        }

        // now check if there is a selected collection, and proceed
        if (selectedCollection != null) {

            // A locked collection opens only after confirmation. Navigation is disabled once
            // details are shown and enabled again on dismissal.
            if (selectedCollection.isLocked()) {

                // ask for confirmation
                contentActions.showConfirmation(object : MyContentActions.ConfirmationDialogResult {
                    // selectedCollection is a var captured by this object, so Kotlin cannot
                    // smart-cast it to non-null here; hence the explicit cast below.
                    override fun confirm() {
                        // disable navigation
                        view.setNavigationEnabled(false)

                        // show the details
                        view.showDetails(selectedCollection as RecordingCollection)
                    }

                    override fun cancel() {
                        // reenable navigation
                        view.setNavigationEnabled(true)
                    }
                })
            } else {
                view.showDetails(selectedCollection)
            }

            // Also true while the confirmation dialog is still pending.
            return true
        }

        return false
    }

    /**
     * Returns the global index one row down, keeping the column. In the last, partial series row
     * the step is the number of elements in that row, because the singles start on a fresh row.
     * Example: 4 columns, 10 series, 3 singles gives 8 -> 10 and 9 -> 11. Requires
     * getColumnCount() > 0, since zero makes % throw ArithmeticException.
     */
    private fun calculateNextRowIndex(index: Int): Int {

        var rowStep = view.getColumnCount()

        // if we're in the last row of the series list, make sure to handle transition to singles list
        val seriesElementsInLastRow = seriesCount % view.getColumnCount()
        // True only in the last series row when it is partial; with a full last row, seriesCount %
        // columns is 0 and this range is empty.
        if (seriesCount - seriesElementsInLastRow <= index && seriesCount > index) {

            // how many elements are missing to have a full row?
            val seriesMissingToFullRow = view.getColumnCount() - seriesElementsInLastRow
            rowStep = view.getColumnCount() - seriesMissingToFullRow

            // how many singles do we have?
            if (singlesCount > 0) {

                // if we're jumping over the edge into the singles list, clip at the maximum
                if (index + rowStep >= seriesCount + singlesCount) {
                    // Clips to the last single instead of overshooting. Example: 4 columns, 10
                    // series, 1 single: 9 + 2 = 11 >= 11, so 10 is returned.
                    return singlesCount + seriesCount - 1
                }
            }
        } else if (seriesElementsInLastRow > 0 && seriesCount > index && index + rowStep >= seriesCount) {
            // the row below is the partial last series row and lacks this column, so take its last element
            return seriesCount - 1
        }

        // by default we jump to the next row
        return index + rowStep
    }

    /**
     * Returns the global index one row up. From the first singles row below a partial last series
     * row, the step is that row's element count. Example: 4 columns, 10 series, 2 singles gives 10
     * -> 8 and 11 -> 9. A result below zero makes the selection fail.
     */
    private fun calculatePreviousRowIndex(index : Int): Int {
        var rowStep = view.getColumnCount()

        // if we're in the first row of the singles list, make sure to handle transition to series list
        val seriesElementsInLastRow = seriesCount % view.getColumnCount()
        if (seriesCount <= index && seriesCount + view.getColumnCount() > index) {

            // if the last row of the series is only partially filled
            if (1 <= seriesElementsInLastRow && view.getColumnCount() > seriesElementsInLastRow) {

                // if there are more singles than series elements in the last row
                if (seriesElementsInLastRow < singlesCount) {
                    // With more singles than the partial row holds, some singles have no element
                    // above them, so every first-row single goes to the last series element.
                    // Example: 4 columns, 10 series, 3 singles gives 10, 11, 12 -> 9.
                    return seriesCount-1
                } else {
                    // how many elements are missing to have a full row?
                    val seriesMissingToFullRow = view.getColumnCount() - seriesElementsInLastRow
                    rowStep = view.getColumnCount() - seriesMissingToFullRow
                }
            }
        }

        // by default we jump to the previous row
        return index - rowStep
    }

    private fun setState(state: RemoteKeys.BrowseView.BrowseViewState) {
        view.setState(state)
    }

    private fun manageScrollIndicatorVisibility() {

        // series indicator
        if (globalSelectedElementIndex >= 0 && Math.min(seriesCount, view.getColumnCount()) > globalSelectedElementIndex ) {
            // show indicator, if first row is selected
            view.showSeriesScrollIndicator()
        } else if (seriesCount == 0) {
            // without series, the first row of the singles decides
            if (Math.min(singlesCount, view.getColumnCount()) > globalSelectedElementIndex && globalSelectedElementIndex >= 0 ) {
                // show indicator, if first row is selected
                view.showSeriesScrollIndicator()
            } else {
                view.hideSeriesScrollIndicator()
            }
        } else {
            view.hideSeriesScrollIndicator()
        }

        // singles indicator: shown unless an element in the last row is selected
        val lastSeriesRowIndex : Int
        if (singlesCount > 0) {
            // since singles are wrapped, we have to jump to the index of the next row based
            // on the number of singles elements, the number of columns and total number series + singles
            // to find the lower-most index of the next row.
            var elementsMissingToFullRow = singlesCount % view.getColumnCount()

            // elementsMissingToFullRow holds the element count of the last singles row. Example:
            // 10 series, 8 singles, 4 columns: remainder 0, so the last row starts at 8 - 4 + 10 =
            // 14.
            if (elementsMissingToFullRow == 0) {
                // the last row is full, so it starts one row before the end
                lastSeriesRowIndex = (singlesCount - view.getColumnCount()) + seriesCount
            } else {
                // we're basically dividing the number of singles by rows. then we only want the number of rows
                // up to, but not excluding the last partially filled row.
                val numberOfRows = singlesCount / view.getColumnCount()

                // Example: 10 series, 3 singles, 4 columns: 3 / 4 = 0 full rows, so the last row
                // starts at 10.
                lastSeriesRowIndex = numberOfRows * view.getColumnCount() + seriesCount
            }
        } else {
            // so the last row of the series list gets calculated
            val numberOfRows = (seriesCount - 1) / view.getColumnCount()

            // Example: 10 series, 4 columns: (10 - 1) / 4 = 2 rows before it, so the last row starts at 8.
            lastSeriesRowIndex = numberOfRows * view.getColumnCount()
        }

        // Also shown when the stored index lies past the last element.
        if (lastSeriesRowIndex > globalSelectedElementIndex || totalCount <= globalSelectedElementIndex) {
            view.showSinglesScrollIndicator()
        } else {
            view.hideSinglesScrollIndicator()
        }
   }

}
