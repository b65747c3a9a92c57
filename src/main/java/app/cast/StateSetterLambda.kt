/*
 * Stores a number, converted with toInt, into the bridge's segmentCounter for index 3 or into
 * frameCounter for any other index.
 */
package app.cast

class StateSetterLambda(
		val owner: CastHlsTranscodeBridge,
		val index: Int,
	): Function1<Any?, Unit> {
		
		override
		fun invoke(value: Any?): Unit {
			val next = (value as Number).toInt();
			
			when(this.index) {
				3 -> this.owner.segmentCounter = next;
				else -> this.owner.frameCounter = next;
			}
		}
	}
