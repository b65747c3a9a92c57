package app.cast

class KeyedRequestInterceptor(
		val baseConfig: t1.v_2,
		val state: CastHlsTranscodeBridge,
	): t1.x_2 {
		
		override
		fun intercept(chain: t1.w_2): t1.I_2 {
			// Any other chain type throws ClassCastException here.
			chain as y1.e_2;
			
			val request = chain.e;
			val url = request.a;
			
			// Requests to the base origin keep their headers.
			if(url.a == this.baseConfig.a && url.d == this.baseConfig.d && url.e == this.baseConfig.e) {
				return chain.b(request);
			}
			
			// Any other origin gets the bridge's headers stripped.
			val sanitized = request.b();
			for(name in this.state.requestHeaders.keys) {
				sanitized.i(name);
			}
			
			// The stripped copy replaces the original request.
			return chain.b(sanitized.b());
		}
	}
