package tv.mitalin.iptv.data

/** A GitHub repository reference: owner, repo, optional ref and a subpath within the repo. */
data class GitHubRepoRef(
    val owner: String,
    val repo: String,
    val ref: String?,
    val subpath: String,
)
