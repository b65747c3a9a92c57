package tv.mitalin.iptv.data

class DispatchAdapter(
    private val owner: AccountApiClient,
    private val branch: Int,
) : t1.p_2 {
    /**
     * Both branch values forward the call to owner.createRequestInterceptor.
     */
    override fun a(call: x1.j_2): t1.q_2 {
        return when (branch) {
            0 -> owner.createRequestInterceptor(call)
            else -> owner.createRequestInterceptor(call)
        }
    }
}
