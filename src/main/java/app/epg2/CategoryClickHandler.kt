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
                // categories pass through the channel filter, and its result becomes the second
                // argument.
                if (category.isHeader) {
                    dialog.viewModel.selectCategoryById(category.categoryId)
                } else {
                    val filter = dialog.channelFilter
                    val originalCategoryId = category.originalCategoryId
                    filter.runIfAllowed({ allowed: Boolean ->
                        dialog.setCategory(category, allowed, null)
                    }, originalCategoryId)
                }
            }
        }
    }
}
