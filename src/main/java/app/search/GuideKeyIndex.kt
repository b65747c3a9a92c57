package app.search

/** The guide's channel keys by lower-case key ([schedule]) and by key without its country prefix ([stripped]). */
class GuideKeyIndex(
    val schedule: Map<String, List<String>>,
    val stripped: Map<String, List<String>>,
)
