/*
 * Gets a response built from the client's httpClient and the stored request, and reads its body as
 * text. A 2xx status hands that text to responseParser and returns the parser's result. Any other
 * status throws the exception that the client's parseErrorResponse builds from the code and the
 * text. create copies the three fields into a fresh job for each new continuation, and invoke runs
 * that copy and returns its result.
 */
package network;

public final class FetchBodyJob extends g1.i_2 implements n1.p_2 {
    public final NkbApiClient apiClient;
    public final S0.p_2 request;
    public final n1.l_2 responseParser;

    public FetchBodyJob(NkbApiClient apiClient, S0.p_2 request, n1.l_2 responseParser, e1.d_2 continuation) {
        super(continuation);
        this.apiClient = apiClient;
        this.request = request;
        this.responseParser = responseParser;
    }

    @Override
    public final e1.d_2 create(Object obj, e1.d_2 continuation) {
        return new FetchBodyJob(this.apiClient, this.request, this.responseParser, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        return ((FetchBodyJob) create((x1.r_2) scope, (e1.d_2) continuation)).invokeSuspend(a1.C_2.a);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            f1.a_2 coroutineSingletons = f1.a_2.COROUTINE_SUSPENDED;
            a1.j_2.A0(obj);
            E1.B_2 response = new I1.j_2(this.apiClient.httpClient, this.request, false).e();
            Object parsed;
            try {
                E1.C_2 body = response.g;
                String text = body != null ? body.e() : null;
                // A body that yields no text becomes an empty string, so both the error path and
                // the parser always receive a non-null string.
                if (text == null) {
                    text = "";
                }
                int code = response.d;
                // Only codes from 200 through 299 count as success; for example, 204 is parsed,
                // while 304 or 401 throws.
                if (!(200 <= code && code < 300)) {
                    throw NkbApiClient.parseErrorResponse(this.apiClient, code, text);
                }
                // The parser's return value, of whatever type, becomes the job's result once the
                // response handling finishes.
                parsed = this.responseParser.invoke(text);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    a1.n_2.n(response, th);
                }
            }
            a1.n_2.n(response, null);
            return parsed;
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    // Rethrows checked exceptions without declaring them, as Kotlin code may.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
