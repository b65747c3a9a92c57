package app.epg2

import tv.mitalin.iptv.data.model.Category

class CategoryClickHandler(
    private val dialog: EpgGuideDialog,
    private val mode: Int,
) : (Category) -> Unit {

    override fun invoke(category: Category) {
        when (mode) {
            0 -> {
                // In mode 0, headers are ignored and only real categories are applied.
                if (!category.isHeader) {
                    dialog.setCategory(category, false, null)
                }
            }
            else -> {
                // In other modes, headers are selected by id through the view model. Regular
                // categories pass the channel filter, which asks for the PIN of a locked one, and
                // then open with the channel pane focused.
                if (category.isHeader) {
                    dialog.viewModel.selectCategoryById(category.categoryId)
                } else {
                    val filter = dialog.channelFilter
                    val originalCategoryId = category.originalCategoryId
                    filter.runIfAllowed({
                        dialog.setCategory(category, true, null)
                    }, originalCategoryId)
                }
            }
        }
    }
}
