/*
 * Immutable holder of one reply; its package-private constructor leaves creation to util classes
 * such as HttpClient.
 */
package util;

/** The reply to an HTTP request: its status code, its body and the URL that answered. */
public final class HttpResponse {
	public final int status;
	public final String body;
	public final String url;

	HttpResponse(int status, String body, String url) {
		this.status = status;
		this.body = body;
		this.url = url;
	}
}
