/*
 * Downloads a URL into a target file as a Kotlin suspend lambda, reporting bytes so far and the
 * total through a callback. Bytes stream in 8 KB reads into a sibling .part file, and that file
 * replaces the target only after the whole body is written and the response is closed. A non-2xx
 * status becomes whatever exception the client's parseErrorResponse builds from the body text.
 * create copies the four fields into a fresh job for each new continuation, and invoke runs that
 * copy.
 */
package network;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ApkDownloadJob extends SuspendLambda implements Function2<Object, Object, Object> {
    public final String url;
    public final File targetFile;
    public final NkbApiClient apiClient;
    /**
     * Called with the bytes written so far and the total, where the total is null when the server
     * gives no positive length.
     */
    public final Function2<? super Long, ? super Long, Unit> progressListener;

    public ApkDownloadJob(String url, File file, NkbApiClient apiClient, Function2<? super Long, ? super Long, Unit> downloadProgressReporter, Continuation continuation) {
        super(2, continuation);
        this.url = url;
        this.targetFile = file;
        this.apiClient = apiClient;
        this.progressListener = downloadProgressReporter;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ApkDownloadJob(this.url, this.targetFile, this.apiClient, this.progressListener, continuation);
    }

    @Override
    public final Object invoke(Object scope, Object continuation) {
        // The job's result is discarded; callers always get Unit.INSTANCE back.
        ApkDownloadJob job = (ApkDownloadJob) create((CoroutineScope) scope, (Continuation) continuation);
        job.invokeSuspend(Unit.INSTANCE);
        return Unit.INSTANCE;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
            ResultKt.throwOnFailure(obj);
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(this.url);
            requestBuilder.method("GET", null);
            Request request = requestBuilder.build();
            File file = this.targetFile;
            // Bytes are written to the path plus .part, so a stream that fails midway leaves the
            // target path untouched.
            File partFile = new File(file.getAbsolutePath() + ".part");
            // Clears a part file left by an earlier attempt before writing begins.
            if (partFile.exists()) {
                partFile.delete();
            }
            // Creates any missing directories for the target; a bare file name has no parent, so
            // this step is skipped.
            File parentFile = file.getParentFile();
            if (parentFile != null) {
                parentFile.mkdirs();
            }
            Response response = this.apiClient.getHttpClient().newCall(request).execute();
            try {
                ResponseBody body = response.body();
                // The body check comes before the status check, so a response with no body gives
                // this IOException even for an error status.
                if (body == null) {
                    throw new IOException("Empty response body");
                }
                int code = response.code();
                if (!(200 <= code && code < 300)) {
                    // For a status outside 200..299 the whole body is read as text and handed to
                    // the client, and the exception it returns is thrown here.
                    throw this.apiClient.parseErrorResponse(code, body.string());
                }
                long contentLength = body.contentLength();
                // contentLength is -1 when unknown, and any value of 0 or less maps to null: -1
                // gives a null total, 5000 gives 5000.
                Long totalBytes = contentLength > 0 ? Long.valueOf(contentLength) : null;
                // Reports zero before the first read, so a listener learns the total and can show
                // the start.
                this.progressListener.invoke(new Long(0L), totalBytes);
                InputStream input = body.source().inputStream();
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(partFile);
                    try {
                        byte[] buffer = new byte[8192];
                        long downloaded = 0;
                        while (true) {
                            int read = input.read(buffer);
                            if (read < 0) {
                                break;
                            }
                            // A zero-byte read writes nothing and fires no progress; only a
                            // negative result ends the loop.
                            if (read != 0) {
                                fileOutputStream.write(buffer, 0, read);
                                downloaded += read;
                                this.progressListener.invoke(new Long(downloaded), totalBytes);
                            }
                        }
                        fileOutputStream.flush();
                    } catch (Throwable th) {
                        try {
                            // Rethrows the failure after closeFinally closes the stream with it,
                            // so an error while closing is added as suppressed instead of hiding
                            // the original.
                            throw th;
                        } finally {
                            CloseableKt.closeFinally(fileOutputStream, th);
                        }
                    }
                    CloseableKt.closeFinally(fileOutputStream, null);
                } catch (Throwable th) {
                    try {
                        throw th;
                    } finally {
                        CloseableKt.closeFinally(input, th);
                    }
                }
                CloseableKt.closeFinally(input, null);
            } catch (Throwable th) {
                try {
                    throw th;
                } finally {
                    CloseableKt.closeFinally(response, th);
                }
            }
            // The response is closed on success before the file is moved into place.
            CloseableKt.closeFinally(response, null);
            // File.renameTo can fail when the destination already exists, so an older target is
            // deleted first.
            if (file.exists()) {
                file.delete();
            }
            // renameTo reports failure by returning false rather than throwing, hence the explicit
            // IOException.
            if (partFile.renameTo(file)) {
                return Unit.INSTANCE;
            } else {
                throw new IOException("Unable to finalize downloaded APK.");
            }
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
