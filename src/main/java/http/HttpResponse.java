/*
 * Status code and body of an OkHttp response; the body can only be read until the response is
 * closed.
 */
package http;

import okhttp3.Response;
import okhttp3.ResponseBody;

public final class HttpResponse {

    public final int code;
    public final ResponseBody body;

    public HttpResponse(Response response) {
        this.code = response.code();
        this.body = response.body();
    }
}
