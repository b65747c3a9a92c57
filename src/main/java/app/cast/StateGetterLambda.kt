/*
 * Returns the bridge's segmentCounter for index 3 and frameCounter for any other index.
 */
package app.cast

class StateGetterLambda(
		val owner: CastHlsTranscodeBridge,
		val index: Int,
	): Function0<Any?> {
		
		override
		fun invoke(): Any? {
			return when(this.index) {
				3 -> this.owner.segmentCounter;
				else -> this.owner.frameCounter;
			};
		}
	}
