package app.cast

class KeyedRequestInterceptor(
		val baseConfig: okhttp3.HttpUrl,
		val state: CastHlsTranscodeBridge,
	): okhttp3.Interceptor {
		
		override
		fun intercept(chain: okhttp3.Interceptor.Chain): okhttp3.Response {
			val request = chain.request();
			val url = request.url;
			
			// Requests to the base origin keep their headers.
			if(url.scheme == this.baseConfig.scheme && url.host == this.baseConfig.host && url.port == this.baseConfig.port) {
				return chain.proceed(request);
			}
			
			// Any other origin gets the bridge's headers stripped.
			val sanitized = request.newBuilder();
			for(name in this.state.requestHeaders.keys) {
				sanitized.removeHeader(name);
			}
			
			// The stripped copy replaces the original request.
			return chain.proceed(sanitized.build());
		}
	}
